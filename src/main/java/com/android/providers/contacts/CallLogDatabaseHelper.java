package com.android.providers.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.providers.contacts.util.LogsColumn;
import com.galdavik.util.CallApiSupport;

/**
 * The call log's tables: calls, logs_group, sec_duration, call_recording and transcript_table. They live in
 * contacts2.db beside the contacts, so the calls that LogsProvider writes through
 * ContactsDatabaseHelper are the ones every reader of this helper sees. The tables are made on
 * the first open of each database.
 */
public class CallLogDatabaseHelper {
    private static CallLogDatabaseHelper sInstance;

    private final Context mContext;
    /** The database the tables were last made sure of. */
    private SQLiteDatabase mCheckedDb;

    public static synchronized CallLogDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CallLogDatabaseHelper(context);
        }
        return sInstance;
    }

    private CallLogDatabaseHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public SQLiteDatabase getWritableDatabase() {
        return ensureTables(ContactsDatabaseHelper.getInstance(mContext).getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase() {
        return ensureTables(ContactsDatabaseHelper.getInstance(mContext).getWritableDatabase());
    }

    private synchronized SQLiteDatabase ensureTables(SQLiteDatabase db) {
        if (db != mCheckedDb) {
            createTables(db);
            mCheckedDb = db;
        }
        return db;
    }

    /** Also run when the contacts schema is made, for the statements compiled against calls. */
    static void createTables(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL(buildCallsTableBeforeVersion200("calls").replace("CREATE TABLE ",
                    "CREATE TABLE IF NOT EXISTS "));
            db.execSQL("CREATE INDEX IF NOT EXISTS calls_date_index ON calls (date)");
            db.execSQL("CREATE INDEX IF NOT EXISTS calls_number_index ON calls (number)");
            db.execSQL(buildCallsTableBeforeVersion200("logs_group").replace("CREATE TABLE ",
                    "CREATE TABLE IF NOT EXISTS "));
            db.execSQL("CREATE TABLE IF NOT EXISTS sec_duration ("
                    + "sec_simnum INTEGER NOT NULL DEFAULT 0,"
                    + "sec_typegroup TEXT NOT NULL,"
                    + "sec_last INTEGER NOT NULL DEFAULT 0,"
                    + "sec_dial INTEGER NOT NULL DEFAULT 0,"
                    + "sec_receive INTEGER NOT NULL DEFAULT 0,"
                    + "sec_all INTEGER NOT NULL DEFAULT 0,"
                    + "UNIQUE (sec_simnum, sec_typegroup)"
                    + ");");
            // One row per SIM and duration group, in the group order LogsProvider reads them by.
            for (int sim = 0; sim < 2; sim++) {
                for (String group : LogsColumn.Logs.DurationHelper.getTypeGroupStrings()) {
                    ContentValues values = new ContentValues();
                    values.put("sec_simnum", sim);
                    values.put("sec_typegroup", group);
                    db.insertWithOnConflict("sec_duration", null, values,
                            SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            db.execSQL("CREATE TABLE IF NOT EXISTS call_recording ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "sec_record TEXT,"
                    + "call_log_mapping INTEGER,"
                    + "data1 TEXT,"
                    + "data2 TEXT,"
                    + "data3 TEXT,"
                    + "data4 TEXT,"
                    + "number TEXT,"
                    + "path TEXT"
                    + ");");
            CallApiSupport.createDatabase(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The statement that makes a table of the calls columns under the given name. */
    public static String buildCallsTableBeforeVersion200(String tableName) {
        return "CREATE TABLE " + tableName + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "number TEXT,"
                + "address TEXT,"
                + "presentation INTEGER NOT NULL DEFAULT 1,"
                + "date INTEGER,"
                + "duration INTEGER,"
                + "data_usage INTEGER,"
                + "type INTEGER,"
                + "features INTEGER NOT NULL DEFAULT 0,"
                + "subscription_component_name TEXT,"
                + "subscription_id TEXT,"
                + "phone_account_address TEXT,"
                + "new INTEGER,"
                + "name TEXT,"
                + "numbertype INTEGER,"
                + "numberlabel TEXT,"
                + "countryiso TEXT,"
                + "voicemail_uri TEXT,"
                + "is_read INTEGER,"
                + "geocoded_location TEXT,"
                + "lookup_uri TEXT,"
                + "matched_number TEXT,"
                + "normalized_number TEXT,"
                + "photo_id INTEGER NOT NULL DEFAULT 0,"
                + "formatted_number TEXT,"
                + "transcription TEXT,"
                + "last_modified INTEGER DEFAULT 0,"
                + "post_dial_digits TEXT NOT NULL DEFAULT '',"
                + "via_number TEXT NOT NULL DEFAULT '',"
                + "add_for_all_users INTEGER NOT NULL DEFAULT 1,"
                + "deleted INTEGER NOT NULL DEFAULT 0,"
                + "sim_id INTEGER,"
                + "messageid INTEGER,"
                + "logtype INTEGER,"
                + "frequent INTEGER,"
                + "contactid INTEGER,"
                + "raw_contact_id INTEGER,"
                + "callType INTEGER,"
                + "m_subject TEXT,"
                + "m_content TEXT,"
                + "sp_type TEXT,"
                + "e164_number TEXT,"
                + "account_name TEXT,"
                + "account_id INTEGER,"
                + "cnap_name TEXT,"
                + "cdnip_number TEXT,"
                + "service_type INTEGER,"
                + "country_code TEXT,"
                + "cityid INTEGER,"
                + "fname TEXT,"
                + "lname TEXT,"
                + "bname TEXT,"
                + "pinyin_name TEXT,"
                + "remind_me_later_set INTEGER,"
                + "dormant_set INTEGER,"
                + "vvm_id INTEGER,"
                + "sec_custom1 TEXT,"
                + "sec_custom2 TEXT,"
                + "sec_custom3 TEXT,"
                + "photoring_uri TEXT,"
                + "spam_report INTEGER,"
                + "sec_record TEXT,"
                + "call_out_duration INTEGER,"
                + "reject_flag INTEGER NOT NULL DEFAULT 0,"
                + "simnum INTEGER,"
                + "sec_groupid INTEGER,"
                + "callplus TEXT,"
                + "sec_smartcall TEXT,"
                + "sec_line_status TEXT"
                + ");";
    }
}
