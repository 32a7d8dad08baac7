/*
 * Collects contact-provider usage statistics and sends them as key/value events to the statistics
 * SDK. Most report methods build a String map, usually starting from getAppName, which resolves a
 * caller by pid or by package. They then add counts or Gson JSON of the beans and pass the map to
 * addCommonUserAction under the USER_TEC_DCS_TAG log tag. Asynchronous reports share one
 * single-thread executor, so they run one at a time in submission order, off the caller's thread.
 * Before serialization, the garble overloads rewrite each data value through
 * ContactLogUtil.logGarbleMiddle, and in CN builds delete and insert reports also write a row to
 * an operation log table.
 */
package com.galdavik.statistics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.providers.FeatureOption;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.oplus.statistics.OplusTrack;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StatisticsUtils {
    public static final String TAG = "StatisticsUtils";
    /**
     * Public and not final, so other code can switch it at runtime; when true, the report methods
     * log every key and value they send.
     */
    public static boolean DEBUG = false;
    /**
     * Has no capacity limit, so tasks are never refused for lack of queue space; a burst of
     * reports simply waits here.
     */
    private static final LinkedBlockingQueue<Runnable> BLOCKING_QUEUE =
            new LinkedBlockingQueue<Runnable>();
    /**
     * Core and maximum size are both 1, so queued reports run strictly one after another in FIFO
     * order on a single worker. Lambdas submitted here capture the caller's Context and arguments
     * and read them later on that worker.
     */
    private static final ThreadPoolExecutor THREAD_POOL_EXECUTOR =
            new ThreadPoolExecutor(1, 1, 180, TimeUnit.SECONDS, BLOCKING_QUEUE);

    /**
     * StructuredName column names, in prefix, family, middle, given, suffix order.
     */
    public static final String[] STRUCTURED_FIELDS = {
            StructuredName.PREFIX,
            StructuredName.FAMILY_NAME,
            StructuredName.MIDDLE_NAME,
            StructuredName.GIVEN_NAME,
            StructuredName.SUFFIX
    };

    /**
     * Event ids that the methods below pass as eventId, each paired with USER_TEC_DCS_TAG as the
     * log tag.
     */
    public static final int USER_UNDODELETE_APP = 200030247;
    public static final int USER_TEC_DCS_TAG = 2000302;
    public static final int USER_WHATSAPP_USER = 200030246;
    public static final int USER_ACTION_UNKNOWN_CHAR = 200030245;
    public static final String PROCESS_NAME = "ProcessName";
    public static final String PACKAGE_NAME = "PackageName";
    public static final int USER_ACTION_UNKNOWN_CONTACT = 200031195;
    public static final int USER_ACTION_AGGREGATE_CONTACT = 200030195;
    public static final int USER_ACTION_INSERT_LONG_VALUE_CONTACT = 200030197;
    public static final int USER_ACTION_KILLSELF_WHEN_EXCEPTION = 200030309;
    public static final int USER_ACTION_OTHER_APPS_INSERT_CONTACT = 200030260;
    public static final int USER_ACTION_MAX_AGGREGATION_CONTACT = 200030261;
    public static final int USER_ACTION_CREATE_CONTACT_PROVIDER = 200030290;
    public static final int USER_ACTION_OPERATOR_CONTACT = 200031205;
    public static final int USER_ACTION_DB_CORRUPTION = 200031206;
    public static final int USER_ACTION_DELETE_CALL_LOG = 200031207;
    public static final int USER_ACTION_NEW_CALL_LOG_COUNT = 200031208;
    public static final int USER_ACTION_DB_SAVE = 200031209;
    public static final int USER_ACTION_DB_RECOVERY = 200031210;
    private static final int USER_ACTION_DELETE_CONTACT = 200030278;
    private static final int USER_ACTION_DELETE_ALL_CONTACT = 200030279;
    public static final int USER_ACTION_UPLOAD_DAILY_INFO = 200031201;
    public static final int USER_ACTION_ILLEGAL_SOURCEID_UPDATE = 200031203;

    public static final String UNKNOWN_CHAR = "unknown_char";

    /**
     * Prefixes that getAccountMaps joins with a running index, for example account_type_0 and
     * account_size_0.
     */
    public static final String ACCOUNT_TYPE = "account_type_";
    public static final String ACCOUNT_SIZE = "account_size_";

    public static final String ACCOUNT_NAME = "account_name_";

    /**
     * Key names for database corruption, save and recovery details.
     */
    public static final String CORRUPTION_RECOVER_DB_CONFIG = "recover_db_config";
    public static final String CORRUPTION_RECOVER_TRACE = "recover_trace";
    public static final String CORRUPTION_RECOVER_FAIL = "recover_fail_reason";
    public static final String CORRUPTION_DB_INTEGRITY = "db_integrity";
    public static final String CORRUPTION_DB_STATUS = "db_status";
    public static final String CORRUPTION_PROCESS_ID = "process_id";
    public static final String CORRUPTION_THREAD_ID = "thread_id";
    public static final String CORRUPTION_RECOVER_TIME = "recover_db_time";
    public static final String CORRUPTION_CONTACTS_COUNT = "contacts_count";
    public static final String CORRUPTION_SAVE_FILE = "saved_file";
    public static final String CORRUPTION_SAVE_TIME = "saved_db_time";
    public static final String CORRUPTION_SAVE_VERSION = "saved_version";
    public static final String CORRUPTION_RENAME_FAIL_CODE = "recover_rename_fail_code";

    /**
     * Query parameter names that tryGetOperatorReason reads from a provider Uri.
     */
    public static final String DELETE_REASON = "delete_reason";
    public static final String OPERATION_REASON = "operator_reason";

    /**
     * Map keys under which the JSON of the insert, update and delete beans is stored before it is
     * reported.
     */
    public static final String DELETE_CONTACT_BEAN = "delete_contact_bean";
    public static final String DELETE_DATA_BEAN = "delete_data_bean";
    public static final String INSERT_DATA_BEAN = "insert_data_bean";
    public static final String UPDATE_DATA_BEAN = "update_data_bean";
    public static final String DELETE_CONTACTS_COUNT = "delete_contacts_count";
    public static final String DELETE_DATA_COUNT = "delete_data_count";
    public static final String DELETE_HARD_RAW_COUNT = "delete_hard_raw_count";
    public static final String DELETE_MARK_RAW_COUNT = "delete_mark_raw_count";
    public static final String INSERT_DATA_COUNT = "insert_data_count";
    public static final String UPDATE_DATA_COUNT = "update_data_count";

    public static final String KEY_URI = "uri";
    public static final String KEY_SELECTION = "selection";
    public static final String KEY_SELECTION_ARGS = "selection_args";
    public static final String KEY_INTERVAL = "interval";
    public static final String KEY_COUNT = "count";
    public static final String KEY_BEFORE_COUNT = "before_count";
    public static final String KEY_AFTER_COUNT = "after_count";
    public static final String KEY_DELETE_COUNT = "delete_count";
    public static final String KEY_BEFORE_ALL_COUNT = "before_all_count";
    public static final String KEY_AFTER_ALL_COUNT = "after_all_count";
    public static final String KEY_BEFORE_INTERVAL = "before_interval";
    public static final String KEY_AFTER_INTERVAL = "after_interval";
    public static final String KEY_NEW_INTERVAL = "new_interval";
    public static final String KEY_ALL_COUNT = "all_count";
    public static final String KEY_NEW_COUNT = "new_count";
    public static final String KEY_NEW_ALL_COUNT = "new_all_count";
    public static final String KEY_UPDATE_DELETED_COUNT = "update_deleted_count";
    public static final String KEY_CREATE_TIME = "create_time";
    public static final String KEY_CREATE_FILE = "create_file";

    public static final String KEY_CALLER_APP_NAME = "caller_app_name";
    public static final String KEY_CALLER_PACKAGE_NAME = "caller_package_name";

    /**
     * This event is reported under its own group id, not under USER_TEC_DCS_TAG.
     */
    public static final int OS12_DATA_COMPATIBLE_EVENT_GROUP_ID = 2000329;
    public static final int OS12_DATA_COMPATIBLE_EVENT_ID = 200032901;
    public static final String OS12_DATA_COMPATIBLE_RESULT = "result";
    public static final String OS12_DATA_COMPATIBLE_REASON = "reason";

    /**
     * Initializes the statistics SDK with the given context; every report below goes through the
     * same SDK via addCommonUserAction.
     */
    public static void statisticsInit(Context context) {
        OplusTrack.init(context);
    }

    /**
     * Runs on the shared worker and sends the caller's string unchanged under the unknown_char
     * key.
     */
    public static void addUserActionUnknownCharAsync(
            String integerslist, Context context) {
        THREAD_POOL_EXECUTOR.execute(() -> {
            Map<String, String> maplist = new HashMap<>();
            maplist.put(UNKNOWN_CHAR , integerslist);
            addCommonUserAction(context, USER_TEC_DCS_TAG
                    , USER_ACTION_UNKNOWN_CHAR , maplist, false);
        });

    }

    /**
     * 该方法用于单次Action埋点
     *
     * @param logTag        用户行为Log日志Tag
     * @param eventId       用户行为事件Id
     * @param kv            map变量
     */
    public static void addCommonUserAction(Context context, int logTag, int eventId, Map<String, String> kv, boolean nativelog) {
        // Logging is skipped when kv is null, but the event is still sent. The nativelog flag is
        // not read here.
        if (DEBUG && kv != null) {
            Log.d(TAG, "addCommonUserAction logTag : " + logTag + ", eventId : " + eventId );
            for (String key : kv.keySet()) {
                Log.d(TAG, "key = " + key + ", value = " + kv.get(key));
            }
            Log.d(TAG, "addCommonUserAction end" );
        }

        // Both integer ids are turned into decimal strings for the SDK call, for example 2000302
        // becomes "2000302".
        OplusTrack.onCommon(context,
                String.valueOf(logTag), String.valueOf(eventId), kv);
    }

    /**
     * The pid lookup runs inside the task, so the process must still be alive when the single
     * worker reaches it; otherwise both names are reported empty.
     */
    public static void addAggregateContactsDCS(Context context, int pid) {
        THREAD_POOL_EXECUTOR.execute(() -> addCommonUserAction(context, USER_TEC_DCS_TAG,
                USER_ACTION_AGGREGATE_CONTACT, StatisticsUtils.getAppName(context, pid), false));
    }

    /**
     * Same as addAggregateContactsDCS but with the unknown-contact event id.
     */
    public static void addUnknownContactsDCS(Context context, int pid) {
        THREAD_POOL_EXECUTOR.execute(() -> addCommonUserAction(context, USER_TEC_DCS_TAG,
                USER_ACTION_UNKNOWN_CONTACT, StatisticsUtils.getAppName(context, pid), false));
    }

    /**
     * 传pid返回，processName packageName
     * @param context
     * @param pid
     * @return
     */
    public static HashMap<String,String> getAppName(Context context,int pid) {
        // An empty map is returned when context is null or the process list cannot be read. Once
        // the list is read, both keys are always present, and a pid with no match leaves both
        // values as "".
        HashMap<String, String> map = new HashMap<>();
        if (context == null){
            return map;
        }
        String processName = "";
        String packageName = "";

        ActivityManager am =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = null;
        // A failure to read the running processes is logged and treated like a null list.
        try {
            runningAppProcesses = am.getRunningAppProcesses();
        } catch (Exception e) {
            Log.d(TAG, "e = " + e);
        }

        if (runningAppProcesses == null) return map;

        // Stops at the first process whose pid matches. Only the first entry of pkgList is taken,
        // so a process that hosts several packages reports only one of them.
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            try {
                if (processInfo.pid == pid) {
                    processName = processInfo.processName;

                    if (processInfo.pkgList != null && processInfo.pkgList.length > 0) {
                        packageName = processInfo.pkgList[0];
                    }
                    break;
                }
            } catch (Exception e) {
                Log.d(TAG, "e = " + e);
            }

        }

        map.put(PROCESS_NAME, processName);
        map.put(PACKAGE_NAME, packageName);

        if (DEBUG) {
            Log.d(TAG, "processName = " + processName + " ,packageName = " + packageName);
        }

        return map;
    }

    /**
     * The PROCESS_NAME entry holds the application's label, not a process name. For example, a
     * package whose label loads as "Phone" gives ProcessName=Phone and PackageName set to the
     * package string. The map stays empty when context is null or packageName is null or empty.
     */
    public static HashMap<String, String> getAppName(Context context, String packageName) {
        HashMap<String, String> map = new HashMap<>();
        if (context == null || TextUtils.isEmpty(packageName)) {
            return map;
        }
        String processName = "";
        // A package that cannot be resolved, or any other failure, is logged, and the label stays
        // "" while the package name is still reported.
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getPackageInfo(packageName, 0).applicationInfo;
            CharSequence charSequence = info.loadLabel(pm);
            if (!TextUtils.isEmpty(charSequence)) {
                processName = charSequence.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "getAppName error" + e);
        }
        map.put(PROCESS_NAME, processName);
        map.put(PACKAGE_NAME, packageName);

        if (DEBUG) {
            Log.d(TAG, "processName = " + processName + " ,packageName = " + packageName);
        }

        return map;
    }

    /**
     * The package lookup runs later on the shared worker, not on the caller's thread.
     */
    public static void addUndoDeleteApps(Context context, String packageName) {
        THREAD_POOL_EXECUTOR.execute(() -> addCommonUserAction(context, USER_TEC_DCS_TAG, USER_UNDODELETE_APP,
                StatisticsUtils.getAppName(context, packageName), false));
    }

    /**
     * Resolves the caller by pid on the worker, like addAggregateContactsDCS.
     */
    public static void addInsertLongValueApps(Context context, int pid) {
        THREAD_POOL_EXECUTOR.execute(() -> addCommonUserAction(context, USER_TEC_DCS_TAG, USER_ACTION_INSERT_LONG_VALUE_CONTACT,
                StatisticsUtils.getAppName(context, pid), false));
    }

    /**
     * Reports, per account, the account type and how many of the aggregated contacts belong to it.
     * @param context
     * @param db
     * @param aggregateSet
     * @param accountsMap
     */
    public static void addMaxAggregationContacts(Context context,SQLiteDatabase db, Set<Long> aggregateSet,
                                                 Map<Long, Long> accountsMap) {
        // Unlike the other reports, this one runs on the calling thread, including the accounts
        // query inside getAccountMaps.
        addCommonUserAction(context, USER_TEC_DCS_TAG,
                USER_ACTION_MAX_AGGREGATION_CONTACT, getAccountMaps(db, aggregateSet, accountsMap), false);
    }

    /**
     * 非法sourceid更新，上报调用更新方包名
     */
    public static void addIllegalSourceIdUpdatingRec(Context context, String callingPackage, String sourceId) {
        // Reports the caller, the source id and the contacts-installed flag as a string, all on
        // the shared worker.
        THREAD_POOL_EXECUTOR.execute(() -> {
            Map<String, String> maplist = new HashMap<>();
            maplist.put("calling_package" , callingPackage);
            maplist.put("source_id" , sourceId);
            maplist.put("contacts_installed" , String.valueOf(FeatureOption.CUSTOMIZE_CONTACTS_INSTALLED));
            addCommonUserAction(context, USER_TEC_DCS_TAG
                    , USER_ACTION_ILLEGAL_SOURCEID_UPDATE , maplist, false);
        });
    }

    /**
     * Counts how many of the aggregated contacts belong to each account and labels each count with
     * that account's type. Each id in aggregateSet is looked up in accountsMap and unboxed to a
     * primitive long. For example, ids {1,2,3} with accounts {1→10, 2→10, 3→11} group into
     * 10:[1,2] and 11:[3]. That yields one pair of size 2 and one pair of size 1.
     */
    private static HashMap<String, String> getAccountMaps(SQLiteDatabase db,Set<Long> aggregateSet,
                                                          Map<Long, Long> accountsMap) {
        HashMap<String,String> kv = Maps.newHashMap();
        Map<Long, ArrayList<Long>> collect = Maps.newHashMap();
        Map<Long, String> realAccounts = Maps.newHashMap();

        // Group contact ids by account id
        for (Long contactId : aggregateSet) {
            // The result is assigned to a primitive long, so every id in aggregateSet needs an
            // entry in accountsMap.
            long accountId = accountsMap.get(contactId);
            ArrayList<Long> aLong = collect.get(accountId);
            if (aLong == null) {
                aLong = new ArrayList<>();
                collect.put(accountId, aLong);
            }
            aLong.add(contactId);
        }

        // Map each account id to its account type
        Cursor accountCursor = null;
        // Reads every row of the accounts table into id→type. If the query fails, the error is
        // logged and the types reported later are null, but the sizes are still reported.
        try {
            accountCursor = db.rawQuery("SELECT _id, account_name, account_type FROM accounts", null);
            while (accountCursor != null && accountCursor.moveToNext()) {
                long id = accountCursor.getLong(0);
                String name = accountCursor.getString(1);
                String type = accountCursor.getString(2);
                realAccounts.put(id, type);
            }
        } catch (Exception e) {
            Log.e(TAG, "addMaxAggregationContacts error " + e);
        } finally {
            if (accountCursor != null && !accountCursor.isClosed()) {
                accountCursor.close();
            }
        }

        // The index numbers the accounts in HashMap iteration order, which is unspecified. So
        // which account becomes _0 is not stable between calls; only the pairing of type_N with
        // size_N is fixed.
        int index = 0;
        for (Map.Entry<Long, ArrayList<Long>> entryColl :  collect.entrySet()) {
            // An account id that has no row in the accounts table is stored with a null type.
            kv.put(ACCOUNT_TYPE + index, realAccounts.get(entryColl.getKey()));
            kv.put(ACCOUNT_SIZE + index,
                    String.valueOf(entryColl.getValue().size()));
            index++;
        }

        if (DEBUG) {
            Log.e(TAG, "hashmap " + kv);
        }
        return kv;
    }

    /**
     * The outcome is sent as "1" or "0". A reason is attached only on failure and only when it is
     * non-empty, so a success never carries one.
     */
    public static void addOS12DataCompatibleResult(Context context, boolean result, String reason) {
        Map<String, String> map = Maps.newHashMap();
        map.put(OS12_DATA_COMPATIBLE_RESULT, result ? "1" : "0");
        if (!result && !TextUtils.isEmpty(reason)) {
            map.put(OS12_DATA_COMPATIBLE_REASON, reason);
        }
        addCommonUserAction(context,
                OS12_DATA_COMPATIBLE_EVENT_GROUP_ID,
                OS12_DATA_COMPATIBLE_EVENT_ID,
                map,
                false);
    }

    /**
     * Lets other classes queue work behind the pending reports on the same single worker.
     */
    public static void execute(Runnable runnable) {
         THREAD_POOL_EXECUTOR.execute(runnable);
     }

    /**
     * Returns delete_reason whenever that parameter name is present, even with an empty value.
     * Only otherwise does it fall back to operator_reason. It returns null when uri is null or
     * neither parameter exists.
     */
    public static String tryGetOperatorReason(Uri uri) {
        String reason = null;
        if (uri != null) {
            if (uri.getQueryParameterNames().contains(DELETE_REASON)) {
                reason = uri.getQueryParameter(DELETE_REASON);
            } else {
                reason = uri.getQueryParameter(OPERATION_REASON);
            }
        }
        if (DEBUG) {
            Log.d(TAG, "provider tryGetOperatorReason " + reason);
        }
        return reason;
    }

    /**
     * maps must not be null, because isEmpty is called on it before any work; an empty map sends
     * nothing. The whole task is wrapped in try/catch so that a failure is only logged and the
     * single worker keeps running.
     */
    public static void addUpdateStatistics(Context context, String packageName, HashMap<Long, RawContactBean> maps) {
        if (!maps.isEmpty()) {
            THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    HashMap<String, String> stringMap = StatisticsUtils.getAppName(context, packageName);
                    // The map size becomes the bean count, and the map's values become its raw
                    // contact list.
                    RawContactBeans beans = new RawContactBeans(maps.size(), maps.values());
                    // Data values are garbled before serialization, so the JSON only holds the
                    // rewritten strings.
                    garble(beans);

                    // An explicit TypeToken Type tells Gson exactly which type to serialize.
                    Type type = new TypeToken<RawContactBeans>() {}.getType();
                    String updateBeans = new Gson().toJson(beans, type);

                    stringMap.put(UPDATE_DATA_BEAN, updateBeans);
                    if (DEBUG) {
                        Log.d(TAG, "provider addUpdateStatistics " + stringMap);
                    }

                    // Insert, update, delete and contact-delete reports all share
                    // USER_ACTION_OPERATOR_CONTACT; only the map key holding the JSON tells them
                    // apart.
                    addCommonUserAction(context, USER_TEC_DCS_TAG, USER_ACTION_OPERATOR_CONTACT,
                            stringMap, false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception when addUpdateStatistics " + e);
                }

            });
        }
    }

    /**
     * Same flow as addUpdateStatistics, but the JSON is stored under delete_data_bean.
     */
    public static void addDeleteStatistics(Context context, String packageName, HashMap<Long, RawContactBean> maps) {
        if (!maps.isEmpty()) {
            THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    HashMap<String, String> stringMap = StatisticsUtils.getAppName(context, packageName);
                    RawContactBeans beans = new RawContactBeans(maps.size(), maps.values());
                    garble(beans);

                    Type type = new TypeToken<RawContactBeans>() {}.getType();
                    String deleteBeans = new Gson().toJson(beans, type);

                    stringMap.put(DELETE_DATA_BEAN, deleteBeans);
                    if (DEBUG) {
                        Log.d(TAG, "provider addDeleteStatistics " + stringMap);
                    }

                    addCommonUserAction(context, USER_TEC_DCS_TAG, USER_ACTION_OPERATOR_CONTACT,
                            stringMap, false);
                } catch (Exception e) {
                    Log.e(TAG, "Exception when addDeleteStatistics " + e);
                }

            });
        }
    }

    public static void addDeleteContacts(Context context, String packageName, int deleteContacts
            , int deleteData, int deleteRaws, String reason) {
        // Nothing is queued when all three counts are zero. If any one of them is non-zero, the
        // report is sent with all three.
        if (deleteContacts == 0 && deleteData == 0 && deleteRaws == 0) {
            return;
        }
        THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                HashMap<String, String> stringMap = StatisticsUtils.getAppName(context, packageName);
                DeleteContactBean deleteContactBean = new DeleteContactBean(reason,
                        deleteContacts, deleteData, deleteRaws);
                Type type = new TypeToken<DeleteContactBean>() {}.getType();
                String contactBeans = new Gson().toJson(deleteContactBean, type);

                stringMap.put(DELETE_CONTACT_BEAN, contactBeans);

                addCommonUserAction(context, USER_TEC_DCS_TAG,
                        USER_ACTION_OPERATOR_CONTACT, stringMap, false);
                if (DEBUG) {
                    Log.d(TAG, "provider addDeleteContactsStatistics " + stringMap);
                }
                // In CN builds, one row is also written to the local operation log. Its count
                // column records deleteContacts only, not the data or raw counts.
                if (FeatureOption.VERSION_CN) {
                    LogDatabaseHelper dbHelper = LogDatabaseHelper.getInstance(context);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                    String operation;
                    // With a reason such as "sync", the operation text becomes "delete from
                    // raw_contacts in sync"; with no reason it is just "delete from raw_contacts".
                    if (TextUtils.isEmpty(reason)) {
                        operation= "delete from raw_contacts";
                    } else {
                        operation = "delete from raw_contacts in " + reason;
                    }
                    // Values are bound as arguments, not spliced into the SQL. String.valueOf
                    // turns a null package or process name into the text "null". SQLite's
                    // date('now') stores the current UTC date.
                    db.execSQL("INSERT INTO contacts_provider_operation_log"
                            + " (date, operation, package_name, process_name, count)"
                            + " VALUES (date('now'), ?, ?, ?, ?)",
                            new Object[] {operation, String.valueOf(packageName),
                                    String.valueOf(stringMap.get(PROCESS_NAME)), deleteContacts});
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception when addDeleteContacts " + e);
            }

        });
    }

    /**
     * dataId may be null, and then the raw contact is reported with an empty data list. The raw
     * contact is wrapped in a one-element list, so the JSON is an array.
     */
    public static void addInsertStatistics(Context context, long contactId, Long dataId
            , String data, String packageName, String accountName) {
        THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                HashMap<String, String> stringMap = StatisticsUtils.getAppName(context, packageName);

                ArrayList<DataBean> dataBeanList = new ArrayList<>();
                if (dataId != null) {
                    DataBean dataBean = new DataBean(dataId, data);
                    dataBeanList.add(dataBean);
                }
                ArrayList<RawContactBean> rawList = new ArrayList<>();
                rawList.add(new RawContactBean(accountName, contactId, dataBeanList));

                // Calls the List overload, which garbles every data value of each raw contact in
                // the list.
                garble(rawList);

                Type type = new TypeToken<ArrayList<RawContactBean>>() {}.getType();
                String contactBeans = new Gson().toJson(rawList, type);

                stringMap.put(INSERT_DATA_BEAN, contactBeans);

                addCommonUserAction(context, USER_TEC_DCS_TAG,
                        USER_ACTION_OPERATOR_CONTACT, stringMap, false);
                if (DEBUG) {
                    Log.d(TAG, "provider addInsertContacts " + stringMap);
                }
                // Logs a fixed 'insert a contact' row with a count of 1 for every insert reported
                // in a CN build.
                if (FeatureOption.VERSION_CN) {
                    LogDatabaseHelper dbHelper = LogDatabaseHelper.getInstance(context);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.execSQL("INSERT INTO contacts_provider_operation_log"
                            + " (date, operation, package_name, process_name, count)"
                            + " VALUES (date('now'), 'insert a contact', ?, ?, 1)",
                            new Object[] {String.valueOf(packageName),
                                    String.valueOf(stringMap.get(PROCESS_NAME))});
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception when addInsertContacts " + e);
            }

        });
    }

    /**
     * Runs on the calling thread, including the package lookup, and expects its four lists as JSON
     * strings already built by the caller.
     */
    public static void addBatchStatistics(Context context, String packageName, String insertList
            , String updateList, String deleteList, String deleteContactBean) {
        HashMap<String, String> stringMap = StatisticsUtils.getAppName(context, packageName);
        // Set as soon as any list is non-empty. When all four lists are empty or null, no event is
        // sent, and only the debug log shows the bare app map.
        boolean isShow = false;

        if (!TextUtils.isEmpty(insertList)) {
            stringMap.put(INSERT_DATA_BEAN, insertList);
            isShow = true;
        }
        if (!TextUtils.isEmpty(updateList)) {
            stringMap.put(UPDATE_DATA_BEAN, updateList);
            isShow = true;
        }
        if (!TextUtils.isEmpty(deleteList)) {
            stringMap.put(DELETE_DATA_BEAN, deleteList);
            isShow = true;
        }

        if (!TextUtils.isEmpty(deleteContactBean)) {
            stringMap.put(DELETE_CONTACT_BEAN, deleteContactBean);
            isShow = true;
        }

        if (DEBUG) {
            Log.d(TAG, "provider addBatchStatistics " + stringMap);
        }
        if (isShow) {
            addCommonUserAction(context, USER_TEC_DCS_TAG,
                    USER_ACTION_OPERATOR_CONTACT, stringMap, false);
        }
    }

    /**
     * Garbles the data values of each raw contact before they are reported.
     */
    static void garble(List<RawContactBean> list) {
        // Each raw contact is handled by the single-bean overload below.
        if (!list.isEmpty()) {
            for (RawContactBean bean : list) {
                garble(bean);
            }
        }
    }

    /**
     * The raw list may be null or empty; in that case nothing is changed.
     */
    static void garble(RawContactBeans beans) {
        Collection<RawContactBean> rawList = beans.getRawList();
        if (rawList != null && !rawList.isEmpty()) {
            for (RawContactBean bean : rawList) {
                garble(bean);
            }
        }
    }

    /**
     * Each data string is passed through ContactLogUtil.logGarbleMiddle, and the result is written
     * back with setData. The bean objects themselves are changed, so any later reader of them sees
     * the garbled values.
     */
    static void garble(RawContactBean bean) {
        List<DataBean> dataList = bean.getDataList();
        if (dataList != null && !dataList.isEmpty()) {
            for (DataBean dataBean : dataList) {
                String data = dataBean.getData();
                data = ContactLogUtil.logGarbleMiddle(data);
                dataBean.setData(data);
            }
        }
    }
}
