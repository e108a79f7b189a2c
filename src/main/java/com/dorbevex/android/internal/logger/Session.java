/*
 * Models one app session, with the device, app and locale snapshot from Configuration taken at
 * creation. It moves between three forms: a sessions-table row (save and the Cursor constructor),
 * a Parcel, and an in-memory object. Logs are not part of the row; they travel only in the Parcel
 * or come in through setLogs, and updateEndDate derives the end from them. Local ids come from a
 * process-wide counter, so a new session can be referenced before its row exists.
 */
package com.dorbevex.android.internal.logger;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A run of the app's use, with the device and app snapshot taken when it started. Its logs are
 * attached in memory by whoever reads them from the database.
 */
public class Session implements Parcelable {

    /**
     * Shared by every instance, so ids made in this process never repeat, even when two sessions
     * start in the same millisecond.
     */
    private static final AtomicLong lastLocalId = new AtomicLong();

    private final long localId;
    /**
     * Null until setSessionId is called; save stores whatever it holds at that time.
     */
    private String sessionId;
    private final Date startDate;
    /**
     * Set only by updateEndDate or from a Parcel; neither save nor the Cursor constructor touches
     * it.
     */
    private Date endDate;
    private final boolean closed;
    private final String appVersion;
    private final Integer sessionTimeOut;
    private final Integer buildNumber;
    private final String osVersion;
    private final String languageCode;
    private final String countryCode;
    private final Integer timeZoneOffset;
    private final String timeZoneName;
    private final String sdkVersion;
    private final Integer mobileCountryCode;
    private final Integer mobileNetworkCode;
    /**
     * Starts empty; setLogs may swap in a list owned by the caller.
     */
    private List<Log> logs = new ArrayList<>();

    /**
     * A new session, with a local id that is unique, positive, and known before it is stored.
     */
    public Session(int sessionTimeOut) {
        this.localId = newLocalId();
        this.startDate = new Date();
        this.closed = false;
        this.appVersion = Configuration.getBundleVersionName();
        this.sessionTimeOut = sessionTimeOut;
        this.buildNumber = Configuration.getBuildNumber();
        this.osVersion = Configuration.getOs();
        this.languageCode = Configuration.getLang();
        this.countryCode = Configuration.getCountryCode();
        this.timeZoneOffset = Configuration.getTimezoneOffset();
        this.timeZoneName = Configuration.getTimeZoneName();
        this.sdkVersion = Configuration.getSdkVersion();
        this.mobileCountryCode = Configuration.getMcc();
        this.mobileNetworkCode = Configuration.getMnc();
    }

