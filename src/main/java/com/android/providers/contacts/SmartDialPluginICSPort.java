/*
 * Builds and queries the SQLite lookup tables behind dial-pad and handwriting search of contacts
 * and call history. The schema methods extend the base class's dialerLookup and phonesLookup
 * tables with extra columns, indexes and triggers. Those triggers tokenize display names and copy
 * contact fields and per-number call counts as raw_contacts, contacts and calls change. query
 * dispatches on the match code: two codes pick a sort order and run queryInternal, which turns the
 * dialed digits from the URI into regular expressions and LIKE prefixes and runs one of several
 * SQL strings. Two other codes rebuild the tokenizing triggers, empty dialerLookup and return the
 * raw contacts whose tokens were removed. The sort helper is shared state, reset at the start of
 * every query call, and its value is concatenated into each SQL string as it is built.
 */
package com.android.providers.contacts;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

/**
 * This class is used to create plugin to support T9 functionality for ICS
 */
public class SmartDialPluginICSPort extends SmartDialPluginPort {

    /**
     * Set once in the constructor and used only there, to build the country ISO helper.
     */
    private Context mContext;
    // Sort by helper
    protected SmartDialPluginSortByHelper mSortByHelper = new SmartDialPluginSortByHelper();
    // Language type helper
    protected SmartDialPluginLangTypeHelper mLangTypeHelper = new SmartDialPluginLangTypeHelper();
    // Country ISO helper
    protected SmartDialPluginCountryIsoHelper  mCountryIsoHelper;
    protected static int PHONE_NUMBER_NORMALIZED_REVERSE = 0;
    protected static int PHONE_NUMBER_MIMETYPE_ID = 5;
    // Patterns longer than this value are matched as a plain digit sequence.
    protected static int REGEXP_QUERY_LIMIT = 9;

    /**
     * The country ISO helper needs the context, so unlike the other two helpers it is built here
     * rather than at its declaration.
     */
    public SmartDialPluginICSPort(Context context) {
        mContext = context;
        mCountryIsoHelper = new SmartDialPluginCountryIsoHelper(mContext);
    }

    /**
     * Replaces the base index on dialerLookup with two new ones and installs triggers that
     * tokenize a raw contact's display name into dialerLookup. The triggers also copy lookup,
     * photo_id, isSim, birthday and times_contacted from the contact. Finally it adds the columns
     * those triggers write. None of the CREATE TRIGGER or ALTER TABLE ADD statements here is
     * guarded, and SQLite rejects a second trigger or column of the same name, so this expects a
     * dialerLookup that has none of them yet.
     */
    @Override
    protected void createDialerLookup(SQLiteDatabase db) {
        // dialerLookup must exist once this returns, since every statement below alters or indexes
        // it and none creates it.
        super.createDialerLookup(db);
        String sql;
        // Drop original dialerLookupIndex
        db.execSQL("DROP INDEX IF EXISTS smartDial_dialerLookupIndex");

        // Insert trigger
        sql = "CREATE TRIGGER smartDial_dialerLookup_insert UPDATE OF contact_id ON raw_contacts "
                + "FOR EACH ROW "
                + "WHEN (new.contact_id IS NOT null "
                + "AND new.display_name IS NOT null) "
                + "BEGIN  SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id, "
                + "new.display_name, 0," + mLangTypeHelper.getLocale()
                + " , new._id, new.display_name " + "); UPDATE dialerlookup "
                + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                + "FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; END";

        // Fires when a raw contact's contact_id is updated to a non-null value while it has a
        // display name. The tokenizer receives the contact id, the name, 0, the language helper's
        // locale value and the raw contact id; five UPDATEs then fill the copied columns on rows
        // matched by raw_contacts_id. Each scalar subquery may see the contact row repeated by its
        // LEFT JOIN, but every copy carries the same value. The locale value is concatenated in
        // now, so a later change in the helper reaches the trigger only when it is recreated, as
        // syncToken does.
        db.execSQL(sql);

        // Update trigger
        sql = "CREATE TRIGGER smartDial_dialerLookup_update UPDATE OF display_name ON raw_contacts "
                + "FOR EACH ROW "
                + "WHEN (new.contact_id != 0 "
                + "AND new.display_name IS NOT null) "
                + "BEGIN " + " DELETE FROM dialerLookup WHERE source = old.contact_id; "
                + "SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id, "
                + "new.display_name, 0," + mLangTypeHelper.getLocale()
                + " , new._id, new.display_name" + "); UPDATE dialerlookup "
                + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                + "FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; END";

        // Fires when display_name changes on a raw contact with a nonzero contact_id and a
        // non-null name. It first deletes every dialerLookup row whose source is the old
        // contact_id, then tokenizes this raw contact again and refills the same five copied
        // columns. Unlike the versions built in syncToken and syncTokenForSetting, this one does
        // not copy display_name from contacts.
        db.execSQL(sql);

        // Update trigger
        sql = "CREATE TRIGGER smartDial_phoneslookup_lookup UPDATE OF lookup ON contacts BEGIN"
                + " UPDATE dialerlookup SET lookup = new.lookup"
                + " WHERE dialerlookup.source = new._id; END";
        // This trigger and the next four keep the copied columns in step when the contact row
        // itself changes, matching dialerlookup rows by source against the contact's _id. Every
        // token row with that source gets the new value.
        db.execSQL(sql);

        // Update trigger
        sql = "CREATE TRIGGER smartDial_phoneslookup_photo_id UPDATE OF photo_id ON contacts BEGIN"
                + " UPDATE dialerlookup SET photo_id = new.photo_id"
                + " WHERE dialerlookup.source = new._id; END";
        // Keeps the photo_id copy current on every token row of the changed contact.
        db.execSQL(sql);

        // Update trigger
        sql = "CREATE TRIGGER smartDial_phoneslookup_isSim UPDATE OF isSim ON contacts BEGIN"
                + " UPDATE dialerlookup SET isSim = new.isSim"
                + " WHERE dialerlookup.source = new._id; END";
        // The isSim copy is what the SIM filters in the dial-pad queries test. This trigger
        // therefore decides whether a contact's rows are hidden when a card is absent.
        db.execSQL(sql);

        // Update trigger
        sql = "CREATE TRIGGER smartDial_phoneslookup_birthday UPDATE OF birthday ON contacts "
                + "BEGIN"
                + " UPDATE dialerlookup SET birthday = new.birthday"
                + " WHERE dialerlookup.source = new._id; END";
        // Same pattern for birthday; the queries return it as a plain column.
        db.execSQL(sql);

        // Update trigger
        sql = "CREATE TRIGGER smartDial_phoneslookup_times_contacted UPDATE OF times_contacted ON contacts "
                + "BEGIN"
                + " UPDATE dialerlookup SET times_contacted = new.times_contacted"
                + " WHERE dialerlookup.source = new._id; END";
        // times_contacted is the first ORDER BY key of the dial-pad queries, so this trigger
        // changes the order in which contacts are listed.
        db.execSQL(sql);

        // Delete trigger
        sql = "CREATE TRIGGER smartDial_dialerLookup_delete DELETE ON contacts " + "BEGIN "
                + " DELETE FROM dialerLookup WHERE source = old._id;" + "END";

        // Deleting a contact deletes all its token rows, so its name can no longer match a dialed
        // pattern.
        db.execSQL(sql);

        // SQLite allows adding a NOT NULL column only with a non-null default, hence -1. Existing
        // rows get -1 and are returned only when the sort helper's string equals it.
        sql = "ALTER TABLE dialerLookup ADD sort_by INTEGER NOT NULL DEFAULT -1;";
        db.execSQL(sql);

        // Covers sort_by then token, the two columns each dialerlookup subquery filters on:
        // sort_by by equality and token by regexp.
        sql = "CREATE INDEX smartDial_dialerLookupIndex2" + " ON dialerLookup (sort_by, token);";
        db.execSQL(sql);

        // Links each token row to the raw contact it came from. The triggers' UPDATEs and the
        // joins to phoneslookup.person both match on this column.
        sql = "ALTER TABLE dialerLookup ADD raw_contacts_id INTEGER NOT NULL DEFAULT -1;";
        db.execSQL(sql);

        // Read as the result's name column. The update trigger built in the sync methods copies it
        // from contacts, and the tokenizer call also receives the raw contact's display name as
        // its last argument.
        sql = "ALTER TABLE dialerLookup ADD display_name TEXT ;";
        db.execSQL(sql);

        // Filled by the triggers from contacts.lookup and returned unchanged by the queries.
        sql = "ALTER TABLE dialerLookup ADD lookup TEXT";
        db.execSQL(sql);

        // Nullable with no default; the triggers copy the contact's photo_id into it.
        sql = "ALTER TABLE dialerLookup ADD photo_id INTEGER ;";
        db.execSQL(sql);

        // A default of -1 differs from both 1 and 2, so a row that has never been updated is not
        // removed by either SIM filter.
        sql = "ALTER TABLE dialerLookup ADD isSim INTEGER NOT NULL DEFAULT -1 ;";
        db.execSQL(sql);

        // Defaults to -1, the same value the call-history branches put in their birthday column.
        sql = "ALTER TABLE dialerLookup ADD birthday INTEGER NOT NULL DEFAULT -1 ;";
        db.execSQL(sql);

        // Nullable with default 0. When it holds null, a DESC sort in SQLite places the row after
        // every numeric value.
        sql = "ALTER TABLE dialerLookup ADD times_contacted INTEGER DEFAULT 0 ;";
        db.execSQL(sql);

        // Matches the raw_contacts_id lookups in every trigger UPDATE and in the joins from
        // phoneslookup.person.
        sql = "CREATE INDEX smartDial_dialerLookupIndex3"
                + " ON dialerLookup (raw_contacts_id);";
        db.execSQL(sql);
    }

