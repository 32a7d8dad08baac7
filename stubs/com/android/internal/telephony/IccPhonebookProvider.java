// Stands in for the phone app's SIM phonebook provider at authority "icc": stores the ADN/SDN rows written to it per slot.
package com.android.internal.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.miuicontacts.simcontacts.SimConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths: {@code adn} ({@code ?slot=N}, {@code adn/subId/<subId>}, {@code adn_sub2} for slot 1,
 * {@code pbr} and {@code pbr/subId/<subId>} for a USIM; an insert answers {@code adn/<id>}, or
 * {@code adn_sub2/<id>}, and {@code srecid} selects by that id; a record with neither name nor
 * number is not stored and answers no id), {@code adn/emails} (one row per address), {@code sdn}
 * and {@code sdn/subId/<subId>}; single-row int answers {@code freeadn}, {@code adnstroage} (also
 * {@code adnstroage/<slot>}; 250 records a slot), {@code isusimphonebook} and
 * {@code isphonebookready} (a slot whose host SIM state is READY or LOADED).
 * {@code isusimphonebook} takes an update with "value".
 * Rows come back sorted on the projection's columns unless a sort order is given.
 */
public class IccPhonebookProvider extends ContentProvider {
    private static final String SLOT = "slot";
    /** How many ADN records a slot's card holds. */
    private static final int STORAGE = 250;

    private static final String RECORDS_VIEW = "SELECT slot, name, number, emails, _id, anr,"
            + " CAST(_id AS TEXT) AS adn_index, _id AS recordNumber,"
            + " name AS tag, anr AS number1, anr AS number2, 0 AS hidden, _id AS srecid FROM ";