    /**
     * A session read from one row of the sessions table.
     */
    public Session(Cursor c) {
        // The id and start date are required, so a missing column throws; every other column goes
        // through getString or getInteger, which give null when the column is missing or null.
        this.localId = c.getLong(c.getColumnIndexOrThrow("session_local_id"));
        this.sessionId = getString(c, "session_id");
        this.startDate = new Date(c.getLong(c.getColumnIndexOrThrow("start_date")));
        // Only a stored 1 means closed; 0, null or a missing column give false.
        this.closed = Integer.valueOf(1).equals(getInteger(c, "closed"));
        this.appVersion = getString(c, "appVersion");
        this.sessionTimeOut = getInteger(c, "sessionTimeOut");
        this.buildNumber = getInteger(c, "buildNumber");
        this.osVersion = getString(c, "osVersion");
        this.languageCode = getString(c, "languageCode");
        this.countryCode = getString(c, "countryCode");
        this.timeZoneOffset = getInteger(c, "timeZoneOffset");
        this.timeZoneName = getString(c, "timeZoneName");
        this.sdkVersion = getString(c, "sdkVersion");
        this.mobileCountryCode = getInteger(c, "mobileCountryCode");
        this.mobileNetworkCode = getInteger(c, "mobileNetworkCode");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    protected Session(Parcel in) {
        localId = in.readLong();
        sessionId = in.readString();
        startDate = new Date(in.readLong());
        long end = in.readLong();
        // -1 stands for a null end date, matching writeToParcel.
        endDate = end == -1 ? null : new Date(end);
        closed = in.readByte() == 1;
        appVersion = in.readString();
        // readValue keeps a null Integer, which readInt could not.
        sessionTimeOut = (Integer) in.readValue(Integer.class.getClassLoader());
        buildNumber = (Integer) in.readValue(Integer.class.getClassLoader());
        osVersion = in.readString();
        languageCode = in.readString();
        countryCode = in.readString();
        timeZoneOffset = (Integer) in.readValue(Integer.class.getClassLoader());
        timeZoneName = in.readString();
        sdkVersion = in.readString();
        mobileCountryCode = (Integer) in.readValue(Integer.class.getClassLoader());
        mobileNetworkCode = (Integer) in.readValue(Integer.class.getClassLoader());
        // Fills the list created by the field initializer, which has already run before this body.
        in.readList(logs, Log.class.getClassLoader());
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(localId);
        dest.writeString(sessionId);
        dest.writeLong(startDate.getTime());
        dest.writeLong(endDate == null ? -1 : endDate.getTime());
        dest.writeByte((byte) (closed ? 1 : 0));
        dest.writeString(appVersion);
        dest.writeValue(sessionTimeOut);
        dest.writeValue(buildNumber);
        dest.writeString(osVersion);
        dest.writeString(languageCode);
        dest.writeString(countryCode);
        dest.writeValue(timeZoneOffset);
        dest.writeString(timeZoneName);
        dest.writeString(sdkVersion);
        dest.writeValue(mobileCountryCode);
        dest.writeValue(mobileNetworkCode);
        // Unlike save, the Parcel carries the end date and the logs.
        dest.writeList(logs);
    }

    /**
     * Inserts this session as a new open row.
     */
    public boolean save(Database database) {
        // closed is always written as 0, and the end date and logs are not stored, so the row is
        // an open session whatever this object holds.
        ContentValues values = new ContentValues();
        values.put("session_local_id", localId);
        values.put("session_id", sessionId);
        values.put("start_date", startDate.getTime());
        values.put("closed", 0);
        values.put("appVersion", appVersion);
        values.put("sessionTimeOut", sessionTimeOut);
        values.put("buildNumber", buildNumber);
        values.put("osVersion", osVersion);
        values.put("languageCode", languageCode);
        values.put("countryCode", countryCode);
        values.put("timeZoneOffset", timeZoneOffset);
        values.put("timeZoneName", timeZoneName);
        values.put("sdkVersion", sdkVersion);
        values.put("mobileCountryCode", mobileCountryCode);
        values.put("mobileNetworkCode", mobileNetworkCode);
        // An insert result of -1 means the row was not written, which is reported as false.
        return database.getDb().insert("sessions", null, values) != -1;
    }

    public long getLocalId() {
        return localId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Keeps the given list itself, so that logs added to it later belong to the session.
     */
    public void setLogs(List<Log> logs) {
        this.logs = logs;
    }

    public List<Log> getLogs() {
        return logs;
    }

    /**
     * Returns a new list, so removing from it leaves the session's logs unchanged.
     */
    public List<Log> getNotSentLogs() {
        List<Log> notSent = new ArrayList<>();
        for (Log log : logs) {
            if (!log.isSent()) {
                notSent.add(log);
            }
        }
        return notSent;
    }

    public boolean hasEndSessionLog() {
        for (Log log : logs) {
            if (log.isEndSession()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The session ends with its last log; a session without logs ends when it started.
     */
    public Date updateEndDate() {
        // Example: a start at 10:00 with logs at 10:05 and 10:02 gives 10:05; logs without a date
        // are skipped, and a log earlier than the start never moves the end before it.
        Date last = startDate;
        for (Log log : logs) {
            if (log.getDate() != null && log.getDate().after(last)) {
                last = log.getDate();
            }
        }
        endDate = last;
        return endDate;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Integer getSessionTimeOut() {
        return sessionTimeOut;
    }

    public Integer getBuildNumber() {
        return buildNumber;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Integer getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public String getTimeZoneName() {
        return timeZoneName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public Integer getMobileCountryCode() {
        return mobileCountryCode;
    }

    public Integer getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    @Override
    public String toString() {
        // Prints only the number of logs, not the logs themselves.
        return "Session{localId=" + localId + ", sessionId=" + sessionId + ", startDate=" + startDate
                + ", closed=" + closed + ", logs=" + logs.size() + "}";
    }

    /**
     * Uses the clock unless it would not exceed the last id: with the last id at 1000 and the
     * clock at 1000, the id is 1001, and a second call in that millisecond gives 1002. A failed
     * compareAndSet means another thread took an id first, so the loop reads the counter again.
     */
    private static long newLocalId() {
        long now = TimeUtils.getCurrentTimeMillis();
        while (true) {
            long last = lastLocalId.get();
            long next = Math.max(now, last + 1);
            if (lastLocalId.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    /**
     * getColumnIndex returns -1 for an absent column, so a cursor lacking the column reads as null
     * instead of throwing.
     */
    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index == -1 || c.isNull(index) ? null : c.getString(index);
    }

    private static Integer getInteger(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index == -1 || c.isNull(index) ? null : c.getInt(index);
    }
}