    /**
     * Keeps the base behavior unchanged.
     */
    @Override
    protected void createDialerLookupTWN(SQLiteDatabase db) {
        super.createDialerLookupTWN(db);
    }

    /**
     * Keeps the base behavior unchanged.
     */
    @Override
    protected void createDialerLookupCHN(SQLiteDatabase db) {
        super.createDialerLookupCHN(db);
    }

    /**
     * Keeps the base behavior unchanged.
     */
    @Override
    protected void createDialerLookupRUSSIAN(SQLiteDatabase db) {
        super.createDialerLookupRUSSIAN(db);
    }

    /**
     * Runs the base setup and then drops three lastCalls triggers by name, so none of them exists
     * afterwards. IF EXISTS keeps each statement from failing when the trigger is absent. The
     * header-only query still reads the lastCalls table.
     */
    @Override
    protected void createLastCalls(SQLiteDatabase db) {
        super.createLastCalls(db);

        db.execSQL("DROP TRIGGER IF EXISTS smartDial_lastCalls_insert");
        db.execSQL("DROP TRIGGER IF EXISTS smartDial_lastCalls_update");
        db.execSQL("DROP TRIGGER IF EXISTS smartDial_lastCalls_delete");
    }

    /**
     * Adds a cleanup trigger and a call_counts column to phonesLookup. It then recreates the two
     * triggers that set call_counts to the number of calls rows matching each number.
     */
    @Override
    protected void createPhonesLookup(SQLiteDatabase db) {
        super.createPhonesLookup(db);
        String sql;

        // When a raw contact's contact_id is set to null, its phone rows, keyed by person equal to
        // the raw contact's _id, are deleted. Those numbers then stop appearing in number matches.
        sql = "CREATE TRIGGER smartDial_phonesLookup_delete_v2 " +
                "UPDATE OF contact_id ON raw_contacts "
                + "FOR EACH ROW "
                + "WHEN new.contact_id IS null "
                + "BEGIN  DELETE FROM phonesLookup WHERE person = new._id;END";
        db.execSQL(sql);

        // Adding a column that already exists makes SQLite throw. The exception is logged and
        // ignored so the trigger setup below still runs on a database that has the column.
        try {
            sql = "ALTER TABLE phonesLookup ADD call_counts INTEGER NOT NULL DEFAULT 0;";
            db.execSQL(sql);
        } catch (Exception e) {
            Log.d("SmartDialPluginICSPort", "column call_counts already exist");
        }

        // The CREATE TRIGGER statements below have no IF NOT EXISTS, so dropping first lets this
        // method run again on a database that already has both triggers.
        db.execSQL("DROP TRIGGER IF EXISTS smartDial_phonesLookup_update");
        db.execSQL("DROP TRIGGER IF EXISTS smartDial_phonesLookup_update_V2");

        // After each new call, counts the calls whose number equals the new number under
        // PHONE_NUMBERS_EQUAL and writes that count into every phonesLookup row with an equal
        // number. Example: a third call to a number sets call_counts to 3 on each matching row.
        // The count is recomputed from the whole table rather than incremented, so it reflects the
        // calls table as it stands at that moment.
        sql = "CREATE TRIGGER smartDial_phonesLookup_update " +
                "AFTER INSERT ON calls "
                + "BEGIN "
                + " UPDATE phonesLookup SET call_counts = "
                + " (SELECT COUNT(*) FROM calls WHERE PHONE_NUMBERS_EQUAL(calls.number, new.number, 0 )) "
                + "WHERE PHONE_NUMBERS_EQUAL(phonesLookup.number, new.number, 0); " + "END";
        db.execSQL(sql);

        // The same recount after a call row is deleted, using the deleted row's number. Deleting
        // the only call to a number sets its count to 0.
        sql = "CREATE TRIGGER smartDial_phonesLookup_update_V2 " +
                "AFTER DELETE ON calls "
                + "BEGIN "
                + " UPDATE phonesLookup SET call_counts = "
                + " (SELECT COUNT(*) FROM calls WHERE PHONE_NUMBERS_EQUAL(calls.number, old.number, 0 )) "
                + "WHERE PHONE_NUMBERS_EQUAL(phonesLookup.number, old.number, 0); " + "END";
        db.execSQL(sql);
    }

