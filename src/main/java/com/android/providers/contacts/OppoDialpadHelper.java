/*
 * Builds SQLite query text for a dialpad contact search. Each getTable method returns one SELECT
 * that yields the same twelve columns (contact id, display name, visibility, sort key, times
 * contacted, starred, photo id, lookup key, phone number, phone type, custom label, index_type).
 * Its rows are the phone rows of non-deleted raw contacts that match the typed input by name
 * index, phone number, name_lookup or spell text. Wrapper methods join several such SELECTs with
 * UNION and sort by times contacted and starred descending, then by index_type and sort key
 * ascending, so a lower index_type ranks a kind of match higher. The input is spliced into
 * template strings after its single quotes are doubled, and the number and special-entry templates
 * read system properties and the current locale on each call. The wrapped results are
 * parenthesized text meant to be used as a subquery.
 */
package com.android.providers.contacts;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;

import java.util.Locale;

/**
 * Holds only static nested classes and constant interfaces, so there is no per-instance state; the
 * one mutable static is the number template field inside ClausesNumber.
 */
class OppoDialpadHelper {
    private static final String TAG = "OppoDialpadHelper";

    /**
     * Groups the query builders; each nested class returns SQL text on demand and keeps nothing
     * between calls apart from ClausesNumber's template field.
     */
    public static final class DialPadTable {
        /**
         * Returns the locale of the current global configuration, fetched through a remote call to
         * the activity manager; when that call throws RemoteException the result is null rather
         * than a default locale.
         */
        public static Locale getCurrentLocale() {
            Locale mCurrentLocale = null;
            try {
                IActivityManager am = ActivityManagerNative.getDefault();
                Configuration config = am.getConfiguration();
                mCurrentLocale = config.locale;
                return mCurrentLocale;
            } catch (RemoteException e) {
                return mCurrentLocale;
            }
        }

        /**
         * Combines the name-index branch, the phone-number branch and the name_lookup branch for
         * one input, then collapses duplicates. The same string feeds all three: it is normalized
         * for the two name branches and only quote-escaped for the number branch.
         */
        public static class ClausesBurmaRegionAll {
            public static String getWrappedTable(String pinyin, int contacts_type) {
                StringBuffer statement = new StringBuffer();
                statement.append("( ");
                statement.append("select ");
                statement.append("_id,display_name,contact_in_visible_group,sort_key,times_contacted,starred,photo_id,lookup,phone_number,phone_type,phone_type_custom,index_type ");
                // The inner UNION already drops rows identical in all twelve columns. Positions 5,
                // 6 and 4 in the positional ORDER BY are times_contacted, starred and sort_key, so
                // adding or moving a column in any branch changes what is sorted.
                statement.append("from ( ").append(ClausesPinYing.getTable(pinyin)).append(" UNION ").append(ClausesNumber.getTable(pinyin)).append(" UNION ").append(ClausesForeignContactsName.getTable(pinyin, contacts_type)).append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC").append(" ) ");
                // Rows for the same contact and phone number that differ only in sort_key,
                // times_contacted, starred or index_type collapse into one, and SQLite takes those
                // ungrouped values from one of the grouped rows. For example, a contact whose name
                // and number both match "54" has an order_index type row and a 500 or 600 row, and
                // these become one.
                statement.append("group by _id,display_name,contact_in_visible_group,phone_number,phone_type,phone_type_custom,photo_id,lookup ");
                // SQL keeps no row order through GROUP BY, so the outer query sorts again to fix
                // the final order.
                statement.append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC");
                statement.append(" ) ");
                return statement.toString();
            }
        }

