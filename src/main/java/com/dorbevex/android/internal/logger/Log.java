/*
 * Represents one recorded event entry: session id, type, timestamp, name, Details payload, user
 * id, sent flag and a precomputed size. An entry is built either from a database Cursor row, which
 * reuses the stored size, or through the session-based create methods, which leave the database id
 * at 0, mark the entry unsent and compute the size from the fields. isValid checks the name and
 * the payload, and toSend turns the entry into the JSON object used for transmission. The same
 * fields cross process boundaries as a Parcel, so writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.dorbevex.android.internal.logger;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.EventNameValidator;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Log implements Parcelable {

	private final Ln logger = new Ln(this.getClass());

	/**
	 * Reserved event names; the is... predicates below compare the entry name against these exact
	 * strings.
	 */
	class Name {
		static final String LOCATION = "FALogNameLocation";
		static final String START_SESSION = "FALogNameStartSession";
		static final String END_SESSION = "FALogNameEndSession";
		static final String USER_OPTED_OUT = "FALogNameUserOptedOut";
		static final String USER_ENTERED_AREA = "FALogNameUserEnteredArea";
		static final String USER_EXITED_AREA = "FALogNameUserExitedArea";
		static final String DID_RECEIVE_THE_CAMPAIGN = "FALogNameDidReceiveTheCampaign";
		static final String UNLESS_CONDITIONS_REACHED = "FALogNameUnlessConditionsReached";
		static final String TRIGGERS_REACHED = "FALogNameTriggersReached";
		static final String EVALUATION_BOOSTER_POS_PRESSED = "FALogNameInAppEvaluationPosPressed";
		static final String EVALUATION_BOOSTER_NEG_PRESSED = "FALogNameInAppEvaluationNegPressed";
		static final String EVALUATION_BOOSTER_RATE_PRESSED = "FALogNameInAppEvaluationRatePressed";
		static final String IN_APP_DISMISSED = "FALogNameInAppDismissed";
		static final String IN_APP_DISPLAYED = "FALogNameInAppDisplayed";
		static final String CAMPAIGN_ACTION = "FALogNameCampaignAction";
		static final String PUSH_MESSAGE_RECEIVED = "FALogNamePushMessageReceived";
		static final String PUSH_OPENED = "FALogNameApplicationOpenedFromPushMessage";
		static final String CRASH = "FALogNameCrash";
		static final String ENTER_FOREGROUND = "FALogNameEnterForeground";
		static final String ENTER_BACKGROUND = "FALogNameEnterBackground";
		static final String SDK_ERROR = "FALogNameSDKError";
		static final String ZIP_SLIP_VULNERABILITY = "FALogNameZipSlipVulnerability";
	}

	public enum Type {
		SYSTEM,
		ERROR,
		CUSTOM,
		AUTOMATIC;

		/**
		 * Maps a stored or parcelled ordinal back to its constant by a linear scan; an ordinal
		 * outside 0 to 3 returns null. Reordering the constants would change how already stored
		 * ordinals are read.
		 */
		public static Type fromOrdinal(int pos){
			Type result = null;
			for(Type t : values()){
				if(t.ordinal() == pos){
					result = t;
					break;
				}
			}
			return result;
		}
	}

	private final long databaseId;
	private final long sessionLocalId;
	private final Type logType;
	private final Date date;
	private final String name;
	private final Details details;
	private final String userId;
	private final boolean sent;
	/**
	 * Size estimate of the entry, taken from calculateRequestSizeOfTheLog or from the stored
	 * byte_size column.
	 */
	private final long numberOfCharacters;

	/**
	 * Maximum name length passed to EventNameValidator in isValid.
	 */
	private static final int MAXIMUM_SIZE_NAME = 255;

	public Log(Parcel p) {
		this.databaseId = p.readLong();
		this.sessionLocalId = p.readLong();
		this.logType = Type.fromOrdinal(p.readInt());
		this.date = new Date(p.readLong());
		this.name = p.readString();
		this.details = p.readParcelable(Details.class.getClassLoader());
		// A flag byte of 1 marks a null user id; the string is still read so that the fields after
		// it stay aligned.
		boolean isNull = p.readByte()==1;
		String userId = p.readString();
		this.userId = (isNull ? null : userId);
		this.sent = p.readInt() == 1;
		this.numberOfCharacters = p.readLong();
	}

	/**
	 * Null arguments select defaults: database id 0, the current time, an empty payload and
	 * unsent. The size is assigned last because calculateRequestSizeOfTheLog reads the date, name,
	 * payload and user id fields set above it.
	 */
	private Log(Long databaseId,  Long sessionLocalId, Type logType, Date date, String name, Details details, String userId, Boolean sent, Long numberOfCharacters){
		this.databaseId = ( databaseId != null ? databaseId : 0);
		this.sessionLocalId = sessionLocalId;
		this.logType = logType;
		this.date = ( date != null ? date : new Date() );
		this.name = name;
		this.details = ( details != null ? details : Details.create() );
		this.userId = userId;
		this.sent = ( sent != null && sent );
		this.numberOfCharacters = ( numberOfCharacters != null ? numberOfCharacters : this.calculateRequestSizeOfTheLog() );
	}

	/**
	 * Reads one row by column name and passes the stored byte_size through, so the size is not
	 * recomputed from the row.
	 */
	public static Log create(Cursor c) {
		long _id = c.getLong(c.getColumnIndex("_id"));
		long session_local_id = c.getLong(c.getColumnIndex("session_local_id"));
		Type logType = Type.fromOrdinal(c.getInt(c.getColumnIndex("log_type")));
		Date date = new Date(c.getLong(c.getColumnIndex("log_date")));
		String name = c.getString(c.getColumnIndex("log_name"));
		Details details = Details.unserialize(c.getString(c.getColumnIndex("log_details")));
		String userId = c.getString(c.getColumnIndex("log_user_id"));
		boolean sent = c.getInt(c.getColumnIndex("log_sent")) == 1;
		long numberOfCharacters = c.getLong(c.getColumnIndex("byte_size"));
		return new Log(_id, session_local_id, logType, date, name, details, userId, sent,numberOfCharacters);
	}

	/**
	 * Each session-based factory passes null for the database id, sent flag and size, so the new
	 * entry gets id 0, is unsent and has its size computed.
	 */
	static Log create(Session session, Type type, Date date, String name, String msg, String userId) {
		return new Log(null, session.getLocalId(), type, date, name, Details.create(msg), userId, null, null);
	}

	static Log create(Session session, Type type, Date date, String name, Map<String, ?> details, String userId) {
		return new Log(null, session.getLocalId(), type, date, name, Details.create(details), userId, null, null);
	}

	static Log create(Session session, Type type, Date date, String name, JSONObject json, String userId) {
		return new Log(null, session.getLocalId(), type, date, name, Details.create(json), userId, null, null);
	}

	static Log create(Session session, Type type, Date date, String name, String userId) {
		return new Log(null, session.getLocalId(), type, date, name, Details.create(), userId, null, null);
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public long getSessionLocalId() {
		return sessionLocalId;
	}

	public Type getLogType() {
		return logType;
	}

	public Date getDate() {
		return date;
	}

	public String getName() {
		return name;
	}

	public Details getDetails() {
		return details;
	}

	public String getUserId() {
		return userId;
	}

	public boolean isSent() {
		return sent;
	}

	boolean isEndSession()		{ return (Name.END_SESSION.equals(this.name));				}
	public boolean isStartSession()	{ return (Name.START_SESSION.equals(this.name));			}
	public boolean isUserOptedOut()	{ return (Name.USER_OPTED_OUT.equals(this.name));			}

	public boolean isUserEnteredArea()	{ return (Name.USER_ENTERED_AREA.equals(this.name));		}
	public boolean isUserExitedArea()	{ return (Name.USER_EXITED_AREA.equals(this.name));		}
	public boolean isDidReceiveTheCampaign() {return  (Name.DID_RECEIVE_THE_CAMPAIGN.equals(this.name));}
	public boolean isInAppDisplayed()   { return  (Name.IN_APP_DISPLAYED.equals(this.name));  }
	public boolean isAutomatic() {return this.logType.equals(Type.AUTOMATIC);}


	String convertDateToString() {
		return DateUtils.convertDateTimeToString(this.date);
	}

	public long getNumberOfCharacters(){
		return this.numberOfCharacters;
	}

	@Override
	public String toString() {
		return "FALog{" +
				"databaseId=" + databaseId +
				", sessionLocalId=" + sessionLocalId +
				", logType=" + logType +
				", date=" + date +
				", name='" + name + '\'' +
				", details='" + details + '\'' +
				", userId='" + userId + '\'' +
				", sent='" + sent + '\'' +
				", numberOfCharacters='" + numberOfCharacters + '\'' +
				'}';
	}

	/**
	 * Adds the byte lengths of the type name, formatted date, name, payload and user id, counting
	 * null strings as 0. Example: type CUSTOM (6), name "tap" (3), payload {"":"ok"} (0 + 2) and
	 * no user id give 11 plus the length of the date string.
	 */
	private long calculateRequestSizeOfTheLog() {
		long logTypeCharacters =String.valueOf(logType).getBytes().length;
		String dateCharacters = convertDateToString();
		long dateLength = (dateCharacters != null ? dateCharacters.getBytes().length : 0L);
		long nameCharacters = (this.name != null ? this.name.getBytes().length : 0L);
		long detailsCharacters = this.details.charactersLength();
		long userIdCharacters = (this.userId != null ? this.userId.getBytes().length : 0L);
		return logTypeCharacters
				+ dateLength
				+ nameCharacters
				+ detailsCharacters
				+ userIdCharacters;
	}

	public boolean isValid() {
		// A non-null result from the validator counts as a valid name.
		boolean isNameValid = EventNameValidator.validateEventName(MAXIMUM_SIZE_NAME, name) != null;
		return  (isNameValid && details.isValid());
	}

	/**
	 * The type is sent as its ordinal. Because org.json's put removes a key whose value is null,
	 * logUserId is absent when there is no user id and logDetails is absent for an empty payload.
	 */
	public JSONObject toSend(){
		JSONObject log = new JSONObject();
		try {
			log.put("logDate", this.convertDateToString());
			log.put("logType", this.logType.ordinal());
			log.put("logUserId", this.userId);
			log.put("logDetails",this.details.toSend());
			log.put("logName",this.name);
		} catch (JSONException e) {
			this.logger.e("Cannot of JSON of FALog",e);
		}
		return log;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeLong(this.databaseId);
		dest.writeLong(this.sessionLocalId);
		dest.writeInt(this.logType.ordinal());
		dest.writeLong(this.date.getTime());
		dest.writeString(this.name);
		dest.writeParcelable(this.details,flag);
		// The null flag is written before the user id string, matching the read order in
		// Log(Parcel).
		dest.writeByte((byte) (this.userId == null ? 1 : 0));
		dest.writeString(this.userId);
		dest.writeInt(this.sent ? 1 : 0);
		dest.writeLong(this.numberOfCharacters);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Log log = (Log) o;

		// Dates are compared by their millisecond value and payloads by their serialized JSON
		// text.
		return  (databaseId == log.databaseId)
				&&
				(sessionLocalId == log.sessionLocalId)
				&&
				(sent == log.sent)
				&&
				(numberOfCharacters == log.numberOfCharacters)
				&&
				(logType == log.logType)
				&&
				(this.date.getTime() == log.date.getTime())
				&&
				(name.equals(log.name))
				&&
				(details.equals(log.details))
				&&
				(userId == null ? log.userId == null : userId.equals(log.userId))
		;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public Log createFromParcel(Parcel p) {
			return new Log(p);
		}

		@Override
		public Log[] newArray(int size) {
			return new Log[size];
		}
	};
}