    /**
     * Returns a SQL query string in order to get a list of names, phone numbers
     * and phone types to be shown in the dialpad auto complete list.
     */
    private String getQueryString(int limit) {
        // SIM filter appended after "WHERE number IS NOT NULL ". It starts as a single space so
        // the SQL stays well formed when both cards are present.
        String haveSim = " ";

        // Exclude contacts stored on SIM cards that are not present
        if (!SimCardReceiver.hasIccCard1) {
            // Replaces rather than appends, because the starting value was only a space.
            haveSim = "AND isSim != 1 ";
        }

        if (!SimCardReceiver.hasIccCard2) {
            // Example: with both cards absent the filter is "AND isSim != 1 AND isSim != 2 "; with
            // only card 2 absent it is " AND isSim != 2 ".
            haveSim = haveSim + "AND isSim != 2 ";
        }

        // Two branches are joined by UNION. The first keeps one dialerlookup row per contact
        // (GROUP BY source) whose sort_by equals the helper's value and whose token matches the
        // regexp, then LEFT JOINs that raw contact's phone rows. The second keeps phonesLookup
        // rows whose number starts with either LIKE prefix and attaches a token row of the owning
        // raw contact, one row per number. Placeholders bind in order: regexp, raw prefix,
        // country-code prefix, raw pattern for the position weight. date and dial_count are
        // constants here and do not change the order. Every caller passes limit -1, which SQLite
        // treats as no limit.
        return new String("SELECT _id, call_id, name_token, name, pos, date,"
                + " type, number, lookup, photo_id, isSim, birthday, sim_index, city_id,"
                + " dial_count, is_primary, label, numberType, countryiso, times_contacted,"
                + " call_counts FROM ("
                + "      SELECT dialerTable.source AS _id, dialerTable.lookup, dialerTable.photo_id,"
                + " dialerTable.isSim, dialerTable.birthday, token AS name_token,"
                + " dialerTable.display_name AS name,"
                + "          phoneslookup.number AS number, pos,"
                + " 0 AS call_id, -1 AS date, 1 AS type,"
                + " -1 AS sim_index, NULL AS city_id, 0 AS dial_count, -1 AS is_primary,"
                + " NULL AS numberType, NULL AS label, NULL AS countryiso,"
                + " dialerTable.times_contacted, phoneslookup.call_counts"
                + " FROM "
                + "     (SELECT source, lookup, photo_id, isSim, birthday, pos, token,"
                + " raw_contacts_id, display_name, times_contacted"
                + " FROM "
                + "     dialerlookup WHERE sort_by = " + mSortByHelper.getSortByString()
                + " AND _SMARTDIAL_REGEXP( ? , token ) GROUP BY source ) AS dialerTable "
                + "     LEFT JOIN phoneslookup ON dialerTable.raw_contacts_id = phoneslookup.person"
                + "     "
                + "     UNION"
                + "     "
                + "     SELECT dialerTable.source AS _id, dialerTable.lookup, dialerTable.photo_id,"
                + " dialerTable.isSim, dialerTable.birthday, token AS name_token,"
                + " dialerTable.display_name AS name,"
                + "         phoneTable.number AS number, NULL AS pos,"
                + " 0 AS call_id, -1 AS date, 1 AS type, "
                + "-1 AS sim_index, NULL AS city_id, 0 AS dial_count, -1 AS is_primary,"
                + " NULL AS numberType, NULL AS label, NULL AS countryiso,"
                + " dialerTable.times_contacted, phoneTable.call_counts"
                + " FROM "
                + "     (SELECT * FROM phoneslookup WHERE ( phoneslookup.number LIKE ? OR phoneslookup.number LIKE ? ) ORDER BY _id ) AS phoneTable"
                + "     LEFT JOIN (SELECT * FROM dialerlookup ) AS dialerTable ON dialerTable.raw_contacts_id = phoneTable.person"
                + "     GROUP BY number"
                + " ) WHERE number IS NOT NULL "
                + haveSim
                + "ORDER BY times_contacted DESC, call_counts DESC,"
                + " date DESC, dial_count DESC, _SMARTDIAL_POSITION_WEIGHT(name_token, ? , pos) ASC,"
                + " UPPER(name) ASC, is_primary DESC LIMIT "
                + limit
                + ";");
    }

    /**
     * Same two-branch query as getQueryString(int) but without the position-weight ordering key.
     * It therefore binds three placeholders: the sequence regexp, the raw prefix and the
     * country-code prefix. queryInternal uses it for patterns longer than REGEXP_QUERY_LIMIT.
     */
    private String getQueryStringWithoutRegExp(int limit) {
        // Same SIM filter construction as in getQueryString(int).
        String haveSim = " ";

        if (!SimCardReceiver.hasIccCard1) {
            haveSim = "AND isSim != 1 ";
        }

        if (!SimCardReceiver.hasIccCard2) {
            haveSim = haveSim + "AND isSim != 2 ";
        }
        // When times_contacted and call_counts are equal, rows fall back to the upper-cased name
        // and then to is_primary.
        return new String("SELECT _id, call_id, name_token, name, pos, date,"
                + " type, number, lookup, photo_id, isSim, birthday, sim_index, city_id,"
                + " dial_count, is_primary, label, numberType, countryiso, times_contacted,"
                + " call_counts FROM ("
                + "      SELECT dialerTable.source AS _id, dialerTable.lookup,"
                + " dialerTable.photo_id, dialerTable.isSim, dialerTable.birthday,"
                + " token AS name_token, dialerTable.display_name AS name, "
                + " phoneslookup.number AS number,"
                + " pos, 0 AS call_id, -1 AS date, 1 AS type,  "
                + "-1 AS sim_index, NULL AS city_id, 0 AS dial_count, -1 AS is_primary,"
                + " NULL AS numberType, NULL AS label, NULL AS countryiso,"
                + " dialerTable.times_contacted, phoneslookup.call_counts"
                + " FROM "
                + "      (SELECT source, lookup, photo_id, isSim, birthday, pos, token,"
                + " raw_contacts_id,"
                + " display_name, times_contacted FROM "
                + "dialerlookup WHERE sort_by = "
                + mSortByHelper.getSortByString()
                + " AND _SMARTDIAL_REGEXP( ? , token ) GROUP BY source ) AS dialerTable "
                + "      LEFT JOIN phoneslookup ON dialerTable.raw_contacts_id = phoneslookup.person"
                + "      "
                + "      UNION"
                + "      "
                + "      SELECT dialerTable.source AS _id, dialerTable.lookup,"
                + " dialerTable.photo_id, dialerTable.isSim, dialerTable.birthday,"
                + " token AS name_token, dialerTable.display_name AS name, "
                + "         phoneTable.number AS number, NULL AS pos,"
                + " 0 AS call_id, -1 AS date, 1 AS type, -1 AS sim_index, "
                + "NULL AS city_id, 0 AS dial_count, -1 AS is_primary, NULL AS numberType,"
                + " NULL AS label, NULL AS countryiso, dialerTable.times_contacted,"
                + " phoneTable.call_counts"
                + " FROM "
                + "      (SELECT * FROM phoneslookup WHERE ( phoneslookup.number LIKE ? OR phoneslookup.number LIKE ? ) ORDER BY _id ) AS phoneTable"
                + "      LEFT JOIN (SELECT * FROM dialerlookup ) AS dialerTable ON dialerTable.raw_contacts_id = phoneTable.person"
                + "     GROUP BY number"
                + " ) WHERE number IS NOT NULL "
                + haveSim
                + "ORDER BY times_contacted DESC, call_counts DESC,"
                + " date DESC, dial_count DESC, "
                + "UPPER(name) ASC, is_primary DESC LIMIT "
                + limit + ";");
    }