    private static final int ADN = 1;
    private static final int ADN_ID = 2;
    private static final int ADN2 = 3;
    private static final int ADN_EMAILS = 4;
    private static final int ADN_SUBID = 5;
    private static final int SDN = 6;
    private static final int SDN_SUBID = 7;
    private static final int FREE_ADN = 8;
    private static final int ADN_STORAGE = 9;
    private static final int ADN_STORAGE_SLOT = 10;
    private static final int IS_USIM = 11;
    private static final int IS_READY = 12;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sMatcher.addURI("icc", "adn", ADN);
        sMatcher.addURI("icc", "adn/emails", ADN_EMAILS);
        sMatcher.addURI("icc", "adn/subId/#", ADN_SUBID);
        sMatcher.addURI("icc", "adn/#", ADN_ID);
        sMatcher.addURI("icc", "adn_sub2", ADN2);
        sMatcher.addURI("icc", "pbr", ADN);
        sMatcher.addURI("icc", "pbr/subId/#", ADN_SUBID);
        sMatcher.addURI("icc", "sdn", SDN);
        sMatcher.addURI("icc", "sdn/subId/#", SDN_SUBID);
        sMatcher.addURI("icc", "freeadn", FREE_ADN);
        sMatcher.addURI("icc", "adnstroage", ADN_STORAGE);
        sMatcher.addURI("icc", "adnstroage/#", ADN_STORAGE_SLOT);
        sMatcher.addURI("icc", "isusimphonebook", IS_USIM);
        sMatcher.addURI("icc", "isphonebookready", IS_READY);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : new String[] {"adn", "sdn"}) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " slot INTEGER NOT NULL, name TEXT, number TEXT, emails TEXT, anr TEXT)");
                }
                db.execSQL("CREATE TABLE phonebook (slot INTEGER PRIMARY KEY,"
                        + " isusimphonebook INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = sMatcher.match(uri);
        int slot = slotOf(uri, match, null);
        SQLiteDatabase db = mHelper.getReadableDatabase();
        switch (match) {
            case ADN:
            case ADN2:
            case ADN_SUBID:
            case SDN:
            case SDN_SUBID:
            case ADN_ID: {
                String[] columns = projection != null ? projection
                        : SimConstants.ADDRESS_BOOK_COLUMN_NAMES;
                String where = "slot = ?";
                List<String> args = new ArrayList<>();
                args.add(String.valueOf(slot));
                if (match == ADN_ID) {
                    where += " AND _id = ?";
                    args.add(String.valueOf(ContentUris.parseId(uri)));
                }
                if (!TextUtils.isEmpty(selection)) {
                    where += " AND (" + selection + ")";
                    if (selectionArgs != null) {
                        for (String arg : selectionArgs) {
                            args.add(arg);
                        }
                    }
                }
                String table = (match == SDN || match == SDN_SUBID) ? "sdn" : "adn";
                return db.rawQuery("SELECT " + quoted(columns) + " FROM (" + RECORDS_VIEW + table
                        + ") WHERE " + where + " ORDER BY "
                        + (TextUtils.isEmpty(sortOrder) ? quoted(columns) : sortOrder),
                        args.toArray(new String[0]));
            }
            case ADN_EMAILS:
                return emails(db, slot, projection);
            case FREE_ADN:
                return single(STORAGE - count(db, slot));
            case ADN_STORAGE:
            case ADN_STORAGE_SLOT:
                return single(STORAGE);
            case IS_USIM:
                return single(phonebookValue(db, slot, "isusimphonebook"));
            case IS_READY:
                return single(isReady(slot) ? 1 : 0);
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sMatcher.match(uri);
        if (match != ADN && match != ADN2 && match != ADN_SUBID && match != SDN
                && match != SDN_SUBID) {
            return null;
        }
        int slot = slotOf(uri, match, values);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        boolean sdn = match == SDN || match == SDN_SUBID;
        if (!sdn && count(db, slot) >= STORAGE) {
            return null;
        }
        ContentValues row = record(values, false);
        Uri records = Uri.parse("content://icc/" + ("adn_sub2".equals(uri.getPath().substring(1))
                ? "adn_sub2" : "adn"));
        if (TextUtils.isEmpty(row.getAsString("name")) && TextUtils.isEmpty(row.getAsString("number"))) {
            return records;
        }
        row.put("slot", slot);
        long id = db.insert(sdn ? "sdn" : "adn", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(records, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        int slot = slotOf(uri, match, values);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        switch (match) {
            case IS_USIM:
                return setPhonebookValue(db, slot, "isusimphonebook", values);
            default:
                List<Long> ids = matchingIds(uri, match, selection, selectionArgs);
                ContentValues row = record(values, true);
                if (ids == null || row.size() == 0) {
                    return 0;
                }
                int count = 0;
                for (long id : ids) {
                    count += db.update(table(match), row, "_id = ?", new String[] {String.valueOf(id)});
                }
                return count;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sMatcher.match(uri);
        List<Long> ids = matchingIds(uri, match, selection, selectionArgs);
        if (ids == null) {
            return 0;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count = 0;
        for (long id : ids) {
            count += db.delete(table(match), "_id = ?", new String[] {String.valueOf(id)});
        }
        return count;
    }

    private List<Long> matchingIds(Uri uri, int match, String selection, String[] selectionArgs) {
        if (match != ADN && match != ADN2 && match != ADN_SUBID && match != ADN_ID && match != SDN
                && match != SDN_SUBID) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        try (Cursor c = query(uri, new String[] {"_id"}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    private static String table(int match) {
        return (match == SDN || match == SDN_SUBID) ? "sdn" : "adn";
    }

    /** The record columns of the values: an update's "new" values where it gives them. */
    private static ContentValues record(ContentValues values, boolean update) {
        ContentValues row = new ContentValues();
        if (values == null) {
            return row;
        }
        boolean renamed = update && (values.containsKey("newName") || values.containsKey("newTag")
                || values.containsKey("newNumber") || values.containsKey("newEmails")
                || values.containsKey("newAnr") || values.containsKey("newNumber2"));
        copy(values, row, renamed ? "newName" : "name", "name");
        copy(values, row, renamed ? "newTag" : "tag", "name");
        copy(values, row, renamed ? "newNumber" : "number", "number");
        copy(values, row, renamed ? "newEmails" : "emails", "emails");
        copy(values, row, renamed ? "newAnr" : "anr", "anr");
        copy(values, row, renamed ? "newNumber2" : "number2", "anr");
        return row;
    }

    private static void copy(ContentValues from, ContentValues to, String key, String column) {
        if (from.containsKey(key)) {
            to.put(column, from.getAsString(key));
        }
    }

    /** The slot a request is for: the path, else the "slot" value or parameter, else slot 0. */
    private int slotOf(Uri uri, int match, ContentValues values) {
        switch (match) {
            case ADN2:
                return 1;
            case ADN_SUBID:
            case SDN_SUBID:
                return slotOfSubscription((int) ContentUris.parseId(uri));
            default:
                if (values != null && values.getAsInteger(SLOT) != null) {
                    return values.getAsInteger(SLOT);
                }
                String slot = uri.getQueryParameter(SLOT);
                try {
                    return slot == null ? 0 : Integer.parseInt(slot);
                } catch (NumberFormatException e) {
                    return 0;
                }
        }
    }

    private int slotOfSubscription(int subId) {
        SubscriptionManager sm = getContext().getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> infos = sm == null ? null : sm.getActiveSubscriptionInfoList();
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                if (info.getSubscriptionId() == subId) {
                    return info.getSimSlotIndex();
                }
            }
        }
        return -1;
    }

    private boolean isReady(int slot) {
        TelephonyManager tm = (TelephonyManager) getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || slot < 0) {
            return false;
        }
        int state = tm.getSimState(slot);
        return state == TelephonyManager.SIM_STATE_READY || state == TelephonyManager.SIM_STATE_LOADED;
    }

    private static int count(SQLiteDatabase db, int slot) {
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM adn WHERE slot = ?",
                new String[] {String.valueOf(slot)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static int phonebookValue(SQLiteDatabase db, int slot, String column) {
        db.execSQL("INSERT OR IGNORE INTO phonebook (slot) VALUES (?)", new Object[] {slot});
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM phonebook WHERE slot = ?",
                new String[] {String.valueOf(slot)})) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static int setPhonebookValue(SQLiteDatabase db, int slot, String column,
            ContentValues values) {
        Integer value = values == null ? null : values.getAsInteger("value");
        if (value == null) {
            return 0;
        }
        phonebookValue(db, slot, column);
        ContentValues row = new ContentValues();
        row.put(column, value);
        return db.update("phonebook", row, "slot = ?", new String[] {String.valueOf(slot)});
    }

    /** One row per email address of the slot's ADN records (columns "emails", "adn_index"). */
    private static Cursor emails(SQLiteDatabase db, int slot, String[] projection) {
        String[] columns = projection != null ? projection : new String[] {"emails", "adn_index"};
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT emails, CAST(_id AS TEXT) FROM adn WHERE slot = ?"
                + " AND emails IS NOT NULL AND emails <> ''", new String[] {String.valueOf(slot)})) {
            while (c.moveToNext()) {
                for (String email : c.getString(0).split(",")) {
                    if (!TextUtils.isEmpty(email)) {
                        rows.add(new String[] {email, c.getString(1)});
                    }
                }
            }
        }
        rows.sort((a, b) -> {
            int byEmail = a[0].compareTo(b[0]);
            return byEmail != 0 ? byEmail : a[1].compareTo(b[1]);
        });
        MatrixCursor cursor = new MatrixCursor(columns);
        for (String[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = "emails".equals(columns[i]) ? row[0]
                        : "adn_index".equals(columns[i]) ? row[1] : null;
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static Cursor single(int value) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
        cursor.addRow(new Object[] {value});
        return cursor;
    }

    private static String quoted(String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append('"').append(column.replace("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }
}