        /**
         * Builds exactly the same text as ClausesBurmaRegionAll.getWrappedTable: three branches,
         * grouping by contact and phone, then the positional sort.
         */
        public static class ClausesArabRegionAll {
            public static String getWrappedTable(String pinyin, int contacts_type) {
                StringBuffer statement = new StringBuffer();
                statement.append("( ");
                statement.append("select ");
                statement.append("_id,display_name,contact_in_visible_group,sort_key,times_contacted,starred,photo_id,lookup,phone_number,phone_type,phone_type_custom,index_type ");
                statement.append("from ( ").append(ClausesPinYing.getTable(pinyin)).append(" UNION ").append(ClausesNumber.getTable(pinyin)).append(" UNION ").append(ClausesForeignContactsName.getTable(pinyin, contacts_type)).append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC").append(" ) ");
                statement.append("group by _id,display_name,contact_in_visible_group,phone_number,phone_type,phone_type_custom,photo_id,lookup ");
                statement.append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC");
                statement.append(" ) ");
                return statement.toString();
            }
        }

        /**
         * Builds the same text as ClausesBurmaRegionAll.getWrappedTable; only the class name
         * differs.
         */
        public static class ClausesIndonesianRegionAll {
            public static String getWrappedTable(String pinyin, int contacts_type) {
                StringBuffer statement = new StringBuffer();
                statement.append("( ");
                statement.append("select ");
                statement.append("_id,display_name,contact_in_visible_group,sort_key,times_contacted,starred,photo_id,lookup,phone_number,phone_type,phone_type_custom,index_type ");
                statement.append("from ( ").append(ClausesPinYing.getTable(pinyin)).append(" UNION ").append(ClausesNumber.getTable(pinyin)).append(" UNION ").append(ClausesForeignContactsName.getTable(pinyin, contacts_type)).append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC").append(" ) ");
                statement.append("group by _id,display_name,contact_in_visible_group,phone_number,phone_type,phone_type_custom,photo_id,lookup ");
                statement.append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC");
                statement.append(" ) ");
                return statement.toString();
            }
        }

        /**
         * Builds the same text as ClausesBurmaRegionAll.getWrappedTable; only the class name
         * differs.
         */
        public static class ClausesVietnameseRegionAll {
            public static String getWrappedTable(String pinyin, int contacts_type) {
                StringBuffer statement = new StringBuffer();
                statement.append("( ");
                statement.append("select ");
                statement.append("_id,display_name,contact_in_visible_group,sort_key,times_contacted,starred,photo_id,lookup,phone_number,phone_type,phone_type_custom,index_type ");
                statement.append("from ( ").append(ClausesPinYing.getTable(pinyin)).append(" UNION ").append(ClausesNumber.getTable(pinyin)).append(" UNION ").append(ClausesForeignContactsName.getTable(pinyin, contacts_type)).append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC").append(" ) ");
                statement.append("group by _id,display_name,contact_in_visible_group,phone_number,phone_type,phone_type_custom,photo_id,lookup ");
                statement.append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC");
                statement.append(" ) ");
                return statement.toString();
            }
        }

        /**
         * Builds the same text as ClausesBurmaRegionAll.getWrappedTable; only the class name
         * differs.
         */
        public static class ClausesTaiwanRegionAll {
            public static String getWrappedTable(String pinyin, int contacts_type) {
                StringBuffer statement = new StringBuffer();
                statement.append("( ");
                statement.append("select ");
                statement.append("_id,display_name,contact_in_visible_group,sort_key,times_contacted,starred,photo_id,lookup,phone_number,phone_type,phone_type_custom,index_type ");
                statement.append("from ( ").append(ClausesPinYing.getTable(pinyin)).append(" UNION ").append(ClausesNumber.getTable(pinyin)).append(" UNION ").append(ClausesForeignContactsName.getTable(pinyin, contacts_type)).append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC").append(" ) ");
                statement.append("group by _id,display_name,contact_in_visible_group,phone_number,phone_type,phone_type_custom,photo_id,lookup ");
                statement.append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC");
                statement.append(" ) ");
                return statement.toString();
            }
        }

        /**
         * Builds the same text as ClausesBurmaRegionAll.getWrappedTable; only the class name
         * differs.
         */
        public static class ClausesRussianRegionAll {
            public static String getWrappedTable(String pinyin, int contacts_type) {
                StringBuffer statement = new StringBuffer();
                statement.append("( ");
                statement.append("select ");
                statement.append("_id,display_name,contact_in_visible_group,sort_key,times_contacted,starred,photo_id,lookup,phone_number,phone_type,phone_type_custom,index_type ");
                statement.append("from ( ").append(ClausesPinYing.getTable(pinyin)).append(" UNION ").append(ClausesNumber.getTable(pinyin)).append(" UNION ").append(ClausesForeignContactsName.getTable(pinyin, contacts_type)).append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC").append(" ) ");
                statement.append("group by _id,display_name,contact_in_visible_group,phone_number,phone_type,phone_type_custom,photo_id,lookup ");
                statement.append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC");
                statement.append(" ) ");
                return statement.toString();
            }
        }

        /**
         * Matches contacts through name_lookup. The normalized input is a GLOB prefix on
         * normalized_name, limited to one name_type, and each hit yields every phone row of that
         * raw contact with the fixed index_type 550, between the number prefix (500) and number
         * contains (600) ranks.
         */
        public static final class ClausesForeignContactsName {
            public static String getTable(String nameNormalize, int contacts_type) {
                StringBuffer statement = new StringBuffer();
                statement.append(" select raw_contacts.contact_id AS _id , raw_contacts.display_name as display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group,raw_contacts.sort_key AS sort_key,raw_contacts.times_contacted AS times_contacted,raw_contacts.starred AS starred,contacts.photo_id as photo_id,contacts.lookup as lookup,person_data.data1 as phone_number, person_data.data2 as phone_type, person_data.data3 as phone_type_custom, 550 as index_type from ");
                // DISTINCT keeps a raw contact with several matching name_lookup entries from
                // repeating its phone rows. contacts_type is concatenated as a decimal integer,
                // and the trailing '*' makes GLOB a case-sensitive prefix match, so input
                // normalizing to "ab" finds normalized_name values that start with "ab".
                statement.append("( (select distinct raw_contact_id as name_lookup_id            from  name_lookup           where normalized_name GLOB '").append(NameNormalizer.normalize(nameNormalize).replace("'", "''")).append("*' AND name_type = " + contacts_type + " )name_lookup ");
                // Only raw contacts whose deleted flag is not 1 pass. contact_id becomes the
                // result _id, so several raw contacts of one aggregate can yield rows with the
                // same _id.
                statement.append(" join (select _id,display_name,contact_id,contact_in_visible_group,sort_key,times_contacted,starred from raw_contacts where deleted<>1) raw_contacts  on (raw_contacts._id = name_lookup.name_lookup_id  )");
                // Limits data rows to the phone mimetype, looked up by its string. A raw contact
                // with no phone number drops out of this inner join, and one with three numbers
                // yields three rows.
                statement.append(" join (select raw_contact_id , data1 ,data2 , data3 from data where data.mimetype_id =  (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') )   as person_data  on (raw_contacts._id = person_data.raw_contact_id )");
                // The contacts join matches on name_raw_contact_id, so only phone rows of the raw
                // contact that supplies the aggregate's display name get a photo id and lookup
                // key. Phone rows from other raw contacts in the same aggregate find no partner
                // and are dropped.
                statement.append(" join (select name_raw_contact_id as raw_contact_id,photo_id,lookup from contacts) contacts on (contacts.raw_contact_id = person_data.raw_contact_id) )");
                return statement.toString();
            }
        }

        /**
         * Same shape as ClausesBurmaRegionAll, with a fourth branch of special_contacts rows from
         * getSpecialTable, whose display name column depends on the version property and the
         * locale.
         */
        public static class ClausesTavenRegionAll {
            public static String getWrappedTable(String pinyin, int contacts_type) {
                StringBuffer statement = new StringBuffer();
                statement.append("( ");
                statement.append("select ");
                statement.append("_id,display_name,contact_in_visible_group,sort_key,times_contacted,starred,photo_id,lookup,phone_number,phone_type,phone_type_custom,index_type ");
                // Special rows carry _id and photo_id negated (an entry with _id 7 gives -7) and a
                // null lookup, and their index_type is the type stored in
                // special_number_order_index.
                statement.append("from ( ").append(ClausesPinYing.getTable(pinyin)).append(" UNION ").append(ClausesNumber.getTable(pinyin)).append(" UNION ").append(ClausesForeignContactsName.getTable(pinyin, contacts_type)).append(" UNION ").append(ClausesPinYing.getSpecialTable(pinyin)).append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC").append(" ) ");
                statement.append("group by _id,display_name,contact_in_visible_group,phone_number,phone_type,phone_type_custom,photo_id,lookup ");
                statement.append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC");
                statement.append(" ) ");
                return statement.toString();
            }
        }

        /**
         * Has no members of its own. Calls through this name resolve to ClausesPinYing's static
         * methods, so stroke input is searched exactly as ClausesPinYing searches its input.
         */
        public static final class ClausesFirstStroke extends ClausesPinYing {}

        /**
         * Matches the typed digits against the spell text kept on raw_contacts and gives these
         * hits index_type 100. When times contacted and starred are equal, that sorts them before
         * number matches (500, 600) and name_lookup matches (550).
         */
        public static final class ClausesFirstSpell {
            /**
             * These private pieces are spelled out inline in the full templates below, so changing
             * one of them alone does not change the generated SQL.
             */
            private static final String FILTER_RAW_CONTACT = "(SELECT _id, display_name, contact_id, sort_key, times_contacted, starred, contact_in_visible_group FROM raw_contacts WHERE deleted<>1 AND oppo_spells LIKE '%@&%' )";
            private static final String JOIN_CONTACTS = " JOIN contacts ON ( contacts.name_raw_contact_id=person_data.raw_contact_id ) ";
            private static final String JOIN_DATA = "(  SELECT raw_contact_id, data1, data2, data3 FROM data WHERE data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2'))";
            private static final String PERSON_DATA = "person_data";
            private static final String PERSON_DATA_RAW_CONTACT_ID = "person_data.raw_contact_id";
            /**
             * Has eleven columns and no index_type, so it cannot be a branch of a UNION with the
             * twelve-column tables; the template in getTable adds 100 AS index_type for that
             * reason.
             */
            private static final String TABLE_FIRST_SPELL = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, person_data.data1 AS phone_number, person_data.data2 AS phone_type , person_data.data3 AS phone_type_custom FROM ((SELECT _id, display_name, contact_id, sort_key, times_contacted, starred, contact_in_visible_group FROM raw_contacts WHERE deleted<>1 AND oppo_spells LIKE '%@&%' ) AS raw_contacts JOIN (  SELECT raw_contact_id, data1, data2, data3 FROM data WHERE data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2')) AS person_data ON ( raw_contacts._id=person_data.raw_contact_id ) JOIN contacts ON ( contacts.name_raw_contact_id=person_data.raw_contact_id ) )";

            /**
             * Sorts the single SELECT by column names, which works here because the wrapped text
             * is not a compound query; index_type is always 100, so the order rests on the other
             * three keys.
             */
            public static String getWrappedTable(String number) {
                StringBuffer statement = new StringBuffer();
                statement.append("( ").append(getTable(number)).append(" ORDER BY times_contacted DESC, starred DESC, index_type ASC, sort_key ASC").append(")");
                return statement.toString();
            }

            // '&' marks where the filter goes; the '@' before it is matched literally
            public static String getTable(String number) {
                // Quotes are doubled before substitution, so the input stays inside the LIKE
                // literal. For input 12 the filter becomes LIKE '%@12%', which matches spell text
                // containing "@12" anywhere. The template has a single '&', and any '&' added to
                // the SQL would also be replaced.
                return "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, person_data.data1 AS phone_number, person_data.data2 AS phone_type , person_data.data3 AS phone_type_custom , 100 AS index_type FROM ((SELECT _id, display_name, contact_id, sort_key, times_contacted, starred, contact_in_visible_group FROM raw_contacts WHERE deleted<>1 AND oppo_spells LIKE '%@&%' ) AS raw_contacts JOIN (  SELECT raw_contact_id, data1, data2, data3 FROM data WHERE data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2')) AS person_data ON ( raw_contacts._id=person_data.raw_contact_id ) JOIN contacts ON ( contacts.name_raw_contact_id=person_data.raw_contact_id ) )".replace("&", number.replace("'", "''"));
            }
        }

        /**
         * Unions a name-index search for filter with a phone-number search for number, so the two
         * inputs may differ. There is no GROUP BY, so a contact matched by both keeps two rows
         * that differ in index_type.
         */
        public static final class ClausesFirstStrokeAndNumber {
            public static String getWrappedTable(String number, String filter) {
                StringBuffer statement = new StringBuffer();
                statement.append("( ").append(ClausesPinYing.getTable(filter)).append(" UNION ").append(ClausesNumber.getTable(number)).append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC").append(" ) ");
                return statement.toString();
            }
        }

        /**
         * Uses the same digits for the spell match and the number match. Rows from the two
         * branches differ in index_type (100 against 500 or 600), so UNION keeps both rows for a
         * contact that matches both ways.
         */
        public static final class ClausesFirstSpellAndNumber {
            public static String getWrappedTable(String number) {
                StringBuffer statement = new StringBuffer();
                statement.append("(").append(ClausesFirstSpell.getTable(number)).append(" UNION ").append(ClausesNumber.getTable(number)).append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC").append(")");
                return statement.toString();
            }
        }

        /**
         * Matches phone numbers through phone_lookup and, depending on build properties and
         * locale, appends special_contacts rows whose number contains the input. '@' in every
         * template marks where the number goes.
         */
        public static final class ClausesNumber {
            /**
             * The JOIN constants are the pieces written out inline in the full templates below;
             * editing them alone does not change the generated SQL.
             */
            private static final String JOIN_CONTACTS = " INNER JOIN contacts ON ( contacts.name_raw_contact_id=phone_lookup.raw_contact_id ) ";
            private static final String JOIN_DATA = " INNER  JOIN data ON ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') ) ";
            private static final String JOIN_PHONE_LOOKUP = " INNER JOIN phone_lookup ON( raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id AND phone_lookup.normalized_number  LIKE '%@%' )";
            /**
             * A normalized number that starts with the input ranks 500, and one that only contains
             * it ranks 600: for input 138, 13800 gets 500 and 01380 gets 600.
             */
            private static final String JOIN_PHONE_LOOKUP_WITH_INDEX_TYPE = " INNER JOIN (SELECT * , (case when phone_lookup.normalized_number like '@%' then 500 else 600 end) as index_type FROM phone_lookup WHERE phone_lookup.normalized_number  LIKE '%@%' ) phone_lookup ON (raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id) ";
            /**
             * Exact-equality form. The WHERE already requires normalized_number to equal the
             * input, so the CASE always yields 500.
             */
            private static final String JOIN_PHONE_LOOKUP_WITH_INDEX_TYPE_FOR_NUM = " INNER JOIN (SELECT * , (case when phone_lookup.normalized_number = '@' then 500 else 600 end) as index_type FROM phone_lookup WHERE phone_lookup.normalized_number = '@' ) phone_lookup ON (raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id) ";
            /**
             * Starts with UNION so it can be appended to the base number template. Special entries
             * get negated ids, zero counters, visibility 1, a null lookup, and index_type 1100 for
             * a prefix match or 1200 for a contained one, so they sort below contact rows with the
             * same counters.
             */
            private static final String TABLE_SPECIAL_NUMBER = " UNION  select \t(0-_id) as _id, cn_name as display_name, 1 as contact_in_visible_group, cn_name as sort_key, 0 as times_contacted,\t0 as starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom,\t(case when number like '@%' then 1100 else 1200 end) as index_type from special_contacts where number like '%@%'";
            /**
             * Base number query plus special entries displayed by en_name; sort_key still comes
             * from cn_name.
             */
            private static final String TABLE_SPECIAL_NUMBER_EN = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, data.data1 AS phone_number, data.data2 AS phone_type , data.data3 AS phone_type_custom , index_type AS index_type FROM raw_contacts INNER  JOIN data ON ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') )   INNER JOIN (SELECT * , (case when phone_lookup.normalized_number like '@%' then 500 else 600 end) as index_type FROM phone_lookup WHERE phone_lookup.normalized_number  LIKE '%@%' ) phone_lookup ON (raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id)   INNER JOIN contacts ON ( contacts.name_raw_contact_id=phone_lookup.raw_contact_id )  WHERE raw_contacts.deleted<>1 UNION  select \t(0-_id) as _id, en_name as display_name, 1 as contact_in_visible_group, cn_name as sort_key, 0 as times_contacted,\t0 as starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom,\t(case when number like '@%' then 1100 else 1200 end) as index_type from special_contacts where number like '%@%'";
            /**
             * Same as the en_name variant, except that special entries are displayed by tw_name.
             */
            private static final String TABLE_SPECIAL_NUMBER_TH = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, data.data1 AS phone_number, data.data2 AS phone_type , data.data3 AS phone_type_custom , index_type AS index_type FROM raw_contacts INNER  JOIN data ON ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') )   INNER JOIN (SELECT * , (case when phone_lookup.normalized_number like '@%' then 500 else 600 end) as index_type FROM phone_lookup WHERE phone_lookup.normalized_number  LIKE '%@%' ) phone_lookup ON (raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id)   INNER JOIN contacts ON ( contacts.name_raw_contact_id=phone_lookup.raw_contact_id )  WHERE raw_contacts.deleted<>1 UNION  select \t(0-_id) as _id, tw_name as display_name, 1 as contact_in_visible_group, cn_name as sort_key, 0 as times_contacted,\t0 as starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom,\t(case when number like '@%' then 1100 else 1200 end) as index_type from special_contacts where number like '%@%'";
            /**
             * Exact-match number query with the cn_name special-entry branch; getNumberTable
             * builds the same text inline.
             */
            private static final String TABLE_THREE_NUMBER = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, data.data1 AS phone_number, data.data2 AS phone_type , data.data3 AS phone_type_custom , index_type AS index_type FROM raw_contacts INNER  JOIN data ON ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') )   INNER JOIN (SELECT * , (case when phone_lookup.normalized_number = '@' then 500 else 600 end) as index_type FROM phone_lookup WHERE phone_lookup.normalized_number = '@' ) phone_lookup ON (raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id)   INNER JOIN contacts ON ( contacts.name_raw_contact_id=phone_lookup.raw_contact_id )  WHERE raw_contacts.deleted<>1 UNION  select \t(0-_id) as _id, cn_name as display_name, 1 as contact_in_visible_group, cn_name as sort_key, 0 as times_contacted,\t0 as starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom,\t(case when number like '@%' then 1100 else 1200 end) as index_type from special_contacts where number like '%@%'";
            /**
             * Not final: getTable assigns it in every branch before reading it, so the value set
             * here is replaced by whichever template that call selects.
             */
            private static String TABLE_NUMBER = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, data.data1 AS phone_number, data.data2 AS phone_type , data.data3 AS phone_type_custom , index_type AS index_type FROM raw_contacts INNER  JOIN data ON ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') )   INNER JOIN (SELECT * , (case when phone_lookup.normalized_number like '@%' then 500 else 600 end) as index_type FROM phone_lookup WHERE phone_lookup.normalized_number  LIKE '%@%' ) phone_lookup ON (raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id)   INNER JOIN contacts ON ( contacts.name_raw_contact_id=phone_lookup.raw_contact_id )  WHERE raw_contacts.deleted<>1";

            // '@' marks where the dialed number goes
            public static String getTable(String number) {
                // Both properties default to CN, so a device with neither set follows the CN
                // branch.
                String region = SystemProperties.get("persist.sys.oppo.region", "CN");
                String version = SystemProperties.get("ro.oppo.version", "CN");
                // Locale.toString gives forms such as th_TH, and only that exact string selects
                // the tw_name variant below.
                String mLanguageCountry = getCurrentLocale().toString();
                // Special entries are added only for version CN (any region) or for version US
                // with region TH. Any other combination, such as US with region IN, takes the
                // plain query in the else branch.
                if ((version.equalsIgnoreCase("US") && region.equalsIgnoreCase("TH")) || version.equalsIgnoreCase("CN")) {
                    // Version CN wins even when region is TH: the base query plus
                    // TABLE_SPECIAL_NUMBER, with cn_name as display name.
                    if (version.equalsIgnoreCase("CN")) {
                        TABLE_NUMBER = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, data.data1 AS phone_number, data.data2 AS phone_type , data.data3 AS phone_type_custom , index_type AS index_type FROM raw_contacts INNER  JOIN data ON ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') )   INNER JOIN (SELECT * , (case when phone_lookup.normalized_number like '@%' then 500 else 600 end) as index_type FROM phone_lookup WHERE phone_lookup.normalized_number  LIKE '%@%' ) phone_lookup ON (raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id)   INNER JOIN contacts ON ( contacts.name_raw_contact_id=phone_lookup.raw_contact_id )  WHERE raw_contacts.deleted<>1" + TABLE_SPECIAL_NUMBER;
                    } else if (mLanguageCountry == null || !mLanguageCountry.equals("th_TH")) {
                        TABLE_NUMBER = TABLE_SPECIAL_NUMBER_EN;
                    } else {
                        TABLE_NUMBER = TABLE_SPECIAL_NUMBER_TH;
                    }
                } else {
                    // Only contacts' phone numbers, with no special_contacts rows and no 1100 or
                    // 1200 index types.
                    TABLE_NUMBER = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, data.data1 AS phone_number, data.data2 AS phone_type , data.data3 AS phone_type_custom , index_type AS index_type FROM raw_contacts INNER  JOIN data ON ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') )   INNER JOIN (SELECT * , (case when phone_lookup.normalized_number like '@%' then 500 else 600 end) as index_type FROM phone_lookup WHERE phone_lookup.normalized_number  LIKE '%@%' ) phone_lookup ON (raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id)   INNER JOIN contacts ON ( contacts.name_raw_contact_id=phone_lookup.raw_contact_id )  WHERE raw_contacts.deleted<>1";
                }
                // Quotes are doubled first so the input stays inside each quoted literal, then
                // every '@' in the chosen template is replaced. For input 5'1, each literal
                // becomes '%5''1%' or '5''1%'.
                return TABLE_NUMBER.replace("@", number.replace("'", "''"));
            }

            /**
             * Wraps getTable's text with an ORDER BY by name. When specials are appended the inner
             * text is a compound SELECT, and the ORDER BY then sorts the whole UNION.
             */
            public static String getWrappedTable(String number) {
                return (" ( " + getTable(number)) + " ORDER BY times_contacted DESC, starred DESC, index_type ASC, sort_key ASC )";
            }

            /**
             * Exact number match that ignores properties and locale: contact phones whose
             * normalized number equals the input, plus special entries shown by cn_name whose
             * number contains it.
             */
            public static String getNumberTable(String number) {
                return "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, data.data1 AS phone_number, data.data2 AS phone_type , data.data3 AS phone_type_custom , index_type AS index_type FROM raw_contacts INNER  JOIN data ON ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') )   INNER JOIN (SELECT * , (case when phone_lookup.normalized_number = '@' then 500 else 600 end) as index_type FROM phone_lookup WHERE phone_lookup.normalized_number = '@' ) phone_lookup ON (raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id)   INNER JOIN contacts ON ( contacts.name_raw_contact_id=phone_lookup.raw_contact_id )  WHERE raw_contacts.deleted<>1 UNION  select \t(0-_id) as _id, cn_name as display_name, 1 as contact_in_visible_group, cn_name as sort_key, 0 as times_contacted,\t0 as starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom,\t(case when number like '@%' then 1100 else 1200 end) as index_type from special_contacts where number like '%@%'".replace("@", number.replace("'", "''"));
            }
        }

        /**
         * Searches order_index and special_number_order_index with a full-text prefix MATCH on the
         * normalized input; the templates use %s and are filled with String.format.
         */
        public static class ClausesPinYing {
            static final String JOIN_CONTACTS = " INNER JOIN contacts ON ( contacts.name_raw_contact_id=data.raw_contact_id ) ";
            static final String JOIN_DATA = " JOIN data ON ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') ) ";
            static final String JOIN_RAW_CONTACTS = " JOIN raw_contacts ON ( raw_contacts._id=snippet_raw_contact_id AND raw_contacts.deleted<>1 ) ";
            /**
             * One special entry can have several index rows; grouping by special_id keeps one row
             * per entry, and its type becomes index_type. The EN and TH variants differ only in
             * showing en_name or tw_name.
             */
            static final String SPECIAL_PINYIN = " select  (0-_id) as _id, cn_name as display_name, 1 as contact_in_visible_group, cn_name as sort_key, 0 as times_contacted, 0 as starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom, type as index_type  from \t(select * from (select special_id, name, type from special_number_order_index where name match '%s*' order by type desc)  group by special_id)  join \tspecial_contacts on (special_id=special_contacts._id) ";
            static final String SPECIAL_PINYIN_EN = " select  (0-_id) as _id, en_name as display_name, 1 as contact_in_visible_group, cn_name as sort_key, 0 as times_contacted, 0 as starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom, type as index_type  from \t(select * from (select special_id, name, type from special_number_order_index where name match '%s*' order by type desc)  group by special_id)  join \tspecial_contacts on (special_id=special_contacts._id) ";
            static final String SPECIAL_PINYIN_TH = " select  (0-_id) as _id, tw_name as display_name, 1 as contact_in_visible_group, cn_name as sort_key, 0 as times_contacted, 0 as starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom, type as index_type  from \t(select * from (select special_id, name, type from special_number_order_index where name match '%s*' order by type desc)  group by special_id)  join \tspecial_contacts on (special_id=special_contacts._id) ";
            /**
             * Grouping by raw_contact_id keeps one filter row per raw contact, so a contact that
             * matches several index entries still yields each phone once. Because the text goes
             * through String.format, any literal percent sign added here must be written as %%.
             */
            static final String TABLE_PINYIN = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, data.data1 AS phone_number, data.data2 AS phone_type , data.data3 AS phone_type_custom , index_type AS index_type FROM (  select raw_contact_id AS snippet_raw_contact_id,  type as index_type  from ( select raw_contact_id, type from order_index where name match '%s*' order by type desc) group by raw_contact_id  ) filter JOIN raw_contacts ON ( raw_contacts._id=snippet_raw_contact_id AND raw_contacts.deleted<>1 )  JOIN data ON ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id=(SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') )  INNER JOIN contacts ON ( contacts.name_raw_contact_id=data.raw_contact_id ) ";

            public static String getTable(String pinyin) {
                // The normalized input is quote-escaped before formatting. For input that
                // normalizes to ab, the MATCH term is 'ab*', a prefix query.
                return String.format(TABLE_PINYIN, new Object[]{NameNormalizer.normalize(pinyin).replace("'", "''")});
            }

            /**
             * Columns can be sorted by name here because the compound SELECT is wrapped in select
             * * before sorting.
             */
            public static String getWrappedTable(String pinyin) {
                return " (select * from  ( " + getTable(pinyin) + " UNION " + getSpecialTable(pinyin) + " )  ORDER BY times_contacted DESC, starred DESC, index_type ASC, sort_key ASC )";
            }

            /**
             * Chooses the display name column for special entries from the version property and
             * the locale. US builds use en_name, or tw_name when the locale is th_TH, and CN and
             * every other version use cn_name.
             */
            public static String getSpecialTable(String pinyin) {
                SystemProperties.get("persist.sys.oppo.region", "CN");
                String version = SystemProperties.get("ro.oppo.version", "CN");
                String table;
                if (version.equalsIgnoreCase("CN")) {
                    table = String.format(SPECIAL_PINYIN, new Object[]{NameNormalizer.normalize(pinyin).replace("'", "''")});
                } else if (version.equalsIgnoreCase("US")) {
                    // The locale is queried only on US builds; the other branches need no remote
                    // call.
                    String mLanguageCountry = getCurrentLocale().toString();
                    if (mLanguageCountry == null || !mLanguageCountry.equals("th_TH")) {
                        table = String.format(SPECIAL_PINYIN_EN, new Object[]{NameNormalizer.normalize(pinyin).replace("'", "''")});
                    } else {
                        table = String.format(SPECIAL_PINYIN_TH, new Object[]{NameNormalizer.normalize(pinyin).replace("'", "''")});
                    }
                } else {
                    // Versions other than CN and US fall back to the cn_name template, as CN does.
                    table = String.format(SPECIAL_PINYIN, new Object[]{NameNormalizer.normalize(pinyin).replace("'", "''")});
                }
                return table;
            }

            /**
             * Adds exact number matches to the name and special branches. The raw input goes to
             * getNumberTable unnormalized, while the name branches use its normalized form.
             */
            public static String getNumberWrappedTable(String pinyin) {
                return " (select * from  ( " + getTable(pinyin) + " UNION " + getSpecialTable(pinyin) + " UNION " + ClausesNumber.getNumberTable(pinyin) + " )  ORDER BY times_contacted DESC, starred DESC, index_type ASC, sort_key ASC )";
            }
        }

        /**
         * Runs one filter through the name index, the number search and the special-entry name
         * index. There is no GROUP BY, so rows that differ only in index_type are all kept.
         */
        public static class ClausesPinyinAndNumber {
            public static String getWrappedTable(String filter) {
                StringBuffer statement = new StringBuffer();
                // The number branch may itself carry special_contacts rows, depending on
                // properties, so one special entry can appear from two branches with different
                // index_type values.
                statement.append("( ").append(ClausesPinYing.getTable(filter)).append(" UNION ").append(ClausesNumber.getTable(filter)).append(" UNION ").append(ClausesPinYing.getSpecialTable(filter)).append(" ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC").append(" ) ");
                return statement.toString();
            }
        }
    }

    /**
     * SQL fragments that match pieces built into the templates above; interface fields are
     * implicitly public static final.
     */
    interface DialPadClauses {
        /**
         * Prefix search limited to the name column of the search_index full-text table; %s takes
         * the term.
         */
        public static final String CLAUSE_SEARCH_INDEX_FILTER = " SELECT DISTINCT raw_contact_id AS snippet_raw_contact_id FROM search_index WHERE search_index MATCH 'name:%s*'";
        /**
         * The same filter subquery that TABLE_PINYIN embeds, keeping one row per raw contact with
         * its order_index type.
         */
        public static final String CLAUSE_SEARCH_INDEX_FILTER_ADD_TYPE = " select raw_contact_id AS snippet_raw_contact_id,  type as index_type  from ( select raw_contact_id, type from order_index where name match '%s*' order by type desc) group by raw_contact_id ";
        /**
         * Twelve-column select list shared by the name-index and number templates; the FROM clause
         * that follows must supply index_type.
         */
        public static final String CLAUSE_SELECT = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, data.data1 AS phone_number, data.data2 AS phone_type , data.data3 AS phone_type_custom , index_type AS index_type";
        /**
         * Eleven-column list reading phone fields from the person_data alias, matching
         * TABLE_FIRST_SPELL.
         */
        public static final String CLAUSE_SELECT_FOR_FIRST_SPELL = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.contact_in_visible_group AS contact_in_visible_group, raw_contacts.sort_key AS sort_key, raw_contacts.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, person_data.data1 AS phone_number, person_data.data2 AS phone_type , person_data.data3 AS phone_type_custom";
        public static final String COL_SNIPPET_RAW_CONTACT_ID = "snippet_raw_contact_id";
    }

    /**
     * Result column aliases that every twelve-column branch produces, in the order the positional
     * sort relies on.
     */
    public interface DialPadColumns {
        public static final String COL_DISPLAYNAME = "display_name";
        public static final String COL_ID = "_id";
        public static final String COL_LOOKUP_KEY = "lookup";
        public static final String COL_PHONE_LABEL = "phone_type_custom";
        public static final String COL_PHONE_NUMBER = "phone_number";
        public static final String COL_PHONE_TYPE = "phone_type";
        public static final String COL_PHOTO_ID = "photo_id";
        public static final String COL_SORTKEY = "sort_key";
        public static final String COL_STARRED = "starred";
        public static final String COL_TIMES_CONTACTED = "times_contacted";
        public static final String COL_VISIBLE = "contact_in_visible_group";
        /**
         * Name-based order for a single SELECT or for a select over a wrapped subquery.
         */
        public static final String ORDER_BY = " ORDER BY times_contacted DESC, starred DESC, index_type ASC, sort_key ASC";
        /**
         * Positional form used after UNION: 5, 6 and 4 are times_contacted, starred and sort_key
         * in the shared column order.
         */
        public static final String ORDER_BY_UNION = " ORDER BY 5 DESC, 6 DESC , index_type ASC,  4 ASC";
    }
}