    /**
     * Combines name-token matches with unnamed call-history numbers. The first branch is the
     * dialerlookup regexp match. The second returns one row per lastCalls number that starts with
     * the LIKE prefix and has a null name, with MAX(_id) as call_id and the stored count as
     * dial_count. It binds two placeholders, the header regexp and the raw prefix, and is built
     * only on the zh_CN path of queryInternal.
     */
    private String getQueryStringHeaderOnly(int limit) {
        // Same SIM filter construction as in getQueryString(int).
        String haveSim = " ";

        if (!SimCardReceiver.hasIccCard1) {
            haveSim = "AND isSim != 1 ";
        }

        if (!SimCardReceiver.hasIccCard2) {
            haveSim = haveSim + "AND isSim != 2 ";
        }
        // Call-history rows carry isSim 0, so neither SIM filter removes them, and times_contacted
        // -1 with call_counts 0. Because times_contacted is the first sort key, any contact row
        // whose times_contacted is 0 or more sorts above every call-history row.
        return new String("SELECT _id, call_id, name_token, name, pos, date,"
                + " type, number, lookup, photo_id, isSim, birthday, sim_index, city_id,"
                + " dial_count, is_primary, label, numberType, countryiso, times_contacted,"
                + " call_counts FROM ("
                + "      SELECT dialerTable.source AS _id, dialerTable.lookup, dialerTable.photo_id,"
                + " dialerTable.isSim, dialerTable.birthday, token AS name_token,"
                + " dialerTable.display_name AS name, "
                + " phoneslookup.number AS number,"
                + " pos, 0 AS call_id, -1 AS date, 1 AS type, -1 AS sim_index, "
                + " NULL AS city_id, 1 AS dial_count,  -1 AS is_primary,"
                + " NULL AS numberType, NULL AS label, NULL AS countryiso,"
                + " dialerTable.times_contacted, phoneslookup.call_counts"
                + " FROM "
                + "      (SELECT source, lookup, photo_id, isSim, birthday, pos, token,"
                + " raw_contacts_id,"
                + " display_name, times_contacted FROM "
                + "dialerlookup WHERE sort_by = "
                + mSortByHelper.getSortByString()
                + " AND _SMARTDIAL_REGEXP( ? , token ) GROUP BY source ) AS dialerTable "
                + "      LEFT JOIN phoneslookup ON dialerTable.raw_contacts_id = phoneslookup.person"
                + "      "
                + "      UNION"
                + "      "
                + "      SELECT 0 as _id, NULL AS lookup, -1 AS photo_id,"
                + " 0 AS isSim, -1 AS birthday,NULL AS name_token, NULL AS name, number,"
                + " null AS pos, MAX(_id) AS call_id, date, type,"
                + " -1 AS sim_index, NULL AS city_id, count AS dial_count, 0 AS is_primary,"
                + " 0 AS numberType, NULL AS label, NULL AS countryiso, -1 AS times_contacted,"
                + " 0 AS call_counts"
                + " FROM lastCalls"
                + "      WHERE number LIKE ? AND name IS NULL"
                + "     GROUP BY number"
                + " ) WHERE number IS NOT NULL "
                + haveSim
                + "ORDER BY times_contacted DESC, call_counts DESC,"
                + " UPPER(name) ASC, is_primary DESC LIMIT "
                + limit + ";");
    }

    /**
     * Its dialerlookup branch keeps tokens that match the first regexp (the loose one) but not the
     * second (the header one). The IS 0 test leaves out tokens the header query already matched,
     * so the merged cursor does not repeat them. The phone-number branch is the same as in
     * getQueryString(int). It binds four placeholders: loose regexp, header regexp, raw prefix,
     * country-code prefix.
     */
    private String getQueryStringForCN(int limit) {
        // Same SIM filter construction as in getQueryString(int).
        String haveSim = " ";

        if (!SimCardReceiver.hasIccCard1) {
            haveSim = "AND isSim != 1 ";
        }

        if (!SimCardReceiver.hasIccCard2) {
            haveSim = haveSim + "AND isSim != 2 ";
        }
        // Ordered like getQueryStringWithoutRegExp, with no position-weight key.
        return new String("SELECT _id, call_id, name_token, name, pos, date,"
                + " type, number, lookup, photo_id, isSim, birthday, sim_index, city_id,"
                + " dial_count, is_primary, label, numberType, countryiso, times_contacted,"
                + " call_counts FROM ("
                + "      SELECT dialerTable.source AS _id, dialerTable.lookup, dialerTable.photo_id,"
                + " dialerTable.isSim, dialerTable.birthday, token AS name_token,"
                + " dialerTable.display_name AS name, "
                + " phoneslookup.number AS number,"
                + " pos, 0 AS call_id, -1 AS date, 1 AS type, "
                + "-1 AS sim_index, NULL AS city_id, 0 AS dial_count, -1 AS is_primary,"
                + " NULL AS numberType, NULL AS label, NULL AS countryiso,"
                + " dialerTable.times_contacted, phoneslookup.call_counts"
                + " FROM "
                + "      (SELECT source, lookup, photo_id, isSim, birthday, pos, token,"
                + " raw_contacts_id,"
                + " display_name, times_contacted FROM "
                + "dialerlookup WHERE sort_by = "
                + mSortByHelper.getSortByString()
                + " AND ( _SMARTDIAL_REGEXP( ? , token ) AND _SMARTDIAL_REGEXP( ? , token ) IS 0 ) GROUP BY source ) AS dialerTable "
                + "      LEFT JOIN phoneslookup ON dialerTable.raw_contacts_id = phoneslookup.person"
                + "      "
                + "      UNION"
                + "      "
                + "      SELECT dialerTable.source AS _id, dialerTable.lookup,"
                + " dialerTable.photo_id, dialerTable.isSim, dialerTable.birthday,"
                + " token AS name_token, dialerTable.display_name AS name, "
                + "         phoneTable.number AS number, NULL AS pos, 0 AS call_id,"
                + " -1 AS date, 1 AS type, -1 AS sim_index, "
                + "NULL AS city_id, 0 AS dial_count, -1 AS is_primary, NULL AS numberType,"
                + " NULL AS label, NULL AS countryiso, dialerTable.times_contacted, phoneTable.call_counts"
                + " FROM "
                + "      (SELECT * FROM phoneslookup WHERE ( phoneslookup.number LIKE ? OR phoneslookup.number LIKE ? ) ORDER BY _id ) phoneTable"
                + "       LEFT JOIN (SELECT * FROM dialerlookup) AS dialerTable ON dialerTable.raw_contacts_id = phoneTable.person"
                + "     GROUP BY number"
                + " ) WHERE number IS NOT NULL "
                + haveSim
                + "ORDER BY times_contacted DESC, call_counts DESC,"
                + " date DESC, dial_count DESC, "
                + "UPPER(name) ASC, is_primary DESC LIMIT "
                + limit + ";");
    }

