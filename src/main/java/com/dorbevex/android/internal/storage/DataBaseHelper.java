/*
 * Builds and evolves the agent's local SQLite database, stored under the name "faagent", through a
 * single numbered migration path. onCreate, onUpgrade and onDowngrade all hand off to migrate,
 * which runs each step N for which oldVersion < N <= newVersion, in ascending order. Steps 11 to
 * 13 create tables, step 14 adds device columns to sessions and reshapes log rows, step 15 rekeys
 * stored push messages by campaign id, and step 16 marks silent pushes. The order matters because
 * later steps read tables and columns that earlier steps create.
 */
package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.utils.DateUtils;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class used to manage database.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final Ln logger = new Ln(DataBaseHelper.class);
    /**
     * File name handed to SQLiteOpenHelper; the same name is used at every schema version.
     */
    private static final String DATABASE_NAME = "faagent";

    private static final String CREATE_TABLE = "CREATE TABLE ";

    private static final String IF_NOT_EXISTS = "IF NOT EXISTS ";

    private static final String TEXT_TYPE = " TEXT";

    private static final String INTEGER_TYPE = " INTEGER";

    private static final String COMMA_SEP = " , ";

    private static final String PRIMARY_KEY = " PRIMARY KEY";

    private static final String UNIQUE = " UNIQUE ON CONFLICT FAIL";

    private static final String NOT_NULL = " NOT NULL";

    private static final String REAL_TYPE = " REAL";

    /**
     * Kept only so the version-14 step can read package info, locale and mobile codes for the
     * sessions table.
     */
    private final Context context;
    /**
     * Target version; onCreate migrates from 0 up to this value rather than to the version the
     * platform passes in.
     */
    private final int databaseVersion;

    // <editor-fold desc="Constructor's methods">

    /**
     * Creates a new instance of {@link DataBaseHelper}
     *
     * @param context the context in which the operation is performed
     */
    protected DataBaseHelper(Context context) {
        // 16 is the highest step migrate knows, so a new install with this constructor runs every
        // step from 11 to 16.
        this(context, 16);
    }

    /**
     * A lower target stops the chain early; for example, 13 creates the base tables, data_wallet
     * and gdpr, and skips steps 14 to 16.
     */
    protected DataBaseHelper(Context context, int databaseVersion) {
        // A null cursor factory makes the platform use its default cursors.
        super(context, DATABASE_NAME, null, databaseVersion);
        this.databaseVersion = databaseVersion;
        this.context = context;
    }

    // </editor-fold>

    // <editor-fold desc="SQLiteOpenHelper Callbacks">

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Starting from 0 on an empty database makes a fresh install go through exactly the same
        // steps as an old one being upgraded.
        migrate(db, 0, this.databaseVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, old 13 and new 16 run steps 14, 15 and 16 in that order, and leave the
        // tables of steps 11 to 13 untouched.
        migrate(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade restarts from 0, so for any newVersion of 11 or more, step 11 drops every
        // table, stored rows included, and rebuilds up to newVersion. With newVersion below 11, no
        // step runs and the tables stay as they were.
        migrate(db, 0, newVersion);
    }

    /**
     * Each check fires once when its step number lies in the half-open range (oldV, newV]. The
     * checks must stay in ascending order, since step 14 alters sessions and logs from step 11,
     * and steps 15 and 16 read fa_push_message.
     */
    private void migrate(SQLiteDatabase db, int oldV, int newV) {
        if (oldV < 11 && newV >= 11) {
            migrateVersionLessThan11(db);
        }
        if (oldV < 12 && newV >= 12) {
            migrateVersionLessThan12(db);
        }
        if (oldV < 13 && newV >= 13) {
            migrateVersionLessThan13(db);
        }
        if (oldV < 14 && newV >= 14) {
            // Step 14 lives in its own class because it needs the Context for package and
            // configuration data.
            new MigrateVersion14(context).doIt(db);
        }
        if (oldV < 15 && newV >= 15) {
            migrateVersionLessThan15(db);
        }
        if (oldV < 16 && newV >= 16) {
            migrateVersionLessThan16(db);
        }
    }

    private void migrateVersionLessThan11(SQLiteDatabase db) {
        // The CREATE statements below have no IF NOT EXISTS, so any table left from an earlier
        // schema must be dropped first or the create would fail.
        dropEntireDB(db);

		// Creates the base tables of version 11; data_wallet and gdpr come later, in steps 12 and
		// 13.
		db.execSQL(CREATE_SESSIONS_TABLE);
		db.execSQL(CREATE_LOGS_TABLE);
		db.execSQL(CREATE_CAMPAIGNS_TABLE);
		db.execSQL(CREATE_TRIGGER_CONF_TABLE);
		db.execSQL(CREATE_TRIGGER_CONF_UNLESS_EVENT_TABLE);
		db.execSQL(CREATE_TRIGGER_TABLE);
		db.execSQL(CREATE_EVENT_CONF_TABLE);
		db.execSQL(CREATE_EVENT_TABLE);
		db.execSQL(CREATE_GEOFENCING_AREA_TABLE);
		db.execSQL(CREATE_ATTRIBUTE_TABLE);
		db.execSQL(CREATE_FOLLOW_PUSH_TABLE);
    }

    /**
     * DROP TABLE IF EXISTS makes each statement a no-op for an absent table. That is how it can
     * also list data_wallet and gdpr, which exist only at version 12 or 13 and above.
     */
    private void dropEntireDB(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS sessions");
        db.execSQL("DROP TABLE IF EXISTS logs");
        db.execSQL("DROP TABLE IF EXISTS campaigns");
        db.execSQL("DROP TABLE IF EXISTS triggers_confs");
        db.execSQL("DROP TABLE IF EXISTS unless_event");
        db.execSQL("DROP TABLE IF EXISTS triggers");
        db.execSQL("DROP TABLE IF EXISTS event_conf");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS geofencing_areas");
        db.execSQL("DROP TABLE IF EXISTS user_attribute");
        db.execSQL("DROP TABLE IF EXISTS fa_push_message");
        db.execSQL("DROP TABLE IF EXISTS data_wallet");
        db.execSQL("DROP TABLE IF EXISTS gdpr");
    }

    private void migrateVersionLessThan12(SQLiteDatabase db) {
        db.execSQL(CREATE_DATA_WALLET_TABLE);
    }

    private void migrateVersionLessThan13(SQLiteDatabase db) {
        // Unlike the other CREATE constants, this one carries IF NOT EXISTS, so it does not fail
        // if gdpr is already present.
        db.execSQL(CREATE_GDPR_TABLE);
    }

    /**
     * Step 16 scans every stored push message and adds is_silent_push = true to the data JSON of
     * each one whose inbox_params object contains a fa_silence key, whatever that key's value is.
     */
    private void migrateVersionLessThan16(SQLiteDatabase db) {
        final Cursor cursor = db.rawQuery("SELECT * FROM fa_push_message", null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        String data = cursor.getString(cursor.getColumnIndex("data"));
                        JSONObject messageJson = new JSONObject(data);
                        JSONObject inboxParams = messageJson.optJSONObject("inbox_params");
                        // A missing or non-object inbox_params makes optJSONObject return null, so
                        // such messages are left unchanged.
                        if (inboxParams != null && inboxParams.has("fa_silence")) {
                            messageJson.put("is_silent_push", true);

                            // The row is matched by its id column, which the version-15 step
                            // set to the campaign id.
                            String messageId = cursor.getString(cursor.getColumnIndex("id"));
                            String updatedMessageData = messageJson.toString();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("data", updatedMessageData);
                            // Only the data column is rewritten; the row keeps its id and other
                            // columns.
                            db.update("fa_push_message", contentValues, "id=?", new String[]{messageId});
                        }
                    } catch (JSONException e) {
                        // A row whose data is not valid JSON, or whose update fails, is logged and
                        // skipped, and the loop moves on to the next message.
                        logger.e("Upgrading Database error : cannot update archived message", e);
                    } catch (final SQLiteException e) {
                        logger.e("Upgrading Database error : cannot update archived message", e);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even when an exception that is not caught
                // here ends the loop.
                cursor.close();
            }
        }
    }

    /**
     * Step 15 parses each message into a FollowMessage and replaces its primary key id with the
     * message's campaign id.
     */
    private void migrateVersionLessThan15(SQLiteDatabase db) {
        final Cursor cursor = db.rawQuery("SELECT * FROM fa_push_message", null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    try {
                        String rawData = cursor.getString(cursor.getColumnIndex("data"));
                        JSONObject jsonObject = new JSONObject(rawData);
                        FollowMessage followMessage = JsonUtils.create(jsonObject);
                        String oldId = followMessage.getId();
                        String newId = followMessage.getCampaignId();
                        // With OR REPLACE, if another row already has the new id, SQLite deletes
                        // that row to satisfy the primary key. For example, two messages from one
                        // campaign end up as a single row.
                        String query = "UPDATE OR REPLACE fa_push_message SET id = ? WHERE id = ?;";
                        db.execSQL(query, new Object[]{newId, oldId});
                    } catch (JSONException e) {
                        // Only JSON parse failures are caught here; such a row keeps its old id
                        // and the scan goes on.
                        logger.e("Upgrading Database error : cannot read archived message raw data", e);
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    @Override
    public synchronized void close() {
        super.close();
    }


    /**
     * This class is in charge of migrating to version 14
     * <ol>
     * <li>add the device and app information columns to sessions table</li>
     * <li>transform the details field of logs with the JSON structured content</li>
     * <li>add byte_size column to logs table</li>
     * </ol>
     */
    static class MigrateVersion14 {

        /**
         * Keys read from the version-13 log_details JSON, which stored a TYPE tag next to the
         * DETAILS payload.
         */
        static final String KEY_TYPE = "TYPE";
        static final String KEY_DETAILS = "DETAILS";
        private final Context context;

        MigrateVersion14(Context context) {
            this.context = context;
        }

        /**
         * Rewrites log_details of each logs row into the version-14 shape, matching rows by _id.
         */
        private void migrateLogDetailsColumnInLogTable(SQLiteDatabase db) {
            Cursor cursor = db.query("logs", new String[]{"_id", "log_details"}, null, null, null, null, null, null);
            if (cursor != null)
                try {
                    while (cursor.moveToNext()) {
                        int idIndex = cursor.getColumnIndex("_id");
                        int _id = cursor.getInt(idIndex);
                        int indexLogs = cursor.getColumnIndex("log_details");

                        String oldDetails = cursor.getString(indexLogs);
                        JSONObject oldDetailsJSON = null;
                        try {
                            // Details that cannot be parsed leave oldDetailsJSON null, so the
                            // transform returns an empty object and the row is stored as "{}".
                            oldDetailsJSON = new JSONObject(oldDetails);
                        } catch (Exception e) {
                            logger.d(e.toString());
                        }

                        JSONObject newDetailsKeyValue = transformLogDetailsContent(oldDetailsJSON);

                        ContentValues contentValues = new ContentValues(1);
                        contentValues.put("log_details", newDetailsKeyValue.toString());
                        db.update("logs", contentValues, "_id=?", new String[]{String.valueOf(_id)});
                    }
                } finally {
                    cursor.close();
                }
        }

        /**
         * Transforms the details into a JSONObject with all the field of the TYPE
         *
         * @param details a prepared JSONObject to be transformed
         * @return JSONObject of a transformed details with all the field of TYPE
         */
        JSONObject transformLogDetailsContent(JSONObject details) {

            // An empty object is the result for null input, a missing or unknown TYPE, or a null
            // DETAILS. For example, {"TYPE":"STRING","DETAILS":"abc"} becomes {"":"abc"} and
            // {"TYPE":"JSON","DETAILS":{"a":1}} becomes {"a":1}.
            JSONObject detailsKeyValue = new JSONObject();
            if (details != null) {
                String type = details.optString(KEY_TYPE);
                // optString yields the empty string when TYPE is absent, which is how a missing
                // tag is detected.
                if (!"".equals(type)) {
                    Object actualDetails = details.opt(KEY_DETAILS);

                    // Trimming lets a tag with surrounding spaces, such as " STRING ", still
                    // match.
                    if ("STRING".equals(type.trim())) {
                        if (actualDetails != null) {
                            try {
                                detailsKeyValue = new JSONObject().put("", actualDetails);
                            } catch (JSONException e) {
                                logger.d(e.getLocalizedMessage());
                            }
                        }
                    } else if ("JSON".equals(type.trim())) {
                        if (actualDetails != null) {
                            // For the JSON tag, the nested DETAILS object itself becomes the new
                            // details, with no wrapper key.
                            detailsKeyValue = (JSONObject) actualDetails;
                        }
                    }
                }
            }
            return detailsKeyValue;
        }

        private void updateSessionTable(SQLiteDatabase db) {
            PackageInfo pInfo = null;
            try {
                // If the package cannot be found, pInfo stays null and the version name and code
                // columns below are written as null.
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                logger.d("cannot load version name " + e.toString());
            }

            // The columns must exist before the UPDATE below can set them, so the ALTER statements
            // come first.
            db.execSQL("ALTER TABLE sessions ADD COLUMN appVersion TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN sessionTimeOut INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN buildNumber INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN osVersion TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN languageCode TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN countryCode TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN timeZoneOffset INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN timeZoneName TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN sdkVersion TEXT;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN mobileCountryCode INTEGER;");
            db.execSQL("ALTER TABLE sessions ADD COLUMN mobileNetworkCode INTEGER;");
            // There is no WHERE clause, so every session row already stored gets the same current
            // device and app values.
            String sql = "UPDATE sessions SET appVersion =?, sessionTimeOut=?, buildNumber=?, osVersion=?, languageCode=?, countryCode=?, timeZoneOffset=?, timeZoneName=?, sdkVersion=?, mobileCountryCode=?, mobileNetworkCode=?";
            // Arguments follow the placeholder order: sessionTimeOut is fixed at 120 and
            // countryCode is null. The time zone offset goes from milliseconds to seconds, so
            // UTC+2 gives 7200000 / 1000 = 7200. The locale comes from the single-locale field
            // before API 24 (N), and from the first entry of the locale list after that.
            db.execSQL(sql, new Object[]{
                    pInfo != null ? pInfo.versionName : null,
                    120,
                    pInfo != null ? pInfo.versionCode : null,
                    Build.VERSION.RELEASE,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.N ?
                            context.getResources().getConfiguration().locale.toString() : context.getResources().getConfiguration().getLocales().get(0).toString(),
                    null,
                    TimeZone.getDefault().getOffset(new Date().getTime()) / 1000,
                    TimeZone.getDefault().getID(),
                    Configuration.getSdkVersion(),
                    context.getResources().getConfiguration().mcc,
                    context.getResources().getConfiguration().mnc
            });
        }

        /**
         * Migration steps are :
         * <ol>
         * <li>add the device and app information columns to sessions table</li>
         * <li>transform the details field of logs with the JSON structured content</li>
         * <li>add byte_size column to logs table</li>
         * </ol>
         *
         * @param db the database being migrated
         */
        public void doIt(SQLiteDatabase db) {
            // Sessions are handled first and are independent of logs. The log details must be
            // rewritten before byte_size is computed, because that size is measured from the new
            // log_details content.
            updateSessionTable(db);
            migrateLogDetailsColumnInLogTable(db);

            // The column is added empty and then filled row by row for existing logs.
            db.execSQL("ALTER TABLE logs ADD COLUMN byte_size INTEGER;");
            updateEveryRowOfByteSizeColumnInLogsTable(db);
        }

        /**
         * Estimates each log's size as the sum of character lengths of its fields and writes it to
         * byte_size.
         */
        private void updateEveryRowOfByteSizeColumnInLogsTable(SQLiteDatabase db) {
            final Cursor cursor = db.rawQuery("SELECT * FROM logs", null);

            if (cursor != null)
                try {
                    while (cursor.moveToNext()) {
                        int indexId = cursor.getInt(cursor.getColumnIndex("_id"));
                        // Counts the decimal digits of log_type; for example, log_type 12 adds 2.
                        long byte_size = String.valueOf(cursor.getLong(cursor.getColumnIndex("log_type"))).length();

                        // date
                        long indexDate = cursor.getLong(cursor.getColumnIndex("log_date"));
                        // Adds the length of the formatted date, or 0 when formatting yields null.
                        String formattedDate = DateUtils.convertDateTimeToString(new Date(indexDate));
                        byte_size += (formattedDate != null) ? formattedDate.length() : 0;

                        // log_name is NOT NULL in the logs schema, which is what lets length() be
                        // called without a null check.
                        byte_size += cursor.getString(cursor.getColumnIndex("log_name")).length();
                        String details = cursor.getString(cursor.getColumnIndex("log_details"));
                        try {
                            JSONObject detailsJson = new JSONObject(details);
                            byte_size += countCharactersLengthJSONObject(detailsJson);
                        } catch (JSONException e) {
                            // details that are not valid JSON add nothing to the size
                            logger.d(e.getLocalizedMessage());
                        }

                        String log_user_id = cursor.getString(cursor.getColumnIndex("log_user_id"));
                        if (log_user_id != null) {
                            byte_size += log_user_id.length();
                        }

                        // Both values are numbers read from the row, so they are joined straight
                        // into the statement text.
                        db.execSQL("UPDATE logs SET byte_size = " + byte_size + " WHERE _id = " + indexId + ";");
                    }
                } finally {
                    cursor.close();
                }
        }

        /**
         * Walks JSON recursively. Object keys add their length, objects and arrays add their
         * contents, and any other value adds the byte length of its string form. For example,
         * {"ab":[1,"xy"]} gives 2 + 1 + 2 = 5.
         */
        private long countCharactersLengthJSONObject(Object json) {

            // Sums in an int and widens to long only on return.
            int count = 0;
            // JSONObject.NULL is not a Java null, so it reaches the final branch and counts as the
            // 4 bytes of "null".
            if (json != null) {
                if (json instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) json;
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        try {
                            count += key.length() + countCharactersLengthJSONObject(jsonObject.get(key));
                        } catch (JSONException e) {
                            count += 0;
                        }
                    }
                } else if (json instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) json;
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        try {
                            count += countCharactersLengthJSONObject(jsonArray.get(i));
                        } catch (JSONException e) {
                            count += 0;
                        }
                    }
                } else {
                    // getBytes uses the platform default charset, so a non-ASCII character can
                    // count as more than one.
                    count += String.valueOf(json).getBytes().length;
                }
            }
            return count;
        }

    }

    // </editor-fold>

    // <editor-fold desc="SQL query">

    private static final String CREATE_SESSIONS_TABLE = "CREATE TABLE sessions(_id INTEGER PRIMARY KEY , session_local_id INTEGER , session_id TEXT , start_date INTEGER NOT NULL , id_date INTEGER , closed INTEGER);";
    /**
     * log_details holds the JSON details that step 14 reshapes; step 14 also adds byte_size to
     * this table.
     */
    private static final String CREATE_LOGS_TABLE = "CREATE TABLE logs(_id INTEGER PRIMARY KEY , session_local_id INTEGER NOT NULL , log_type INTEGER NOT NULL , log_details TEXT , log_name TEXT NOT NULL , log_user_id TEXT , log_date INTEGER NOT NULL , log_sent INTEGER NOT NULL);";
    private static final String CREATE_CAMPAIGNS_TABLE = "CREATE TABLE campaigns(_id INTEGER PRIMARY KEY , identifier TEXT UNIQUE ON CONFLICT FAIL , has_trigger INTEGER , name TEXT , start_date INTEGER , end_date INTEGER , type TEXT , content TEXT , viewed INTEGER NOT NULL , triggered INTEGER NOT NULL , canceled INTEGER NOT NULL , in_app_delay INTEGER NOT NULL);";
    private static final String CREATE_TRIGGER_CONF_TABLE = "CREATE TABLE triggers_confs(_id INTEGER PRIMARY KEY , campaign_identifier TEXT UNIQUE ON CONFLICT FAIL , every_time INTEGER , boolean_logic TEXT);";
    private static final String CREATE_TRIGGER_CONF_UNLESS_EVENT_TABLE = "CREATE TABLE unless_event(_id INTEGER PRIMARY KEY , trigger_conf_identifier INTEGER UNIQUE ON CONFLICT FAIL , campaign_identifier TEXT , boolean_logic TEXT);";
    private static final String CREATE_TRIGGER_TABLE = "CREATE TABLE triggers(_id INTEGER PRIMARY KEY , trigger_conf_identifier TEXT , campaign_identifier TEXT , boolean_logic TEXT , app_launch_count INTEGER);";
    private static final String CREATE_EVENT_CONF_TABLE = "CREATE TABLE event_conf(_id INTEGER PRIMARY KEY , trigger_identifier TEXT , campaign_identifier TEXT , identifier TEXT , threshold INTEGER , count INTEGER , operator TEXT);";
    private static final String CREATE_EVENT_TABLE = "CREATE TABLE events(_id INTEGER PRIMARY KEY , event_conf_identifier TEXT , campaign_identifier TEXT , name TEXT , is_unless_event INTEGER , type INTEGER , detail_string TEXT , detail_hash TEXT , unless_event_triggered INTEGER);";
    private static final String CREATE_GEOFENCING_AREA_TABLE = "CREATE TABLE geofencing_areas(_id INTEGER PRIMARY KEY , trigger_conf_identifier TEXT , campaign_identifier TEXT , area_id TEXT , latitude REAL , longitude REAL , radius INTEGER);";
    /**
     * The composite primary key lets one customer keep several rows per attribute key when the
     * value or action type differs.
     */
    private static final String CREATE_ATTRIBUTE_TABLE = "CREATE TABLE user_attribute(customer_id TEXT , customer_id_type TEXT , attribute_key TEXT , attribute_value TEXT , attribute_type TEXT , attribute_added_time INTEGER , action_type TEXT ,  PRIMARY KEY ( customer_id , attribute_key , attribute_value , action_type) );";
    /**
     * id is the sole primary key; step 15 rewrites it to the campaign id, and steps 15 and 16 look
     * rows up by it.
     */
    private static final String CREATE_FOLLOW_PUSH_TABLE = "CREATE TABLE fa_push_message(id TEXT , type TEXT , data TEXT , state INTEGER , added_time TEXT ,  PRIMARY KEY ( id) );";
    /**
     * The CHECK constraint rejects any isRead value other than 0 or 1.
     */
    private static final String CREATE_DATA_WALLET_TABLE = "CREATE TABLE data_wallet(version TEXT PRIMARY KEY NOT NULL , policy TEXT NOT NULL , isRead INTEGER NOT NULL CHECK (isRead IN (0,1)));";

    /**
     * Only this definition uses IF NOT EXISTS, so running step 13 against a database that already
     * has gdpr does not fail.
     */
    private static final String CREATE_GDPR_TABLE = "CREATE TABLE IF NOT EXISTS gdpr ( token TEXT PRIMARY KEY NOT NULL , type TEXT NOT NULL , date TEXT NOT NULL , identifier TEXT);";

    // </editor-fold>

}
