package com.android.providers.contacts.t9;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.android.providers.contacts.T9SearchSupport;
import com.galdavik.ext.ContactsProviderExt;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * What the T9 search shares: its table t9_lookup and the statements on it, the dialpad keys and
 * the letters and Bopomofo they carry, the "initial" form of a key (the key of a word's first
 * character), pools of scratch objects, and logging.
 *
 * <p>A T9 key of a name holds, per character of its display string, the dialpad key of that
 * character, in initial form for the first character of a word, ' ' for a character with no key,
 * and ';' between candidate readings.
 */
public class T9Utils {
    private static final String TAG = "T9";
    private static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG);

    /** The dialpad keys, in the order of their match lists. */
    private static final String VALID_T9_KEYS = "0123456789+*#";
    public static final int VALID_T9_KEY_COUNT = VALID_T9_KEYS.length();
    /** The initial form of key i is FIRST_INITIAL + i: never a key, ' ' or ';'. */
    private static final char FIRST_INITIAL = 'a';

    /** Yellow-page ids and numbers are kept below the contact and data ids, from -100 down. */
    private static final long YELLOW_PAGE_ID_BASE = -100L;

    public static final String[] COLUMNS = {
        "data_id", "contact_id", "raw_contact_id", "data", "normalized_data", "display_name",
        "photo_id", "times_contacted", "t9_key", "display_string", "key_type", "data_tag",
        "credit_img"
    };

    public static final String[] CREATE_STATEMENTS = {
        "CREATE TABLE IF NOT EXISTS t9_lookup (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " data_id INTEGER, contact_id INTEGER, raw_contact_id INTEGER, data TEXT,"
                + " normalized_data TEXT, display_name TEXT, photo_id INTEGER,"
                + " times_contacted INTEGER, t9_key TEXT, display_string TEXT, key_type INTEGER,"
                + " data_tag TEXT, credit_img TEXT)",
        "CREATE INDEX IF NOT EXISTS t9_lookup_contact_id_index ON t9_lookup (contact_id)",
        "CREATE INDEX IF NOT EXISTS t9_lookup_raw_contact_id_index ON t9_lookup (raw_contact_id)",
        "CREATE INDEX IF NOT EXISTS t9_lookup_data_id_index ON t9_lookup (data_id)",
    };

    /**
     * The item queries of T9Builder.buildItem by index: 0 all, 1 by contact id, 2 by raw contact
     * id, 3 by data id; made for the phone and SIP mime type ids when the database is set.
     */
    public static final String[] ITEM_QUERY_SQLS = new String[4];

    public static Context sContext;
    public static SQLiteDatabase sDatabase;
    public static SQLiteStatement sInsertStatement;
    public static SQLiteStatement sPhotoUpdateStatement;
    public static SQLiteStatement sTimesContactedUpdateStatement;
    public static SQLiteStatement sContactDeleteStatement;
    public static SQLiteStatement sRawContactDeleteStatement;
    public static SQLiteStatement sDataDeleteStatement;

    private static final int POOL_SIZE = 16;
    private static final ArrayList<StringBuilder> sStringBuilders = new ArrayList<StringBuilder>();
    private static final ArrayList<ArrayList<T9Item>> sItemLists = new ArrayList<ArrayList<T9Item>>();
    private static final ArrayList<BitSet> sBitSets = new ArrayList<BitSet>();

    /** Takes the database (with its statements and item queries) the T9 search works on. */
    public static synchronized void onDatabaseChanged(Context context, SQLiteDatabase db) {
        sContext = context;
        sDatabase = db;
        sInsertStatement = db.compileStatement("INSERT INTO t9_lookup (data_id, contact_id,"
                + " raw_contact_id, data, normalized_data, display_name, photo_id,"
                + " times_contacted, t9_key, display_string, data_tag, key_type, credit_img)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");
        sPhotoUpdateStatement = db.compileStatement(
                "UPDATE t9_lookup SET photo_id=? WHERE contact_id=?");
        sTimesContactedUpdateStatement = db.compileStatement(
                "UPDATE t9_lookup SET times_contacted=times_contacted+1 WHERE contact_id=?");
        sContactDeleteStatement = db.compileStatement("DELETE FROM t9_lookup WHERE contact_id=?");
        sRawContactDeleteStatement = db.compileStatement(
                "DELETE FROM t9_lookup WHERE raw_contact_id=?");
        sDataDeleteStatement = db.compileStatement("DELETE FROM t9_lookup WHERE data_id=?");
        long phone = T9SearchSupport.getInstance().getPhoneMimeTypeId();
        long sip = T9SearchSupport.getInstance().getSipMimeTypeId();
        ITEM_QUERY_SQLS[0] = String.format(T9SearchSupport.ItemQuery.QUERY_SQL_TEMPLATE_ALL, phone, sip);
        ITEM_QUERY_SQLS[1] = String.format(
                T9SearchSupport.ItemQuery.QUERY_SQL_TEMPLATE_CONTACT_ID, phone, sip);
        ITEM_QUERY_SQLS[2] = String.format(
                T9SearchSupport.ItemQuery.QUERY_SQL_TEMPLATE_RAW_CONTACT_ID, phone, sip);
        ITEM_QUERY_SQLS[3] = String.format(
                T9SearchSupport.ItemQuery.QUERY_SQL_TEMPLATE_DATA_ID, phone, sip);
    }

    public static char convertIndexToT9Key(int index) {
        return VALID_T9_KEYS.charAt(index);
    }

    public static int convertT9CharToIndex(char key) {
        return VALID_T9_KEYS.indexOf(key);
    }

    public static boolean isValidT9Key(char c) {
        return VALID_T9_KEYS.indexOf(c) >= 0;
    }

    public static boolean isValidT9Key(String key) {
        for (int i = 0; i < key.length(); i++) {
            if (!isValidT9Key(key.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The key of a letter, digit, key sign or Bopomofo (letters and Bopomofo by ContactsProviderExt's
     * keypad tables); '\0' for any other character.
     */
    public static char formatCharToT9(char c) {
        if (isValidT9Key(c)) {
            return c;
        }
        if (c >= 'a' && c <= 'z') {
            return ContactsProviderExt.digits[c - 'a'];
        }
        if (c >= 'A' && c <= 'Z') {
            return ContactsProviderExt.digits[c - 'A'];
        }
        if (c >= '\u3105' && c <= '\u3129') {
            return ContactsProviderExt.digits_taiwan[c - '\u3105'];
        }
        return '\0';
    }

    /** The initial form of a key; any other character is returned as it is. */
    public static char converDigitToInitial(char c) {
        int index = VALID_T9_KEYS.indexOf(c);
        return index < 0 ? c : (char) (FIRST_INITIAL + index);
    }

    public static boolean isInitial(char c) {
        return c >= FIRST_INITIAL && c < FIRST_INITIAL + VALID_T9_KEY_COUNT;
    }

    /** The contact id a yellow page stands under in the T9 index. */
    public static long convertYellowPageIdToContact(long yid) {
        return YELLOW_PAGE_ID_BASE - yid;
    }

    /** The data id a yellow-page number stands under: from its digits, or its hash. */
    public static long convertYellowPageNumberToDataId(String number) {
        StringBuilder digits = getReusableStringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        long value;
        if (digits.length() > 0 && digits.length() <= 18) {
            value = Long.parseLong(digits.toString());
        } else {
            value = number.hashCode() & 0x7fffffffL;
        }
        recyle(digits);
        return YELLOW_PAGE_ID_BASE - value;
    }

    public static StringBuilder getReusableStringBuilder() {
        synchronized (sStringBuilders) {
            int last = sStringBuilders.size() - 1;
            if (last >= 0) {
                return sStringBuilders.remove(last);
            }
        }
        return new StringBuilder();
    }

    public static void recyle(StringBuilder sb) {
        sb.setLength(0);
        synchronized (sStringBuilders) {
            if (sStringBuilders.size() < POOL_SIZE) {
                sStringBuilders.add(sb);
            }
        }
    }

    public static ArrayList<T9Item> getReusableItemList() {
        synchronized (sItemLists) {
            int last = sItemLists.size() - 1;
            if (last >= 0) {
                return sItemLists.remove(last);
            }
        }
        return new ArrayList<T9Item>();
    }

    public static void recyle(ArrayList<T9Item> items) {
        items.clear();
        synchronized (sItemLists) {
            if (sItemLists.size() < POOL_SIZE) {
                sItemLists.add(items);
            }
        }
    }

    public static BitSet getReusableBitSet() {
        synchronized (sBitSets) {
            int last = sBitSets.size() - 1;
            if (last >= 0) {
                return sBitSets.remove(last);
            }
        }
        return new BitSet();
    }

    public static void recyle(BitSet bits) {
        bits.clear();
        synchronized (sBitSets) {
            if (sBitSets.size() < POOL_SIZE) {
                sBitSets.add(bits);
            }
        }
    }

    public static void logd(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void loge(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    /** Logs how long the work begun at start (System.currentTimeMillis()) took. */
    public static void plog(long start, String msg) {
        if (DEBUG) {
            Log.d(TAG, msg + " in " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