    /**
     * Returns a SQL query string in order to get a list of names, phone numbers
     * and phone types to be shown in the handwrite auto complete list.
     */
    private String getQueryStringForHandwrite(String selection, int limit) {
        // Always gets a value below. With no selection the filter is date IS NOT NULL; otherwise
        // the caller's selection text is appended unchanged after AND, and its placeholders are
        // bound from the selectionArgs passed to rawQuery.
        String selectionClause = null;

        if (selection == null) {
            selectionClause = new String(" AND date IS NOT NULL ");
        } else {
            selectionClause = " AND " + selection;
        }

        // Unlike the dial-pad builders, these SIM filters begin with a space because they follow
        // the selection text rather than a bare space.
        if (!SimCardReceiver.hasIccCard1) {
            selectionClause = selectionClause + " AND isSim != " + 1;
        }

        if (!SimCardReceiver.hasIccCard2) {
            selectionClause = selectionClause + " AND isSim != " + 2;
        }
        // Reads every phonesLookup row in _id order and joins the data row with the same _id for
        // number, type and label. It then joins the raw contact, its contact and the contact's
        // name raw contact, and the name column is the sort helper's display-name expression. Rows
        // whose data1 is null are dropped by the outer WHERE. No regexp or LIKE is applied, so the
        // selection is the only filter besides SIM.
        return new String("SELECT _id, call_id, name_token, name, NULL AS pos, date,"
                + " type, number, lookup, photo_id, isSim,"
                + " birthday, normalize_number, sim_index, city_id,"
                + "dial_count, is_primary, label, numberType, countryiso,"
                + " times_contacted, call_counts FROM ("
                + "      SELECT contacts._id, contacts.lookup, contacts.photo_id, contacts.isSim,"
                + " contacts.birthday, NULL AS name_token,  "
                + mSortByHelper.getDiaplayNameString()
                + " AS name, data1 AS number, "
                + "     0 AS call_id, -1 AS date, 1 AS type, phoneslookup.number AS normalize_number,"
                + " -1 AS sim_index, NULL AS city_id, 0 AS dial_count, data.is_primary,"
                + " data2 AS numberType, data3 AS label, NULL AS countryiso, contacts.times_contacted,"
                + " phoneslookup.call_counts"
                + " FROM "
                + "     ( SELECT * FROM phoneslookup ORDER BY _id ) phoneslookup "
                + "      LEFT JOIN data ON phoneslookup._id = data._id"
                + "     LEFT JOIN ( SELECT _id, contact_id FROM raw_contacts )raw_contacts_Table"
                + " ON phoneslookup.person = raw_contacts_Table._id"
                + "     LEFT JOIN contacts ON raw_contacts_Table.contact_id = contacts._id     "
                + " LEFT JOIN raw_contacts ON raw_contacts._id = contacts.name_raw_contact_id )"
                + " WHERE number IS NOT NULL" + selectionClause + " "
                + "ORDER BY times_contacted DESC, call_counts DESC,"
                + " UPPER(name) ASC, is_primary "
                + "DESC LIMIT " + limit + ";");
    }

    /**
     * Returns a SQL query string in order to get a list of names, phone numbers
     * and phone types to be shown in the dialer auto complete list.
     */
    private String getQueryString(String selection, int limit) {
        // Same selection and SIM construction as getQueryStringForHandwrite. With a null selection
        // only rows with a date are kept.
        String selectionClause = null;

        if (selection == null) {
            selectionClause = new String(" AND date IS NOT NULL ");
        } else {
            selectionClause = " AND " + selection;
        }

        if (!SimCardReceiver.hasIccCard1) {
            selectionClause = selectionClause + " AND isSim != " + 1;
        }

        if (!SimCardReceiver.hasIccCard2) {
            selectionClause = selectionClause + " AND isSim != " + 2;
        }

        // Built only from the calls table. The first branch groups calls with contact_id 0 by
        // number and block and takes the newest call (max _id) and the count. It renames block to
        // contact_id, keeps groups where that is above 0 and joins contacts. The second branch
        // groups the same calls by number alone and keeps unnamed groups as rows with _id 0.
        // Example: three unnamed calls to one number with block 0 give one row, from the second
        // branch only, with dial_count 3. The outer GROUP BY call_id merges a call returned by
        // both branches.
        return new String("SELECT _id, call_id, name_token, name, NULL AS pos, date,"
                + " type, number, lookup, photo_id, isSim, birthday, "
                + "normalize_number, sim_index, city_id ,dial_count, is_primary, label,"
                + " numberType, countryiso FROM ("
                + "      SELECT lastCalls.contact_id AS _id, contacts.lookup, contacts.photo_id,"
                + " contacts.isSim, contacts.birthday, NULL AS name_token, lastcalls.name AS name ,"
                + " lastcalls.number AS number,  "
                + "    lastCalls._id AS call_id, lastCalls.date, lastCalls.type,"
                + " lastcalls.number AS normalize_number, lastCalls.sim_index, lastCalls.city_id,"
                + " lastCalls.count AS dial_count, 0 AS is_primary, lastCalls.numbertype"
                + " AS numberType, lastCalls.numberlabel AS label, lastCalls.countryiso"
                + " AS countryiso FROM "
                + "     (SELECT call_id AS _id, number, name, date, type, sim_index, city_id,"
                + "dial_count AS count, contact_id, numbertype, numberlabel, countryiso FROM ("
                + "         SELECT max(_id) as call_id, name, number, sim_index, city_id,"
                + "count(*) AS dial_count, block AS contact_id, countryiso FROM calls"
                + "         WHERE contact_id = 0 GROUP BY number, block ) resultTable"
                + "         LEFT JOIN (select _id, date, type, numbertype, numberlabel FROM calls) "
                + "mergeCallsTable ON resultTable.call_id = mergeCallsTable._id"
                + "      WHERE contact_id > 0 ) lastCalls"
                + "     LEFT JOIN contacts ON lastCalls.contact_id = contacts._id"
                + "      UNION"
                + "     SELECT 0 AS _id, NULL AS lookup, -1 AS photo_id, 0 AS isSim,"
                + " -1 AS birthday, NULL AS name_token, NULL AS name, number,"
                + " lastCalls._id AS call_id, date, type, number AS normalize_number,"
                + " sim_index, city_id, count AS dial_count, 0 AS is_primary,"
                + " 0 AS numberType, NULL AS label, lastCalls.countryiso AS countryiso FROM "
                + "     (SELECT call_id AS _id, number, name, date, type, sim_index,"
                + " city_id,dial_count AS count, contact_id, countryiso FROM ("
                + "         SELECT max(_id) as call_id, name, number, sim_index, city_id,"
                + "count(*) AS dial_count, block AS contact_id, countryiso FROM calls"
                + "         WHERE contact_id = 0 GROUP BY number ) resultTable"
                + "         LEFT JOIN (select _id, date, type FROM calls ) mergeCallsTable"
                + " ON resultTable.call_id = mergeCallsTable._id "
                + "      WHERE name IS NULL ) lastCalls"
                + " ) WHERE number IS NOT NULL "
                + selectionClause
                + " GROUP BY call_id ORDER BY"
                + "  date DESC, dial_count DESC, UPPER(name) ASC, is_primary DESC LIMIT "
                + limit + ";");
    }

