package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.norlenor.NorleNor;
import com.norlenor.datawallet.Policy;
import com.dorbevex.android.MessageHandler;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.attribute.Action;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Storage layer over the SDK's SQLite tables: data wallet, GDPR queue, sessions, logs, campaigns
 * with their trigger trees, user attributes and stored messages. Every public method is
 * synchronized on this instance, so calls through one Database run one at a time; the private
 * helpers rely on being called from inside those methods.
 */
public class Database {

    private static final Ln logger = new Ln(Database.class);

    private final DataBaseHelper mDatabaseHelper;

    private final StorageUtils mStorageUtils;

    private final MessageHandler mMessageHandler;

    public Database(Context context, MessageHandler messageHandler) {
        this.mDatabaseHelper = new DataBaseHelper(context);
        this.mStorageUtils = new StorageUtils();
        this.mMessageHandler = messageHandler;
    }

    /**
     * Each call asks the helper for the writable database; callers fetch it per operation and
     * never keep it in a field.
     */
    public synchronized SQLiteDatabase getDb() {
        return mDatabaseHelper.getWritableDatabase();
    }

    /*
    * Policy Data Wallet
    */

    /**
     * get the version of the policy data wallet
     *
     * @return string
     */
    public synchronized String getPolicyVersion() {
        SQLiteDatabase db = getDb();

        String[] columns = {"version"};
        String sortOrder = null;
        String selection = null;
        String[] selectionArgs = null;

        String policyVersion = null;

        Cursor cursor = db.query(
                "data_wallet",                      // The table to query
                columns,                            // The array of columns to return (pass null to get all)
                selection,                          // The columns for the WHERE clause
                selectionArgs,                      // The values for the WHERE clause
                null,                               // don't group the rows
                null,                               // don't filter by row groups
                sortOrder                           // The sort order
        );
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int columnIndex = cursor.getColumnIndex(columns[0]);

                    if (columnIndex != -1) {
                        policyVersion = cursor.getString(columnIndex);
                    }

                }
            } finally {
                cursor.close();
            }
        }

        return policyVersion;
    }

    /**
     * Insert the policy information to the database
     *
     * @param version
     * @param policy
     * @param isRead
     */
    public synchronized void insertPolicy(String version, String policy, boolean isRead) {
        // This is a plain insert, so calling it again adds another data_wallet row. The getters
        // read only the first row, and the update methods report success only when exactly one row
        // exists.
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("policy", policy);
        values.put("isRead", isRead ? 1:0);

        db.insert("data_wallet", null, values);
    }

    /**
     * Update the policy informations
     *
     * @param version
     * @param policy
     * @param isRead
     * @return
     */
    public synchronized boolean updatePolicy(String version, String policy, boolean isRead) {
        // The update has no WHERE clause, so it rewrites every row. It returns true only when
        // exactly one row changed; it returns false on an empty table, and false with several rows
        // even though all of them were written.
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("policy", policy);
        values.put("isRead", isRead ? 1:0);

        int count = db.update(
                "data_wallet",
                values,
                null,null);

        return count == 1;
    }

    /**
     * Update only the policy file from the data wallet
     *
     * @param version
     * @param policy
     * @return
     */
    public synchronized boolean updatePolicy(String version, String policy) {
        // Same rule as the three-argument overload, except isRead is left alone, so the read state
        // survives a policy refresh.
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("policy", policy);

        int count = db.update(
                "data_wallet",
                values,
                null,null);

        return count == 1;
    }

    /**
     * Retrieve the read status of the policy file from the data wallet
     *
     * @return
     */
    public synchronized boolean getReadStatePolicy() {
        SQLiteDatabase db = getDb();

        String[] columns = {"isRead"};
        String sortOrder = null;
        String selection = null;
        String[] selectionArgs = null;

        boolean isRead= false;

        Cursor cursor = db.query(
                "data_wallet",                      // The table to query
                columns,                            // The array of columns to return (pass null to get all)
                selection,                          // The columns for the WHERE clause
                selectionArgs,                      // The values for the WHERE clause
                null,                               // don't group the rows
                null,                               // don't filter by row groups
                sortOrder                           // The sort order
        );
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int columnIndex = cursor.getColumnIndex(columns[0]);

                    if (columnIndex != -1) {
                        isRead = (cursor.getInt(columnIndex) == 1);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return isRead;
    }

    /**
     * Update the read status of the data wallet
     *
     * @param isRead
     */
    public synchronized void setReadStatePolicy(boolean isRead) {
        // With no WHERE clause this flags every data_wallet row. On an empty table it changes
        // nothing and gives no signal.
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();
        values.put("isRead", isRead? 1:0);
        db.update(
                "data_wallet",
                values,
                null,null);
    }

    /**
     * get the policy from the data wallet
     *
     * @return Policy
     */
    public synchronized Policy getPolicy() {
        SQLiteDatabase db = getDb();

        String[] columns = {"policy"};
        String sortOrder = null;
        String selection = null;
        String[] selectionArgs = null;

        Policy policy = null;

        Cursor cursor = db.query(
                "data_wallet",                      // The table to query
                columns,                            // The array of columns to return (pass null to get all)
                selection,                          // The columns for the WHERE clause
                selectionArgs,                      // The values for the WHERE clause
                null,                               // don't group the rows
                null,                               // don't filter by row groups
                sortOrder                           // The sort order
        );
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int columnIndex = cursor.getColumnIndex(columns[0]);
                    // The column index is not checked here, unlike the other getters.
                    String json = cursor.getString(columnIndex);
                    policy = Policy.fromJson(new JSONObject(new JSONTokener(json)));
                }
            } catch (JSONException e) {
                logger.d(e.toString());
            } finally {
                cursor.close();
            }
        }

        return policy;
    }

    /*
     * Data Wallet
     */

    /**
     * insert a new GDPR request inside the queue in the SQlite Database
     *
     * @param data
     * @return boolean
     */
    public synchronized boolean insertGDPRrequest(GDPR data) {
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();
        values.put("token", data.getToken());
        values.put("type", data.getTypeOfRequests().toString());
        values.put("date", data.getDate());
        values.put("identifier", data.getUserId());

        long count = db.insert("gdpr", null, values);

        return count != -1;
    }

    /**
     * load every gdpr request from the SQLite Database
     *
     * @return List<GDPR>
     */
    public synchronized List<GDPR> getGDPRrequest() {
        SQLiteDatabase db = getDb();
        List<GDPR> gdprList = new ArrayList<>();

        String[] columns = null;

        String whereClause = null;
        String[] whereArgs = null;

        String groupBy = null;
        String having = null;

        String orderBy = null;

        Cursor cursor = db.query(
                "gdpr",                             // The table to query
                columns,                            // The array of columns to return (pass null to get all)
                whereClause,                        // The columns for the WHERE clause
                whereArgs,                          // The values for the WHERE clause
                groupBy,                            // don't group the rows
                having,                             // don't filter by row groups
                orderBy                             // The sort order
        );
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String token = cursor.getString(cursor.getColumnIndex("token"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    String userId = cursor.getString(cursor.getColumnIndex("identifier"));

                    // Any stored type other than ACCESS_DATA is read back as DELETE_DATA.
                    GDPR gdpr = new GDPR(
                            userId, date, token,
                            type.equals(GDPR.TYPE.ACCESS_DATA.toString()) ? GDPR.TYPE.ACCESS_DATA : GDPR.TYPE.DELETE_DATA
                    );
                    gdprList.add(gdpr);
                }
            } finally {
                cursor.close();
            }
        }

        return gdprList;
    }

    /**
     * Delete a GDPR from the queue
     *
     * @return boolean
     */
    public synchronized boolean deleteGDPRrequest(GDPR data) {
        SQLiteDatabase db = getDb();

        String whereClause = "token=?";
        String[] whereArgs = new String[]{ String.valueOf(data.getToken()) };

        int count = db.delete("gdpr", whereClause, whereArgs);

        return count != 0;
    }

    /*
     * Session
     */

    /**
     * Inserts a new session.
     *
     * @param session Session to insert.
     */
    public synchronized boolean insertSession(Session session) {
        // The Session writes itself through this instance, and that call re-enters this
        // synchronized lock.
        return session.save(this);
    }

    /**
     * Only session_id is written, and only when it is non-empty. Otherwise nothing is written and
     * 0 is returned. Returns the number of rows changed.
     */
    public synchronized int updateSession(Session session) {
        ContentValues values = new ContentValues();

        if (!TextUtils.isEmpty(session.getSessionId()))
            values.put("session_id", session.getSessionId());

        String whereClause = "session_local_id=?";
        String[] whereArgs = new String[] {String.valueOf(session.getLocalId())};

        SQLiteDatabase db = getDb();
        return values.size() == 0 ? 0 : db.update("sessions", values, whereClause, whereArgs);
    }

    /**
     * A closed session can be deleted by deleteSession, which only removes rows with closed=1.
     */
    public synchronized int markSessionClosed(long sessionLocalId) {
        ContentValues values = new ContentValues();
        values.put("closed", 1);

        String whereClause = "session_local_id=?";
        String[] whereArgs = new String[] {String.valueOf(sessionLocalId)};

        SQLiteDatabase db = getDb();
        return db.update("sessions", values, whereClause, whereArgs);
    }

    /**
     * Newest first by _id. The filter keeps rows whose session_id is non-null; the "= ''" branch
     * adds nothing beyond that, so empty strings are included too.
     */
    public synchronized List<Session> getSessions() {
        SQLiteDatabase db = getDb();
        List<Session> sessionList = new ArrayList<>();

        Cursor cursor = db.query(
                "sessions",
                null,
                "session_id IS NOT NULL OR session_id = ''",
                null,
                null,
                null,
                "_id DESC"
        );

        if (null != cursor) {
            try {
                sessionList = getSessionListFromCursor(cursor);
            } finally {
                cursor.close();
            }
        }

        return sessionList;
    }

    /**
     * Takes the open session with the highest _id, so the most recently inserted open one wins.
     * Returns null when none is open.
     */
    public synchronized Session getLastOpenSession() {
        SQLiteDatabase db = getDb();

        Cursor cursor = db.query(
                "sessions",
                null,
                "closed=0",
                null,
                null,
                null,
                "_id DESC"
        );

        Session session = null;
        if (null != cursor) {
            try {
                if (cursor.moveToNext()) {
                    session = new Session(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return session;
    }

    /**
     * All logs in table order, sent and unsent together, with no limit.
     */
    public synchronized List<Log> getAllLogs() {
        SQLiteDatabase db = getDb();

        Cursor cursor = db.query(
                "logs",             // The table to query
                null,               // The array of columns to return (pass null to get all)
                null,               // The columns for the WHERE clause
                null,               // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                null                // The sort order
        );

        ArrayList<Log> logList = new ArrayList<>();
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    logList.add(Log.create(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        return logList;
    }

    /**
     * Gets sessions without sessionId.
     *
     * @return list of sessions.
     */
    public synchronized List<Session> getSessionsWithoutSessionId() {
        SQLiteDatabase db = getDb();
        List<Session> sessionList = new ArrayList<>();

        String whereClause = "(session_id IS NULL OR session_id = '' )";

        String[] whereArgs = new String[] {};

        Cursor cursor = db.query(
                "sessions",
                null,
                whereClause,
                whereArgs,
                null,
                null,
                "_id DESC"
        );

        if (null != cursor) {
            try {
                sessionList = getSessionListFromCursor(cursor);
            } finally {
                cursor.close();
            }
        }

        return sessionList;
    }

    /**
     * Fills in only sessions whose countryCode is NULL, so country codes already set are never
     * overwritten. True when at least one row changed.
     */
    public synchronized boolean updateCountryCodeSessions(String countryCode) {
        boolean updated = false;

        ContentValues values = new ContentValues();
        values.put("countryCode", countryCode);

        // sessions that have no country code yet
        String whereClause = "countryCode IS NULL";
        String[] whereArgs = null;

        SQLiteDatabase db = getDb();
        int count = db.update(
                "sessions",
                values,
                whereClause,
                whereArgs
        );

        if (count != 0) {
            updated = true;
        }

        return updated;
    }

    /**
     * Counts by loading the matching rows and reading the cursor size.
     */
    public synchronized int countClosedSessions() {
        int numberOfClosedSessions = 0;

        SQLiteDatabase db = getDb();
        String selection = "closed=?";
        String[] selectionArgs = { Integer.toString(1) };

        Cursor cursor = db.query(
                "sessions",
                Contracts.SessionEntry.ALL_COLUMNS,
                selection,
                selectionArgs,
                null,
                null,
                null
        );

        if (cursor != null) {
            try {
                numberOfClosedSessions = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return numberOfClosedSessions;
    }

    /**
     * Reads from the cursor's current position to the end; the caller owns the cursor and closes
     * it.
     */
    private List<Session> getSessionListFromCursor(Cursor cursor) {
        List<Session> sessionList = new ArrayList<>();
        while (cursor.moveToNext()) {
            sessionList.add(new Session(cursor));
        }
        return sessionList;
    }

    /**
     * Null when no row has that local id; if several match, the first is used.
     */
    public synchronized Session getSession(long sessionLocalId) {
        SQLiteDatabase db = getDb();

        String whereClause = "session_local_id=?";
        String[] whereArgs = new String[] {String.valueOf(sessionLocalId)};

        Session session = null;
        Cursor cursor = db.query(
                "sessions",
                null, // All columns
                whereClause, // WHERE
                whereArgs, // AND
                null,
                null,
                null);

        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    session = new Session(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return session;
    }

    /**
     * A null session is ignored, and a null id is only logged. id_date records the time the id was
     * attached, in epoch milliseconds.
     */
    public synchronized void setSessionId(Session session) {
        if (session != null) {
            String sessionId = session.getSessionId();
            if (sessionId != null){
                ContentValues values = new ContentValues();
                values.put("session_id", sessionId);

                long idDate = (new Date()).getTime();
                values.put("id_date", idDate);

                String whereClause = "session_local_id=?";
                String[] whereArgs = new String[] {String.valueOf(session.getLocalId())};

                SQLiteDatabase db = getDb();
                db.update("sessions", values, whereClause, whereArgs);
            }
            else {
                logger.d("Cannot set the session id to the following Session : " + session.toString());
            }

        }
    }

    /**
     * Updates the user ID for the logs having the given sessionLocalId.
     *
     * @param userId
     * @param sessionLocalId
     */
    public synchronized void updateLogUserIdForSession(String userId, long sessionLocalId) {
        ContentValues values = new ContentValues();
        values.put("log_user_id", userId);

        String whereClause = "session_local_id=?";
        String[] whereArgs = new String[] { String.valueOf(sessionLocalId)};

        SQLiteDatabase db = getDb();
        db.update("logs", values, whereClause, whereArgs);
    }

    /**
     * Matches on the log's database row id, so the Log must have come from a stored row.
     */
    public synchronized void markLogSent(Log log) {
        ContentValues values = new ContentValues();
        values.put("log_sent", 1);

        String whereClause = "_id=?";
        String[] whereArgs = new String[] { String.valueOf(log.getDatabaseId())};

        SQLiteDatabase db = getDb();
        db.update("logs", values, whereClause, whereArgs);
    }

    /**
     * Get the logs for a session.
     *
     * @param sessionLocalId
     * @return a List<Log>
     */
    public synchronized List<Log> getLogsForSession(long sessionLocalId) {
        SQLiteDatabase db = getDb();

        String selection = "session_local_id=?";
        String[] selectionArgs = new String[] { String.valueOf(sessionLocalId)};
        String sortOrder = "_id ASC";

        Cursor cursor = db.query(
                "logs",             // The table to query
                null,               // The array of columns to return (pass null to get all)
                selection,          // The columns for the WHERE clause
                selectionArgs,      // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                sortOrder           // The sort order
        );

        ArrayList<Log> logList = new ArrayList<>();
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    logList.add(Log.create(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return logList;
    }

    /**
     * Get the not sent logs for a session sort by Id with a limit on the number of logs
     *
     * @param sessionLocalId
     * @param limit
     * @return a List<Log>
     */
    public synchronized List<Log> getNotSentLogsForSession(long sessionLocalId, int limit) {
        SQLiteDatabase db = getDb();

        String selection = "log_sent=? AND session_local_id=?";
        String[] selectionArgs = new String[] { Integer.toString(0), String.valueOf(sessionLocalId)};
        String sortOrder = "_id ASC";

        Cursor cursor = db.query(
                "logs",             // The table to query
                null,               // The array of columns to return (pass null to get all)
                selection,          // The columns for the WHERE clause
                selectionArgs,      // The values for the WHERE clause
                null,               // don't group the rows
                null,               // don't filter by row groups
                sortOrder           // The sort order
        );

        ArrayList<Log> logList = new ArrayList<>();
        int logCount = 0;

        if (null != cursor) {
            try {
                while (logCount < limit && cursor.moveToNext()) {
                    Log log = Log.create(cursor);
                    logCount++;
                    logList.add(log);
                }
            } finally {
                cursor.close();
            }
        }
        return logList;
    }

    /**
     * Deletes a Session and the logs associated to this session.
     *
     * @param session session to be deleted.
     */
    public synchronized void deleteSessionAndLogs(Session session) {
        deleteSession(session.getLocalId());
        deleteLogs(session.getLocalId());
    }

    private void deleteSession(long sessionLocalId) {
        String whereClause = "session_local_id=? AND closed=1";
        String[] whereArgs = new String[] { String.valueOf(sessionLocalId)};

        SQLiteDatabase db = getDb();

        db.delete("sessions", whereClause, whereArgs);
    }

    private void deleteLogs(long sessionLocalId) {
        String whereClause = "session_local_id=?";
        String[] whereArgs = new String[] { String.valueOf(sessionLocalId)};

        SQLiteDatabase db = getDb();

        db.delete("logs", whereClause, whereArgs);
    }

    /**
     * Save data from a campaign object
     *
     * @param campaign
     */
    public synchronized long insertCampaign(Campaign campaign, InboxManager inboxManager) {
        SQLiteDatabase db = getDb();

        // insert campaign
        long campaignDatabaseId;
        ContentValues values = new ContentValues();
        values.put("identifier", campaign.getIdentifier());
        values.put("name", campaign.getName());
        values.put("has_trigger", campaign.hasTrigger());
        // Start and end dates must be non-null. They are stored as epoch milliseconds and compared
        // against the current time in getCurrentCampaigns.
        values.put("start_date", campaign.getStartDate().getTime());
        values.put("end_date", campaign.getEndDate().getTime());
        values.put("type", campaign.getCampaignType().getValue());
        values.put("content", campaign.getContent());
        // A new campaign always starts not viewed, not triggered and not canceled.
        values.put("viewed", false);
        values.put("triggered", false);
        values.put("canceled", false);
        values.put("in_app_delay", campaign.getDelay());
        try {
            // A constraint failure is surfaced as a SQLiteException and is caught below, which
            // makes the return -1 instead of throwing.
            campaignDatabaseId = db.insertWithOnConflict("campaigns", null, values, SQLiteDatabase.CONFLICT_ROLLBACK);
        } catch (SQLiteException sqlException){
            logger.d(sqlException.getLocalizedMessage());
            campaignDatabaseId = -1;
        }

        // insert trigger conf
        if (campaignDatabaseId != -1) {
            if (campaign.getTriggerConf() != null) {
                insertTriggerConf(db, campaign.getTriggerConf(), campaign.getIdentifier());
            }

            // Campaigns without a trigger are also saved to the inbox at once, under the campaign
            // identifier, as an in-app message.
            if (!campaign.hasTrigger()){
                FollowMessage message = campaign.createFollowMessage();
                message.setId(campaign.getIdentifier());
                message.setIsInApp(true);
                inboxManager.save(message);
            }
        }

        return campaignDatabaseId;
    }

    /**
     * Writes the trigger conf and, below it, its triggers, unless event and geofencing areas.
     * Every child row carries the campaign identifier, which lets deleteCampaignTriggers and
     * resetCampaignTriggers reach the whole tree by identifier alone.
     */
    private void insertTriggerConf(SQLiteDatabase db, CampaignTriggerConf triggerConf, String campaignIdentifier) {
        long triggerConfDatabaseId;

        ContentValues values = new ContentValues();
        values.put("campaign_identifier", campaignIdentifier);
        if (triggerConf.getBooleanLogic() != null)
            values.put("boolean_logic", triggerConf.getBooleanLogic().getRepresentation());
        values.put("every_time", triggerConf.isEveryTime());
        try {
            triggerConfDatabaseId = db.insertWithOnConflict("triggers_confs", null, values, SQLiteDatabase.CONFLICT_ROLLBACK);
        } catch (SQLiteException sqlException){
            logger.d(sqlException.toString());
            triggerConfDatabaseId = -1L;
        }

        // Children are linked by the conf's row id, so they are skipped when the conf insert
        // failed.
        if (triggerConfDatabaseId != -1) {
            // insert triggers
            if (triggerConf.getCampaignTriggers() != null) {
                for (CampaignTrigger trigger : triggerConf.getCampaignTriggers()) {
                    insertTrigger(db, trigger, triggerConfDatabaseId, campaignIdentifier);
                }
            }

            // insert unless event
            CampaignTriggerUnlessEvent unlessEvent = triggerConf.getUnlessEvent();
            if (unlessEvent != null) {
                insertUnlessEvent(db, unlessEvent, triggerConfDatabaseId, campaignIdentifier);
            }

            if (triggerConf.getGeofencingAreas() != null){
                for (CampaignGeofencingArea geofencingArea:triggerConf.getGeofencingAreas()){
                    insertGeofencingArea(db, geofencingArea, triggerConfDatabaseId, campaignIdentifier);
                }
            }
        }

    }

    /**
     * The trigger's event confs are written only if the trigger row was inserted, because they
     * point at its row id.
     */
    private void insertTrigger(SQLiteDatabase db, CampaignTrigger trigger, long triggerConfDatabaseId, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", triggerConfDatabaseId);
        values.put("campaign_identifier", campaignIdentifier);
        if (trigger.getBooleanLogic() != null)
            values.put("boolean_logic", trigger.getBooleanLogic().getRepresentation());

        long triggerDatabaseId = db.insert("triggers", null, values);

        if (triggerDatabaseId != -1) {
            // insert trigger event conf
            if (trigger.getEventConfs() != null) {
                for (CampaignTriggerEventConf eventConf : trigger.getEventConfs()) {
                    insertEventConf(db, eventConf, triggerDatabaseId, campaignIdentifier);
                }
            }
        }
    }

    /**
     * The unless event's own events are stored in the events table, pointing at this row id
     * through event_conf_identifier and marked with is_unless_event.
     */
    private void insertUnlessEvent(SQLiteDatabase db, CampaignTriggerUnlessEvent unlessEvent, long triggerConfDatabaseId, String campaignIdentifier) {

        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", triggerConfDatabaseId);
        values.put("campaign_identifier", campaignIdentifier);
        if (unlessEvent.getBooleanLogic() != null)
            values.put("boolean_logic", unlessEvent.getBooleanLogic().getRepresentation());

        long unlessEventDatabaseId = db.insert("unless_event", null, values);

        if (unlessEventDatabaseId != -1) {
            // insert the events of the unless event
            if (unlessEvent.getEvents() != null) {
                for (CampaignTriggerEvent event : unlessEvent.getEvents()) {
                    insertEvent(db, event, unlessEventDatabaseId, campaignIdentifier);
                }
            }
        }
    }

    private void insertGeofencingArea(SQLiteDatabase db, CampaignGeofencingArea geofencingArea, long triggerConfDatabaseId, String campaignIdentifier) {
        ContentValues values = new ContentValues();
        values.put("trigger_conf_identifier", triggerConfDatabaseId);
        values.put("campaign_identifier", campaignIdentifier);
        values.put("area_id", geofencingArea.getAreaId());
        values.put("longitude", geofencingArea.getLongitude());
        values.put("latitude", geofencingArea.getLatitude());
        values.put("radius", geofencingArea.getRadius());

        db.insert("geofencing_areas", null, values);
    }

    /**
     * getOperator() must be non-null here. The single event is linked to this row id.
     */
    private void insertEventConf(SQLiteDatabase db, CampaignTriggerEventConf eventConf, long triggerDatabaseId, String campaignIdentifier) {

        ContentValues values = new ContentValues();
        values.put("trigger_identifier", triggerDatabaseId);
        values.put("campaign_identifier", campaignIdentifier);
        values.put("identifier", eventConf.getIdentifier());
        values.put("threshold", eventConf.getThreshold());
        values.put("count", eventConf.getCount());
        values.put("operator", eventConf.getOperator().getRepresentation());

        long eventConfDatabaseId = db.insert("event_conf", null, values);

        if (eventConfDatabaseId != -1) {
            // insert event
            if (eventConf.getEvent() != null) {
                insertEvent(db, eventConf.getEvent(), eventConfDatabaseId, campaignIdentifier);
            }
        }

    }

    /**
     * The meaning of event_conf_identifier depends on is_unless_event. It refers to an event_conf
     * row when false and to an unless_event row when true, and the readers filter on both columns.
     * The type is stored as an enum ordinal, so reordering that enum changes how stored rows are
     * read.
     */
    private void insertEvent(SQLiteDatabase db, CampaignTriggerEvent event, long eventConfDatabaseId, String campaignIdentifier) {

        ContentValues values = new ContentValues();
        values.put("event_conf_identifier", eventConfDatabaseId);
        values.put("campaign_identifier", campaignIdentifier);
        values.put("name", event.getName());
        values.put("is_unless_event", event.isUnlessEvent());
        values.put("type", event.getType().ordinal());
        values.put("detail_string", event.getDetail());
        values.put("detail_hash", event.getHash());
        values.put("unless_event_triggered", event.isUnlessEventTriggered());

        db.insert("events", null, values);
    }

    /**
     * Save data for an attribute.
     *
     * @param attribute
     */
    public synchronized void save(FAAttribute attribute) {
        try {
            logger.d("Save Attributes  : " + attribute);
            SQLiteDatabase db = getDb();

            ContentValues values = new ContentValues();

            values.put("customer_id", attribute.getCustomerId());
            values.put("customer_id_type", attribute.getCustomerIdType());
            // The null overload is cast so a missing value is stored as SQL NULL rather than the
            // text "null".
            if (attribute.getAttributeValue() == null)
                values.put("attribute_value", (String) null);
            else
                values.put("attribute_value", String.valueOf(attribute.getAttributeValue()));
            values.put("attribute_type", attribute.getAttributeType().name());
            values.put("attribute_key", attribute.getAttributeKey());
            values.put("action_type", attribute.getActionType());
            values.put("attribute_added_time", TimeUtils.getCurrentTimeMillis());

            // For attributes that are not set, earlier rows with the same key, customer and action
            // are removed before the new row is inserted, so that only the newest one remains.
            if (!attribute.isSet()) {
                deleteAttribute(attribute);
            }

            db.insertOrThrow(
                    "user_attribute",
                    null,
                    values);
        } catch (Throwable t) {
            logger.w("Cannot save duplicate attributes" + attribute);
        }
    }

    /**
     * Save a log in the Database for later upload.
     *
     * @param log to be saved.
     */
    public synchronized boolean save(Log log) {
        boolean inserted = false;

        if (log.isValid()) {

            SQLiteDatabase db = getDb();

            ContentValues values = new ContentValues();

            values.put("log_type", log.getLogType().ordinal());
            values.put("log_name", log.getName());
            values.put("log_date", log.getDate().getTime());
            values.put("session_local_id", log.getSessionLocalId());
            values.put("log_details", log.getDetails().serialize());
            values.put("log_user_id", log.getUserId());
            values.put("log_sent", log.isSent() ? 1 : 0);
            values.put("byte_size", log.getNumberOfCharacters());

            long count = db.insert(
                    "logs",
                    null,
                    values);

            if (count != -1) {
                inserted = true;
            }
        }

        if (inserted) {
            logger.d(log + " inserted in the queue.");
        }

        return inserted;
    }

    /**
     * Save a FollowMessage Object in the Database
     *
     * @param followMessage to be saved.
     */
    public synchronized void save(FollowMessage followMessage, String type) {
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();

        values.put("id", followMessage.getId());
        values.put("type", type);

        JSONObject data = JsonUtils.toJson(followMessage);
        if (data != null)
            values.put("data", data.toString());

        values.put("added_time", TimeUtils.getCurrentTimeMillis());

        values.put("state", InboxManager.STATE_UNREAD);

        db.replaceOrThrow("fa_push_message", null, values);

    }

    /**
     * @return the List of Attributes in the Database
     */
    public synchronized List<FAAttribute> getAttributes() {
        SQLiteDatabase db = getDb();

        final List<FAAttribute> attributes = new ArrayList<>();
        Cursor cursor = db.query(
                "user_attribute",
                Contracts.AttributeEntry.ALL_COLUMNS,
                null,
                null,
                null,
                null,
                "attribute_added_time ASC",
                String.valueOf(AttributeManager.MAX_SIZE_ACCEPTED));

        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    FAAttribute attribute = new FAAttribute();

                    attribute.setCustomerId(cursor.getString(cursor.getColumnIndex("customer_id")));
                    attribute.setCustomerIdType(cursor.getString(cursor.getColumnIndex("customer_id_type")));
                    attribute.setAttributeKey(cursor.getString(cursor.getColumnIndex("attribute_key")));
                    attribute.setAttributeValue(cursor.getString(cursor.getColumnIndex("attribute_value")));
                    attribute.setActionType(cursor.getString(cursor.getColumnIndex("action_type")));
                    attribute.setAttributeType(cursor.getString(cursor.getColumnIndex("attribute_type")));
                    attribute.setAddedTime(cursor.getLong(cursor.getColumnIndex("attribute_added_time")));

                    attributes.add(attribute);
                }
            } finally {
                cursor.close();
            }
        }

        return attributes;
    }

    /**
     * @return Get list of FollowMessage from the Database
     */
    public synchronized List<NorleNor.Message> getFollowPushMessages(String type) {
        SQLiteDatabase db = getDb();

        String[] selectionArgs = new String[]{String.valueOf(type)};
        final List<NorleNor.Message> messages = new ArrayList<>();
        Cursor cursor = db.query(
                "fa_push_message",
                Contracts.FollowPushMessageEntry.ALL_COLUMNS,
                "type = ? ",
                selectionArgs,
                null,
                null,
                "added_time ASC",
                null);

        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    FollowMessage notification = mStorageUtils.getFollowPushMessage(cursor);
                    if (notification != null) {
                        messages.add(notification);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return messages;
    }

    /**
     * @param id the id of the FollowMessage
     * @return FollowMessage from the Database
     */
    public synchronized FollowMessage getFollowPushMessage(final String id) {
        SQLiteDatabase db = getDb();

        String[] selectionArgs = new String[]{String.valueOf(id)};
        FollowMessage message = null;
        Cursor cursor = db.query(
                "fa_push_message",
                Contracts.FollowPushMessageEntry.ALL_COLUMNS,
                "id = ? ",
                selectionArgs,
                null,
                null,
                null);

        if (null != cursor) {
            try {
                if (cursor.moveToNext()) {
                    message = mStorageUtils.getFollowPushMessage(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        return message;
    }

    /**
     * Writes only the three state flags, matching on the campaign's row id. Returns the number of
     * rows changed.
     */
    public synchronized int updateCampaign(Campaign campaign) {
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();
        values.put("viewed", campaign.isViewed());
        values.put("triggered", campaign.isTriggered());
        values.put("canceled", campaign.isCanceled());

        String selection = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(campaign.getDatabaseId())};

        return db.update("campaigns", values, selection, selectionArgs);
    }

    /**
     * An every-time campaign is never marked viewed. Its flags and the counters in its trigger
     * tree are reset so it can fire again, and the method returns false. Otherwise the method
     * returns true only when the viewed flag was stored.
     */
    public synchronized boolean markCampaignAsViewed(Campaign campaign) {
        int count;

        if (campaign.isEveryTime()) {
            campaign.setViewed(false);
            campaign.setCanceled(false);
            count = updateCampaign(campaign);
            if (count == 0) {
                logger.e("Every time Campaign " + campaign.getIdentifier() + " cannot be reset");
            }
            // This is logged even when the reset above changed no row.
            logger.d("Every time Campaign " + campaign.getIdentifier() + " reset");
            resetCampaignTriggers(campaign);
        } else {
            campaign.setViewed(true);
            count = updateCampaign(campaign);
            if (count != 0) {
                logger.d("Campaign " + campaign.getIdentifier() + " mark as viewed");
                return true;
            }
            logger.e("Campaign " + campaign.getIdentifier() + " cannot be marked as viewed");
        }

        return false;
    }

    /**
     * Only the running count is stored; threshold and operator stay as inserted.
     */
    public synchronized int updateCampaignEventConf(CampaignTriggerEventConf eventConf) {
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();
        values.put("count", eventConf.getCount());

        String selection = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(eventConf.getDatabaseId())};

        return db.update("event_conf", values, selection, selectionArgs);
    }

    public synchronized int updateCampaignEvent(CampaignTriggerEvent event) {
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();
        values.put("unless_event_triggered", event.isUnlessEventTriggered());

        String selection = "_id=?";
        String[] selectionArgs = new String[]{String.valueOf(event.getDatabaseId())};

        return db.update("events", values, selection, selectionArgs);
    }

    /**
     * get a Campaign from the IDENTIFIER
     *
     * @param identifier
     * @return Campaign
     */
    public synchronized Campaign getCampaign(String identifier) {
        SQLiteDatabase db = getDb();

        String selection = "identifier = ?";
        String[] selectionArgs = {identifier};

        Campaign campaign = null;
        Cursor cursor = db.query(
                "campaigns",                         // The table to query
                Contracts.CampaignEntry.ALL_COLUMNS, // The array of columns to return (pass null to get all)
                selection,                           // The columns for the WHERE clause
                selectionArgs,                       // The values for the WHERE clause
                null,                                // don't group the rows
                null,                                // don't filter by row groups
                null,                                // The sort order
                "1"
        );

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    campaign = mStorageUtils.getCampaign(cursor, mMessageHandler);
                } else {
                    logger.d("Cannot retrieve campaign : " + identifier);
                }
            } finally {
                cursor.close();
            }
            if (campaign != null) {
                campaign.setTriggerConf(getTriggerConfForCampaign(campaign));
            }
        }

        return campaign;
    }

    /**
     * Get every campaign available in the right date
     * <p>
     * A campaign is not viewed
     *
     * @return List<Campaign>
     */
    public synchronized List<Campaign> getCurrentCampaigns() {
        SQLiteDatabase db = getDb();

        String currentDate = Long.toString(new Date().getTime());
        String selection = "start_date <= ? AND end_date >= ? AND viewed = 0";

        String[] selectionArgs = {currentDate, currentDate};
        String sortOrder = "_id DESC";
        List<Campaign> campaigns = new ArrayList<>();
        Cursor cursor = db.query(
                "campaigns",            // The table to query
                Contracts.CampaignEntry.ALL_COLUMNS,         // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );
        if (null != cursor) {
            try {
                campaigns = getCampaignListFromCursor(cursor);
            } finally {
                cursor.close();
            }
        }

        return campaigns;
    }

    /**
     * Trigger confs are attached only when hasTrigger is true.
     */
    public synchronized List<Campaign> getCurrentCampaigns(boolean hasTrigger) {
        SQLiteDatabase db = getDb();

        String currentDate = Long.toString(new Date().getTime());
        String selection = "start_date <= ? AND end_date >= ? AND viewed = 0 AND has_trigger = ?";

        String[] selectionArgs = {currentDate, currentDate, hasTrigger ? "1" : "0"};
        String sortOrder = "_id DESC";
        List<Campaign> campaigns = new ArrayList<>();
        Cursor cursor = db.query(
                "campaigns",            // The table to query
                Contracts.CampaignEntry.ALL_COLUMNS,         // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );
        if (null != cursor) {
            try {
                campaigns = getCampaignListFromCursor(cursor);
            } finally {
                cursor.close();
            }
            if (hasTrigger){
                for (Campaign campaign : campaigns) {
                    campaign.setTriggerConf(getTriggerConfForCampaign(campaign));
                }
            }
        }

        return campaigns;
    }

    /**
     * get a Campaign from the DATABASE_ID
     *
     * @return Campaign
     */
    public synchronized Campaign getCampaign(long campaignDatabaseId) {
        SQLiteDatabase db = getDb();

        String selection = "_id == ?";
        String[] selectionArgs = {Long.toString(campaignDatabaseId)};
        String sortOrder = "_id DESC";

        Campaign campaign = null;
        Cursor cursor = db.query(
                "campaigns",             // The table to query
                Contracts.CampaignEntry.ALL_COLUMNS, // The array of columns to return (pass null to get all)
                selection,               // The columns for the WHERE clause
                selectionArgs,           // The values for the WHERE clause
                null,                    // don't group the rows
                null,                    // don't filter by row groups
                sortOrder,               // The sort order
                "1"
        );

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    campaign = mStorageUtils.getCampaign(cursor, mMessageHandler);
                    if (campaign != null && campaign.hasTrigger()) {
                        campaign.setTriggerConf(getTriggerConfForCampaign(campaign));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return campaign;
    }

    /**
     * Get a list of campaign from a cursor
     *
     * @param cursor
     * @return list of campaign
     */
    private List<Campaign> getCampaignListFromCursor(Cursor cursor) {
        List<Campaign> campaigns = new ArrayList<>();
        while (cursor.moveToNext()) {
            Campaign campaign = mStorageUtils.getCampaign(cursor, mMessageHandler);
            if (campaign != null) {
                campaigns.add(campaign);
            }
        }
        return campaigns;
    }

    /**
     * get trigger conf from campaign
     *
     * @param campaign
     * @return campaign trigger conf
     */
    private CampaignTriggerConf getTriggerConfForCampaign(Campaign campaign) {
        SQLiteDatabase db = getDb();

        String selection = "campaign_identifier = ?";
        String[] selectionArgs = {campaign.getIdentifier()};

        CampaignTriggerConf campaignTriggerConf = null;
        Cursor cursor = db.query(
                "triggers_confs",                       // The table to query
                Contracts.CampaignTriggerConfEntry.ALL_COLUMNS, // The array of columns to return (pass null to get all)
                selection,                              // The columns for the WHERE clause
                selectionArgs,                          // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null,                                   // The sort order
                "1");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    campaignTriggerConf = mStorageUtils.getTriggerConf(cursor);
                    if (campaignTriggerConf != null) {
                        campaignTriggerConf.setCampaignTriggers(getTriggersForTriggerConf(campaign, campaignTriggerConf));
                        campaignTriggerConf.setGeofencingAreas(getGeofencingAreaForTriggerConf(campaignTriggerConf));
                        campaignTriggerConf.setUnlessEvent(getUnlessEventForTriggerConf(campaignTriggerConf));
                    }
                } else {
                    logger.d("Cannot retrieve trigger conf for campaign : " + campaign.getIdentifier());
                }
            } finally {
                cursor.close();
            }
        }

        return campaignTriggerConf;
    }

    /**
     * get triggers for campaign trigger conf
     *
     * @param campaign
     * @param triggerConf
     * @return list of trigger for a trigger conf
     */
    private List<CampaignTrigger> getTriggersForTriggerConf(Campaign campaign, CampaignTriggerConf triggerConf) {
        SQLiteDatabase db = getDb();

        String selection = "trigger_conf_identifier = ?";
        String[] selectionArgs = {String.valueOf(triggerConf.getDatabaseId())};

        List<CampaignTrigger> triggers = new ArrayList<>();
        Cursor cursor = db.query(
                "triggers",                             // The table to query
                Contracts.CampaignTriggerEntry.ALL_COLUMNS, // The array of columns to return (pass null to get all)
                selection,                              // The columns for the WHERE clause
                selectionArgs,                          // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null                                    // The sort order
        );

        if (cursor != null) {
            try {
                triggers = getTriggerListFromCursor(cursor);
                for (CampaignTrigger trigger : triggers) {
                    trigger.setEventConfs(getEventConfsForTrigger(campaign, trigger));
                }
            } finally {
                cursor.close();
            }
        }

        return triggers;
    }

    /**
     * Get the geofencing areas for a trigger conf
     *
     * @param triggerConf
     * @return
     */
    private List<CampaignGeofencingArea> getGeofencingAreaForTriggerConf(CampaignTriggerConf triggerConf) {
        SQLiteDatabase db = getDb();
        String selection = "trigger_conf_identifier = ?";
        String[] selectionArgs = {String.valueOf(triggerConf.getDatabaseId())};

        List<CampaignGeofencingArea> areas = new ArrayList<>();
        Cursor cursor = db.query(
                "geofencing_areas",                     // The table to query
                Contracts.CampaignGeofencingAreaEntry.ALL_COLUMNS, // The array of columns to return (pass null to get all)
                selection,                              // The columns for the WHERE clause
                selectionArgs,                          // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null                                    // The sort order
        );

        if (cursor != null) {
            try {
                areas = getGeofencingAreaListFromCursor(cursor);
            } finally {
                cursor.close();
            }
        }
        return areas;
    }

    /**
     * get list of area from cursor
     *
     * @param cursor
     * @return
     */
    private List<CampaignGeofencingArea> getGeofencingAreaListFromCursor(Cursor cursor) {
        List<CampaignGeofencingArea> geofencingAreas = new ArrayList<>();
        while (cursor.moveToNext()) {
            CampaignGeofencingArea geofencingArea = mStorageUtils.getGeofencingArea(cursor);
            geofencingAreas.add(geofencingArea);
        }
        return geofencingAreas;
    }

    /**
     * get unless event for trigger conf
     *
     * @param triggerConf
     * @return trigger unless event
     */
    private CampaignTriggerUnlessEvent getUnlessEventForTriggerConf(CampaignTriggerConf triggerConf) {
        SQLiteDatabase db = getDb();

        String selection = "trigger_conf_identifier = ?";
        String[] selectionArgs = {String.valueOf(triggerConf.getDatabaseId())};

        CampaignTriggerUnlessEvent unlessEvent = null;
        Cursor cursor = db.query(
                "unless_event",                                    // The table to query
                Contracts.CampaignTriggerConfUnlessEventEntry.ALL_COLUMNS, // The array of columns to return (pass null to get all)
                selection,                                         // The columns for the WHERE clause
                selectionArgs,                                     // The values for the WHERE clause
                null,                                              // don't group the rows
                null,                                              // don't filter by row groups
                null                                               // The sort order
        );
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    unlessEvent = mStorageUtils.getUnlessEvent(cursor);
                    unlessEvent.setEvents(getEventsForUnlessEvent(unlessEvent));
                }
            } finally {
                cursor.close();
            }
        }

        return unlessEvent;
    }

    /**
     * get list of trigger from cursor
     *
     * @param cursor
     * @return list of trigger
     */
    private List<CampaignTrigger> getTriggerListFromCursor(Cursor cursor) {
        List<CampaignTrigger> triggers = new ArrayList<>();
        while (cursor.moveToNext()) {
            triggers.add(mStorageUtils.getTrigger(cursor));
        }
        return triggers;
    }

    /**
     * get event confs for trigger
     *
     * @param campaign
     * @param trigger
     * @return list of eventConf for trigger
     */
    private List<CampaignTriggerEventConf> getEventConfsForTrigger(Campaign campaign, CampaignTrigger trigger) {
        SQLiteDatabase db = getDb();

        String selection = "trigger_identifier = ?";
        String[] selectionArgs = {String.valueOf(trigger.getDatabaseId())};

        List<CampaignTriggerEventConf> eventConfs = new ArrayList<>();
        Cursor cursor = db.query(
                "event_conf",                           // The table to query
                Contracts.CampaignEventConfEntry.ALL_COLUMNS, // The array of columns to return (pass null to get all)
                selection,                              // The columns for the WHERE clause
                selectionArgs,                          // The values for the WHERE clause
                null,                                   // don't group the rows
                null,                                   // don't filter by row groups
                null                                    // The sort order
        );

        if (cursor != null) {
            try {
                eventConfs = getEventConfListFromCursor(cursor);
                for (CampaignTriggerEventConf eventConf : eventConfs) {
                    eventConf.setEvent(getEventForEventConf(campaign, eventConf));
                }
            } finally {
                cursor.close();
            }
        }

        return eventConfs;
    }

    /**
     * get list of eventConf from cursor
     *
     * @param cursor
     * @return list of eventConf
     */
    private List<CampaignTriggerEventConf> getEventConfListFromCursor(Cursor cursor) {
        List<CampaignTriggerEventConf> eventConfs = new ArrayList<>();
        while (cursor.moveToNext()) {
            eventConfs.add(mStorageUtils.getEventConf(cursor));
        }
        return eventConfs;
    }

    /**
     * Get event for eventConf
     *
     * @param campaign
     * @param eventConf
     * @return event
     */
    private CampaignTriggerEvent getEventForEventConf(Campaign campaign, CampaignTriggerEventConf eventConf) {
        SQLiteDatabase db = getDb();

        String selection = "event_conf_identifier = ? AND is_unless_event = ?";
        String[] selectionArgs = {String.valueOf(eventConf.getDatabaseId()), String.valueOf(0)};

        CampaignTriggerEvent event = null;
        Cursor cursor = db.query(
                "events",                                 // The table to query
                Contracts.CampaignEventEntry.ALL_COLUMNS, // The array of columns to return (pass null to get all)
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null,                                     // The sort order
                "1"
        );

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    event = mStorageUtils.getEvent(cursor);
                    event.setCampaign(campaign);
                } else {
                    logger.d("Cannot retrieve event for event conf : " + eventConf.getDatabaseId());
                }
            } finally {
                cursor.close();
            }
        }

        return event;
    }

    /**
     * Returns the name of the first event whose detail_string matches, or null if none does.
     */
    public synchronized String getTriggerEventName(String detailString) {
        SQLiteDatabase db = getDb();
        String detailName = null;

        String selection = "detail_string =  ? ";
        String[] selectionArgs = {detailString};

        Cursor cursor = db.query(
                "events",                                 // The table to query
                Contracts.CampaignEventEntry.ALL_COLUMNS, // The array of columns to return (pass null to get all)
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null,                                     // The sort order
                "1"
        );

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    detailName = cursor.getString(cursor.getColumnIndex("name"));
                }
            } finally {
                cursor.close();
            }
        }

        return detailName;
    }

    /**
     * get list of unless event from eventConf
     *
     * @param unlessEvent
     * @return list of event
     */
    private List<CampaignTriggerEvent> getEventsForUnlessEvent(CampaignTriggerUnlessEvent unlessEvent) {
        SQLiteDatabase db = getDb();

        String selection = "event_conf_identifier = ? AND is_unless_event = ?";
        String[] selectionArgs = {String.valueOf(unlessEvent.getDatabaseId()), String.valueOf(1)};

        List<CampaignTriggerEvent> events = new ArrayList<>();
        Cursor cursor = db.query(
                "events",                                 // The table to query
                Contracts.CampaignEventEntry.ALL_COLUMNS, // The array of columns to return (pass null to get all)
                selection,                                // The columns for the WHERE clause
                selectionArgs,                            // The values for the WHERE clause
                null,                                     // don't group the rows
                null,                                     // don't filter by row groups
                null                                      // The sort order
        );

        if (cursor != null) {
            try {
                events = getEventListFromCursor(cursor);
            } finally {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * get list of event from cursor
     *
     * @param cursor
     * @return list of event
     */
    private List<CampaignTriggerEvent> getEventListFromCursor(Cursor cursor) {
        List<CampaignTriggerEvent> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(mStorageUtils.getEvent(cursor));
        }
        return list;
    }

    /**
     * delete a campaign from Database
     *
     * @param campaign
     * @return boolean
     */
    public synchronized boolean deleteCampaign(Campaign campaign) {
        SQLiteDatabase db = getDb();
        boolean deleted = true;

        String selection = "identifier=?";
        String[] selectionArgs = {String.valueOf(campaign.getIdentifier())};

        int count = db.delete("campaigns", selection, selectionArgs);

        if (count == 0) {
            deleted = false;
        }

        if (campaign.hasTrigger()) {
            deleteCampaignTriggers(campaign);
        }

        return deleted;
    }

    /**
     * get all campaign in the database along with their trigger conf
     *
     * @return hashmap with campaign
     */
    public synchronized Map<String, Campaign> getAllCampaigns() {
        SQLiteDatabase db = getDb();

        Map<String, Campaign> campaigns = new HashMap<>();
        Cursor cursor = db.query(
                "campaigns",                                  // The table to query
                null,                                         // The array of columns to return (pass null to get all)
                null,                                         // The columns for the WHERE clause
                null,                                         // The values for the WHERE clause
                null,                                         // don't group the rows
                null,                                         // don't filter by row groups
                null                                          // The sort order
        );
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    Campaign campaign = mStorageUtils.getCampaign(cursor, mMessageHandler);
                    if (campaign != null) {
                        campaign.setTriggerConf(getTriggerConfForCampaign(campaign));
                        Campaign old = campaigns.put(campaign.getIdentifier(), campaign);
                        if (old != null) {
                            logger.d("Found problem with adding a campaign. A previously campaign was added. It will overwrite the campaign");
                        }
                    } else {
                        logger.d("Error found, could not fetch the campaign from Database.");
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return campaigns;
    }

    /**
     * delete the triggers of a campaign
     *
     * @param campaign
     */
    private boolean deleteCampaignTriggers(Campaign campaign) {
        // Clears every table in the trigger tree by the campaign identifier stored on each row, so
        // the order of deletes does not matter. True when any row went.
        int count = 0;
        String where = "campaign_identifier=?";
        String[] whereArgs = {String.valueOf(campaign.getIdentifier())};
        SQLiteDatabase db = getDb();
        count += db.delete("triggers_confs", where, whereArgs);
        count += db.delete("unless_event", where, whereArgs);
        count += db.delete("triggers", where, whereArgs);
        count += db.delete("event_conf", where, whereArgs);
        count += db.delete("events", where, whereArgs);
        count += db.delete("geofencing_areas", where, whereArgs);

        return count != 0;
    }

    /**
     * To reset the campaign every time
     * Reset the campaign trigger with count and unless event triggered
     * to 0
     *
     * @param campaign
     */
    private void resetCampaignTriggers(Campaign campaign) {
        String[] whereArgs = {String.valueOf(campaign.getIdentifier())};
        SQLiteDatabase db = getDb();

        // reset event conf counts
        ContentValues eventConfValues = new ContentValues();
        eventConfValues.put("count", 0);
        db.update("event_conf",
                eventConfValues,
                "campaign_identifier=?",
                whereArgs);

        // reset unless event triggered flags
        ContentValues eventValues = new ContentValues();
        eventValues.put("unless_event_triggered", 0);
        db.update("events",
                eventValues,
                "campaign_identifier=?",
                whereArgs);
    }

    /**
     * delete a list of attributes from the Database
     *
     * @param attributes list of attributes
     */
    public synchronized void deleteAttributes(List<FAAttribute> attributes) {
        for (FAAttribute attribute : attributes)
            deleteAttribute(attribute);
    }

    /**
     * delete all attributes from the database
     */
    public synchronized void clearAttributes() {
        SQLiteDatabase db = getDb();
        db.delete("user_attribute", null, null);
    }

    /**
     * delete attributes from the Database
     *
     * @param attribute attributes
     */
    private void deleteAttribute(FAAttribute attribute) {
        SQLiteDatabase db = getDb();

        String whereClause = "attribute_key = ? and  customer_id = ? and  action_type =  ?   ";
        String[] whereArgs = new String[]{attribute.getAttributeKey(), attribute.getCustomerId(), attribute.getActionType()};

        db.delete("user_attribute", whereClause, whereArgs);
    }

    /**
     * delete attributes from the database
     *
     * @param customerId
     * @param attributeKey
     */
    public synchronized void deleteAttribute(String attributeKey, String customerId) {

        SQLiteDatabase db = getDb();

        String whereClause = "attribute_key = ? and  customer_id = ?   ";
        String[] whereArgs = new String[]{attributeKey, customerId};

        db.delete("user_attribute", whereClause, whereArgs);
    }

    /**
     * delete attribute
     *
     * @param customerId
     * @param attributeKey
     * @param action
     */
    public synchronized void deleteAttribute(String attributeKey, String customerId, final Action action) {

        SQLiteDatabase db = getDb();

        String whereClause = "attribute_key = ? and  customer_id = ? and  action_type =  ?   ";
        String[] whereArgs = new String[]{attributeKey, customerId, action.getAction()};

        db.delete("user_attribute", whereClause, whereArgs);
    }

    /**
     * delete an array attribute attributes from the database
     *
     * @param customerId
     * @param attributeKey
     * @param action
     * @param attributeValue
     */
    public synchronized void deleteAttribute(String attributeKey,
                                             String customerId,
                                             final Action action,
                                             final String attributeValue) {

        SQLiteDatabase db = getDb();

        String whereClause = "attribute_key = ? and  customer_id = ? and  attribute_value = ? and  action_type =  ?   ";
        String[] whereArgs = new String[]{attributeKey, customerId, attributeValue, action.getAction()};

        db.delete("user_attribute", whereClause, whereArgs);
    }

    /**
     * get the in-app template campaign
     *
     * @return list of InAppTemplateCampaign
     */
    public synchronized List<InAppTemplateCampaign> loadInAppTemplateCampaigns() {
        SQLiteDatabase db = getDb();

        List<InAppTemplateCampaign> templateCampaigns = new ArrayList<>();
        String currentDate = Long.toString(new Date().getTime());
        String selection = "type  =  ? AND end_date >= ? AND viewed = 0";

        String[] selectionArgs = {"faiatemplate", currentDate};
        String sortOrder = "_id DESC";
        Cursor cursor = db.query(
                "campaigns",            // The table to query
                Contracts.CampaignEntry.ALL_COLUMNS,         // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                sortOrder               // The sort order
        );
        if (null != cursor) {
            try {
                List<Campaign> campaigns = getCampaignListFromCursor(cursor);
                templateCampaigns = InAppTemplateCampaign.filter(campaigns);
            } finally {
                cursor.close();
            }
        }
        return templateCampaigns;
    }

    /**
     * Sets the same state on each id, one update per id. Ids with no row are skipped silently.
     */
    public synchronized void markAsRead(final int state, final String... ids) {
        SQLiteDatabase db = getDb();

        ContentValues values = new ContentValues();
        values.put("state", state);

        for (final String id : ids) {
            String whereClause = "id = ? ";
            String[] whereArgs = new String[]{String.valueOf(id)};
            db.update("fa_push_message", values, whereClause, whereArgs);
        }
    }

    /**
     * One delete per id. Ids with no row are ignored.
     */
    public synchronized void deleteFollowMessage(final String... ids) {
        SQLiteDatabase db = getDb();

        for (final String id : ids) {
            String whereClause = "id = ? ";
            String[] whereArgs = new String[]{String.valueOf(id)};
            db.delete("fa_push_message", whereClause, whereArgs);
        }
    }

}