    /**
     * Resets the shared sort helper first so a sort chosen by an earlier call never carries over;
     * the two name-sort codes then set it again before querying. Any other match code returns
     * null. Returned cursors are left open for the caller to close.
     */
    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs,
            int match) {
        Cursor returnCursor = null;

        mSortByHelper.setSortByNameDefault();

        switch (match) {
            case 45:
                mSortByHelper.setSortByDisplayName();
                returnCursor = queryInternal(db, uri, selection, selectionArgs, match);
                break;
            case 50:
                mSortByHelper.setSortByDisplayNameAlt();
                returnCursor = queryInternal(db, uri, selection, selectionArgs, match);
                break;
            case 53:
                returnCursor = syncToken(db);
                break;
            case 54:
                // The last path segment is the mode; syncTokenForSetting calls equals on it, so a
                // URI without one would fail there.
                String mode = uri.getLastPathSegment();
                returnCursor = syncTokenForSetting(db, mode);
                break;
        }

        return returnCursor;
    }

    /**
     * Reinstalls the two raw_contacts tokenizing triggers with the language helper's current
     * locale value, then empties dialerLookup. It returns the _id and display_name of every raw
     * contact not marked deleted, which are the raw contacts whose token rows were just removed.
     */
    private Cursor syncToken(SQLiteDatabase db) {
        long startTime = System.currentTimeMillis();
        // Dropped first because the CREATE TRIGGER statements below have no IF NOT EXISTS.
        db.execSQL("DROP TRIGGER IF EXISTS smartDial_dialerLookup_insert");
        db.execSQL("DROP TRIGGER IF EXISTS smartDial_dialerLookup_update");

        String sql;
        // Insert trigger
        sql = "CREATE TRIGGER smartDial_dialerLookup_insert UPDATE OF contact_id ON raw_contacts "
                + "FOR EACH ROW "
                + "WHEN (new.contact_id IS NOT null "
                + "AND new.display_name IS NOT null) "
                + "BEGIN  SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id, "
                + "new.display_name, 0," + mLangTypeHelper.getLocale()
                + " , new._id, new.display_name " + "); UPDATE dialerlookup "
                + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                + "FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; END";

        // Same insert trigger as in createDialerLookup, rebuilt so the locale value concatenated
        // into it is the current one.
        db.execSQL(sql);

        sql = "CREATE TRIGGER smartDial_dialerLookup_update UPDATE OF display_name ON raw_contacts "
                + "FOR EACH ROW "
                + "WHEN (new.contact_id != 0 "
                + "AND new.display_name IS NOT null) "
                + "BEGIN  DELETE FROM dialerLookup WHERE source = old.contact_id; "
                + "SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id,"
                + " new.display_name, 0,"
                + mLangTypeHelper.getLocale()
                + ", new._id,"
                + " new.display_name); UPDATE dialerlookup "
                + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                + "FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; "
                + " UPDATE dialerlookup SET display_name =  (SELECT dl.display_name FROM  "
                + "(SELECT display_name, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                + "WHERE dialerlookup.raw_contacts_id = new._id; END";

        // This update trigger also copies display_name from the contact, which the
        // createDialerLookup version does not.
        db.execSQL(sql);

        // The triggers are rebuilt before the table is emptied. The DELETE fires none of the
        // triggers created in this class, since they all watch raw_contacts, contacts or calls.
        db.execSQL("DELETE FROM dialerLookup ");

        // The logged time covers dropping and recreating the triggers as well as the delete.
        startTime = System.currentTimeMillis() - startTime;
        Log.d("SmartDialPluginICSPort", "delete table time = " + String.valueOf(startTime));

        // Only rows with deleted = 0; the cursor is returned open and unread.
        sql = "SELECT _id, display_name FROM raw_contacts WHERE deleted = 0 ";

        Cursor c = db.rawQuery(sql, null);

        return c;
    }

    /**
     * Works like syncToken, except that the tokenizer's locale argument comes from mode instead of
     * the language helper. "1" gives 3, "2" gives 2, "3" gives 1, and any other string gives 0.
     * mode must not be null, since equals is called on it.
     */
    private Cursor syncTokenForSetting(SQLiteDatabase db, String mode) {
        long startTime = System.currentTimeMillis();
        db.execSQL("DROP TRIGGER IF EXISTS smartDial_dialerLookup_insert");
        db.execSQL("DROP TRIGGER IF EXISTS smartDial_dialerLookup_update");

        String sql;
        // Insert trigger
        if (mode.equals("1")) {
            // Mode "1": both triggers pass 3 as the tokenizer's fifth argument.
            sql = "CREATE TRIGGER smartDial_dialerLookup_insert UPDATE OF contact_id ON raw_contacts "
                    + "FOR EACH ROW "
                    + "WHEN (new.contact_id IS NOT null "
                    + "AND new.display_name IS NOT null) "
                    + "BEGIN  SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id, "
                    + "new.display_name, 0," + 3 + " , new._id, new.display_name " + "); "
                    + "UPDATE dialerlookup "
                    + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                    + "FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                    + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                    + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                    + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                    + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                    + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; END";

            db.execSQL(sql);

            sql = "CREATE TRIGGER smartDial_dialerLookup_update UPDATE OF display_name ON raw_contacts "
                    + "FOR EACH ROW "
                    + "WHEN (new.contact_id != 0 "
                    + "AND new.display_name IS NOT null) "
                    + "BEGIN  DELETE FROM dialerLookup WHERE source = old.contact_id; "
                    + "SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id,"
                    + " new.display_name, 0,"
                    + 3
                    + ", new._id,"
                    + " new.display_name ); UPDATE dialerlookup "
                    + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                    + "FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                    + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                    + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                    + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                    + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                    + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET display_name =  (SELECT dl.display_name FROM  "
                    + "(SELECT display_name, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; END";

            db.execSQL(sql);
        } else if (mode.equals("2")) {
            // Mode "2": both triggers pass 2.
            sql = "CREATE TRIGGER smartDial_dialerLookup_insert UPDATE OF contact_id ON raw_contacts "
                    + "FOR EACH ROW "
                    + "WHEN (new.contact_id IS NOT null "
                    + "AND new.display_name IS NOT null) "
                    + "BEGIN  SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id, "
                    + "new.display_name, 0," + 2 + " , new._id, new.display_name " + "); "
                    + "UPDATE dialerlookup "
                    + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                    + "FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                    + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                    + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                    + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                    + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                    + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; END";

            db.execSQL(sql);

            sql = "CREATE TRIGGER smartDial_dialerLookup_update UPDATE OF display_name ON raw_contacts "
                    + "FOR EACH ROW "
                    + "WHEN (new.contact_id != 0 "
                    + "AND new.display_name IS NOT null) "
                    + "BEGIN  DELETE FROM dialerLookup WHERE source = old.contact_id; "
                    + "SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id,"
                    + " new.display_name, 0,"
                    + 2
                    + ", new._id,"
                    + " new.display_name ); UPDATE dialerlookup "
                    + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                    + "FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                    + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                    + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                    + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                    + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                    + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET display_name =  (SELECT dl.display_name FROM  "
                    + "(SELECT display_name, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; END";

            db.execSQL(sql);
        } else if (mode.equals("3")) {
            // Mode "3": both triggers pass 1.
            sql = "CREATE TRIGGER smartDial_dialerLookup_insert UPDATE OF contact_id ON raw_contacts "
                    + "FOR EACH ROW "
                    + "WHEN (new.contact_id IS NOT null "
                    + "AND new.display_name IS NOT null) "
                    + "BEGIN  SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id, "
                    + "new.display_name, 0," + 1 + " , new._id, new.display_name " + "); "
                    + "UPDATE dialerlookup "
                    + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                    + "FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                    + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                    + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                    + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                    + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                    + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; END";

            db.execSQL(sql);

            sql = "CREATE TRIGGER smartDial_dialerLookup_update UPDATE OF display_name ON raw_contacts "
                    + "FOR EACH ROW "
                    + "WHEN (new.contact_id != 0 "
                    + "AND new.display_name IS NOT null) "
                    + "BEGIN  DELETE FROM dialerLookup WHERE source = old.contact_id; "
                    + "SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id,"
                    + " new.display_name, 0,"
                    + 1
                    + ", new._id,"
                    + " new.display_name ); UPDATE dialerlookup "
                    + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                    + "FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                    + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                    + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                    + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                    + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                    + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET display_name =  (SELECT dl.display_name FROM  "
                    + "(SELECT display_name, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; END";

            db.execSQL(sql);
        } else {
            // Any other mode, including an empty string, makes both triggers pass 0.
            sql = "CREATE TRIGGER smartDial_dialerLookup_insert UPDATE OF contact_id ON raw_contacts "
                    + "FOR EACH ROW "
                    + "WHEN (new.contact_id IS NOT null "
                    + "AND new.display_name IS NOT null) "
                    + "BEGIN  SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id, "
                    + "new.display_name, 0," + 0 + " , new._id, new.display_name " + "); "
                    + "UPDATE dialerlookup "
                    + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                    + "FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                    + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                    + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                    + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                    + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                    + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; END";

            db.execSQL(sql);

            sql = "CREATE TRIGGER smartDial_dialerLookup_update UPDATE OF display_name ON raw_contacts "
                    + "FOR EACH ROW "
                    + "WHEN (new.contact_id != 0 "
                    + "AND new.display_name IS NOT null) "
                    + "BEGIN  DELETE FROM dialerLookup WHERE source = old.contact_id; "
                    + "SELECT _SMARTDIAL_TOKENIZE('dialerLookup', new.contact_id,"
                    + " new.display_name, 0,"
                    + 0
                    + ", new._id,"
                    + " new.display_name ); UPDATE dialerlookup "
                    + "SET lookup =  (SELECT lookup FROM  (SELECT lookup, _id "
                    + "FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET photo_id =  (SELECT photo_id "
                    + "FROM  (SELECT photo_id, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET isSim =  (SELECT isSim FROM  "
                    + "(SELECT isSim, _id FROM contacts WHERE _id = new.contact_id) AS dl LEFT JOIN "
                    + "raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET birthday =  (SELECT birthday "
                    + "FROM  (SELECT birthday, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET times_contacted =  (SELECT dl.times_contacted FROM  "
                    + "(SELECT times_contacted, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; "
                    + " UPDATE dialerlookup SET display_name =  (SELECT dl.display_name FROM  "
                    + "(SELECT display_name, _id FROM contacts WHERE _id = new.contact_id) AS dl "
                    + "LEFT JOIN raw_contacts ON dl._id = raw_contacts.contact_id )  "
                    + "WHERE dialerlookup.raw_contacts_id = new._id; END";

            db.execSQL(sql);
        }

        // Emptied only after the triggers for the chosen mode are in place.
        db.execSQL("DELETE FROM dialerLookup ");

        startTime = System.currentTimeMillis() - startTime;
        // As in syncToken, the time covers trigger rebuilding and the delete.
        Log.d("SmartDialPluginICSPort", "delete table time = " + String.valueOf(startTime));

        // Same cursor as syncToken returns.
        sql = "SELECT _id, display_name FROM raw_contacts WHERE deleted = 0 ";

        Cursor c = db.rawQuery(sql, null);

        return c;
    }

    /**
     * Performs corresponding query based on the mode
     */
    private Cursor queryInternal(SQLiteDatabase db, Uri uri, String selection,
            String[] selectionArgs,
            int match) {
        // The segment count picks the path. Fewer than two segments returns null, exactly two runs
        // an unfiltered list, and more than two treats the last segment as the dialed pattern.
        int mPathSize = uri.getPathSegments().size();
        String pattern = null;
        String sql = null;
        String sqlHeaderOnly = null;
        String sqlCN = null;
        long startTime = 0;
        Cursor c = null;
        Cursor headerCursor = null;

        if (mPathSize < 2) {
            return null;
        } else if (mPathSize == 2) {
            /* return general query */
            if (selection == null) {
                // No selection: the call-history list from getQueryString(String, int), keeping
                // only rows with a date.
                sql = getQueryString(selection, -1);
            } else {
                // With a selection: the handwriting list over all phone rows, filtered by that
                // selection and its selectionArgs.
                sql = getQueryStringForHandwrite(selection, -1);
            }

            startTime = System.currentTimeMillis();

            c = db.rawQuery(sql, selectionArgs);
            Log.d("SmartDialPluginICSPort",
                    "database query time: " + (System.currentTimeMillis() - startTime));

            return c;
        } else {
            pattern = uri.getLastPathSegment();
            // Example: an eleven-character pattern exceeds the limit of 9 and is matched as a
            // sequence, while a nine-character one falls through to the locale-dependent queries.
            if (pattern.length() > REGEXP_QUERY_LIMIT) {
                // Asterisk replacement is applied only to the regexp input; the LIKE prefixes and
                // the country-code pattern are built from the raw pattern.
                String patternNoAsterisk = SmartDialQueryStringHelper.getReplaceAsterisk(pattern);
                String patternWithCountryIso;
                patternWithCountryIso = mCountryIsoHelper.getPatternWithCountryIso(pattern);

                // Generate RE for sequence query
                patternNoAsterisk = getRegexpPatternForSequence(patternNoAsterisk);
                sql = getQueryStringWithoutRegExp(-1);
                // The order matches the three placeholders: sequence regexp, raw prefix,
                // country-code prefix. The trailing % makes each LIKE a starts-with test, so
                // "0123%" matches numbers beginning with 0123.
                String[] args = new String[] { patternNoAsterisk, pattern + "%",
                        patternWithCountryIso + "%" };
                Log.d("SmartDialPluginICSPort", new StringBuilder("sql = ").append(sql).toString());
                startTime = System.currentTimeMillis();
                c = db.rawQuery(sql, args);
                Log.d("SmartDialPluginICSPort",
                        "database query time: " + (System.currentTimeMillis() - startTime));
                return c;
            }

            Configuration mConfig = new Configuration();
            Locale locale = mConfig.locale;
            // The default locale's string form is compared as the exact string zh_CN. Only that
            // value takes the header-plus-sequence path; every other locale uses the loose regexp
            // path.
            String localeName = Locale.getDefault().toString();
            if (localeName.equals("zh_CN")) {
                // Two copies of the same asterisk-replaced pattern: one becomes the strict header
                // regexp, the other the loose regexp.
                String patternNoAsterisk = SmartDialQueryStringHelper.getReplaceAsterisk(pattern);
                String patternNoAsteriskSequence = SmartDialQueryStringHelper
                        .getReplaceAsterisk(pattern);
                // Generate RE for header query
                String regExSql = getRegexpPatternForHeader(patternNoAsterisk);

                // Get number with country iso code
                String patternWithCountryIso = mCountryIsoHelper.getPatternWithCountryIso(pattern);

                // Generate RE loosely for query number
                patternNoAsteriskSequence = generateRELoosely(patternNoAsteriskSequence);

                sqlHeaderOnly = getQueryStringHeaderOnly(-1);
                // Binds the header regexp and the raw prefix used by the lastCalls LIKE.
                String[] headerOnlyArgs = new String[] { regExSql, pattern + "%" };
                // Runs immediately; this cursor is either returned or closed on every path below.
                headerCursor = db.rawQuery(sqlHeaderOnly, headerOnlyArgs);

                sqlCN = getQueryStringForCN(-1);
                // Loose regexp first and header regexp second, matching the include-then-exclude
                // order in getQueryStringForCN, followed by the two LIKE prefixes.
                String[] argsHeaderOnly = new String[] { patternNoAsteriskSequence, regExSql,
                        pattern + "%", patternWithCountryIso + "%" };
                Cursor cCN = db.rawQuery(sqlCN, argsHeaderOnly);

                // Each getCount runs its query to completion, and an empty cursor is dropped so
                // the caller receives only result sets with rows.
                boolean header = (headerCursor.getCount() != 0);
                boolean sequence = (cCN.getCount() != 0);

                // Header matches come first in the merged cursor. When both are empty, the empty
                // CN cursor is returned and the header cursor is closed, so exactly one open
                // cursor reaches the caller on every path.
                if (header && sequence) {
                    // MergeCursor presents the two cursors one after the other, and closing it
                    // closes both.
                    return new MergeCursor(new Cursor[] { headerCursor, cCN });
                } else if (header) {
                    cCN.close();
                    return headerCursor;
                } else {
                    headerCursor.close();
                    return cCN;
                }
            } else {
                String patternNoAsterisk = SmartDialQueryStringHelper.getReplaceAsterisk(pattern);

                // Get number with country iso code
                String patternWithCountryIso = mCountryIsoHelper.getPatternWithCountryIso(pattern);

                // Generate RE loosely for query number
                startTime = System.currentTimeMillis();
                // Timed apart from the query, so the log shows regexp building and database time
                // separately.
                patternNoAsterisk = generateRELoosely(patternNoAsterisk);
                Log.d("SmartDialPluginICSPort",
                        "generateRE time: " + (System.currentTimeMillis() - startTime));

                sql = getQueryString(-1);
                // Four values in placeholder order. The last one, the raw pattern, feeds
                // _SMARTDIAL_POSITION_WEIGHT in the ORDER BY.
                String[] args = new String[] { patternNoAsterisk, pattern + "%",
                        patternWithCountryIso + "%", pattern };
                Log.d("SmartDialPluginICSPort", new StringBuilder("sql = ").append(sql).toString());
                startTime = System.currentTimeMillis();
                c = db.rawQuery(sql, args);
                Log.d("SmartDialPluginICSPort",
                        "database query time: " + (System.currentTimeMillis() - startTime));
                return c;
            }
        }
    }

    /**
     * Generate regular expression for sequence query
     */
    private String getRegexpPatternForSequence(String pattern) {
        // pattern must be non-empty: with length 0 the else branch calls substring(0, 1), which
        // throws StringIndexOutOfBoundsException.
        int num = pattern.length();
        String tempRE = null;
        String strNum = null;
        String re = null;

        // This branch yields the same string the loop would with no iterations. Example: "5" gives
        // [@*,#PHS0-9]*H5[@*,#PHS0-9]*.
        if (num == 1) {
            strNum = pattern.substring(0, 1) + "[@*,#PHS0-9]*";
            re = "[@*,#PHS0-9]*H" + strNum;
        } else {
            strNum = pattern.substring(0, 1);
            // The first digit must come directly after an H.
            tempRE = "[@*,#PHS0-9]*H" + strNum;

            for (int i = 1; i < num; i++) {
                strNum = pattern.substring(i, i + 1);
                // Each later digit may follow an H or the previous digit directly, and nothing
                // else. Example: "52" gives [@*,#PHS0-9]*H5(H2|2)[@*,#PHS0-9]*.
                tempRE = tempRE + "(H" + strNum + "|" + strNum + ")";
            }

            // The trailing class allows any run of the listed characters after the last digit.
            re = tempRE + "[@*,#PHS0-9]*";
        }

        return re;
    }

    /**
     * Generate regular expression for header query
     */
    private String getRegexpPatternForHeader(String pattern) {
        // pattern must be non-empty for the same reason as in getRegexpPatternForSequence.
        int num = pattern.length();
        String tempRE = null;
        String strNum = null;
        String re = null;

        if (num == 1) {
            // Example: "5" gives [@*,#PHS0-9]*H5[@*,#PHS0-9]*, the same as the sequence form for
            // one digit.
            strNum = pattern.substring(0, 1) + "[@*,#PHS0-9]*";
            re = "[@*,#PHS0-9]*H" + strNum;
        } else {
            strNum = pattern.substring(0, 1);
            tempRE = "[@*,#PHS0-9]*H" + strNum;

            for (int i = 1; i < num; i++) {
                strNum = pattern.substring(i, i + 1);
                // Each later digit must come right after an H, optionally preceded by a run from a
                // class that has no H. Example: "52" gives
                // [@*,#PHS0-9]*H5(([@*,#PS0-9]*H)2)[@*,#PHS0-9]*, so a 2 directly after the 5 does
                // not satisfy the group, unlike in the sequence form.
                tempRE = tempRE + "(([@*,#PS0-9]*H)" + strNum + ")";
            }

            re = tempRE + "[@*,#PHS0-9]*";
        }

        return re;
    }

    /**
     * Calculate regular expression for querying number.
     */
    private String generateRELoosely(String str) {
        // str must be non-empty; a length of 0 reaches substring(0, 1) and throws.
        int num = str.length();
        String tempRE = null;
        String strNum = null;
        String re = null;

        if (num == 1) {
            // The leading and trailing classes here contain no comma or asterisk, unlike those of
            // the other two builders.
            strNum = str.substring(0, 1) + "[@#PSH0-9]*";
            re = "[@#PSH0-9]*H" + strNum;
        } else {
            strNum = str.substring(0, 1);
            tempRE = "[@#PSH0-9]*H" + strNum;

            for (int i = 1; i < num; i++) {
                strNum = str.substring(i, i + 1);
                // Each later digit either follows the previous one directly or comes after any run
                // of class characters ending in H, and that run may itself contain digits.
                // Example: "52" gives [@#PSH0-9]*H5(([@#PS0-9H]*H)2|2)[@#PSH0-9]*.
                tempRE = tempRE + "(([@#PS0-9H]*H)" + strNum + "|" + strNum + ")";
            }

            // The trailing class lets any further characters from the set follow the last digit.
            re = tempRE + "[@#PSH0-9]*";
        }

        return re;
    }
}
