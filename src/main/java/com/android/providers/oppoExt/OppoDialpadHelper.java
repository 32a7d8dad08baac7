/*
 * Builds SQLite query text for a dialpad contact search. Static templates are filled with the
 * dialed digits, a normalized name filter or a comma-separated list of contact ids, then nested as
 * parenthesized sub-queries joined by UNION or UNION ALL. The getWrappedTable methods are the
 * entry points. They pick sub-queries from the version and region system properties and the
 * configured locale, then add grouping, ordering and sometimes a LIMIT. Several methods first call
 * doQuery on the search caches and splice the returned id list into IN and NOT IN clauses.
 * Sub-queries that are combined keep one 13-column layout, because the ORDER BY strings in
 * DialPadColumns refer to columns by position.
 */
package com.android.providers.oppoExt;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.content.res.Configuration;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.providers.contacts.NameNormalizer;

import java.util.Locale;

/**
 * Holds the nested builder classes and the shared column and clause constants; every member is
 * static, so no instance state is involved.
 */
public class OppoDialpadHelper {
    private static final String TAG = "OppoDialpadHelper";

    /**
     * Groups the query builders. Each nested class returns SQL text meant to be placed as a FROM
     * source or as one member of a compound select.
     */
    public static final class DialPadTable {
        /**
         * Reads the locale from the global configuration through the activity manager binder. A
         * RemoteException is swallowed and null is returned in that case. The result feeds the
         * th_TH checks in the region-specific table choices.
         */
        public static Locale getCurrentLocale() {
            Locale locale = null;
            try {
                IActivityManager am = ActivityManagerNative.getDefault();
                Configuration config = am.getConfiguration();
                locale = config.locale;
            } catch (RemoteException e) {
            }
            return locale;
        }

        /**
         * Doubles every single quote so the value can sit inside a single-quoted SQL literal. For
         * example O'Neil becomes O''Neil.
         */
        private static String escapeLiteral(String value) {
            return value.replace("'", "''");
        }

        public static final class ClausesFirstSpellAndNumber {

            /**
             * Unions first-spell matches with number matches for the same digits, and the ORDER BY
             * applies to the whole compound select. UNION only merges rows that are identical in
             * every column, so rows that differ in index_type or the_order stay separate.
             */
            public static String getWrappedTable(String filter) {
                StringBuffer sb = new StringBuffer();
                sb.append("(").append(ClausesFirstSpell.getTable(filter))
                        .append(" UNION ").append(ClausesNumber.getTable(filter))
                        .append(DialPadColumns.ORDER_BY_UNION)
                        .append(")");
                return sb.toString();
            }
        }

        /**
         * Matches raw contacts whose oppo_spells column contains '@' followed by the filter, and
         * yields one row per phone data row of each match.
         */
        public static final class ClausesFirstSpell {

            /**
             * Derived table of phone_v2 data rows only. It carries just the columns read by the
             * select list and by the data9 CASE, and is aliased person_data in TABLE_FIRST_SPELL.
             */
            private static final String JOIN_DATA = "("
                    + "  SELECT raw_contact_id, data1, data2, data3, data9, _id, mimetype_id"
                    + " FROM data"
                    + " WHERE data.mimetype_id=("
                    + "SELECT mimetypes._id"
                    + " FROM mimetypes"
                    + " WHERE mimetypes.mimetype = "
                    + "'vnd.android.cursor.item/phone_v2'))";
            /**
             * Inner join on the contact's name raw contact, supplying photo_id and lookup. A raw
             * contact that is not its contact's name source finds no contacts row and drops out.
             */
            private static final String JOIN_CONTACTS = " JOIN contacts "
                    + "ON ( contacts.name_raw_contact_id=person_data.raw_contact_id ) ";
            // '&' is replaced by the filter
            private static final String FILTER_RAW_CONTACT = "(SELECT _id,"
                    + " display_name, contact_id, sort_key, times_contacted,"
                    + " starred "
                    + " FROM raw_contacts WHERE deleted<>1 AND oppo_spells" + " LIKE '%@&%' )";

            /**
             * Alias of the JOIN_DATA derived table. It must match the person_data prefix written
             * into TABLE_FIRST_SPELL's select list and into JOIN_CONTACTS.
             */
            private static final String PERSON_DATA = "person_data";
            private static final String PERSON_DATA_RAW_CONTACT_ID = "person_data.raw_contact_id";

            /**
             * Complete first-spell query with fixed index_type 100 and the_order 1. data9 is 2
             * when the data row has a positive _id and a mimetype_id other than 5, 1 when data9 is
             * set, and 1.5 otherwise. Column order must stay _id, display_name, sort_key,
             * times_contacted, starred, photo_id, lookup, number, type, label, index_type, data9,
             * the_order, because the ORDER BY strings use positions 1, 3, 4, 5, 11 and 12.
             */
            private static final String TABLE_FIRST_SPELL = "SELECT raw_contacts.contact_id AS "
                    + DialPadColumns.COL_ID
                    + ", raw_contacts.display_name AS "
                    + DialPadColumns.COL_DISPLAYNAME
                    + ", raw_contacts.sort_key AS " + DialPadColumns.COL_SORTKEY
                    + ", raw_contacts.times_contacted AS "
                    + DialPadColumns.COL_TIMES_CONTACTED
                    + ", raw_contacts.starred AS " + DialPadColumns.COL_STARRED
                    + ", contacts.photo_id AS " + DialPadColumns.COL_PHOTO_ID
                    + ", contacts.lookup AS " + DialPadColumns.COL_LOOKUP_KEY
                    + ", person_data.data1 AS "
                    + DialPadColumns.COL_PHONE_NUMBER
                    + ", person_data.data2 AS "
                    + DialPadColumns.COL_PHONE_TYPE
                    + " , person_data.data3 AS "
                    + DialPadColumns.COL_PHONE_LABEL
                    + " , 100 AS index_type , "
                    + "(CASE WHEN (person_data._id>0 AND person_data.mimetype_id<>5) THEN 2 WHEN (person_data.data9 NOT NULL)"
                    + " THEN 1 ELSE 1.5 END) AS data9, 1 AS the_order"
                    + " FROM (" + FILTER_RAW_CONTACT
                    + " AS raw_contacts JOIN " + JOIN_DATA + " AS " + PERSON_DATA
                    + " ON ( raw_contacts._id=" + PERSON_DATA_RAW_CONTACT_ID + " )"
                    + JOIN_CONTACTS + ")";

            /**
             * Wraps the single first-spell query in parentheses with ORDER_BY_UNION inside, so the
             * result can be used directly as a FROM source.
             */
            public static String getWrappedTable(String filter) {
                StringBuffer buf = new StringBuffer();
                buf.append("( ").append(getTable(filter))
                        .append(DialPadColumns.ORDER_BY_UNION).append(")");
                return buf.toString();
            }

            public static String getTable(String filter) {
                return TABLE_FIRST_SPELL.replace("&", escapeLiteral(filter));
            }

        }

        /**
         * Combines name matches taken from the search cache with number matches, under a row cap
         * that depends on how many digits were dialed.
         */
        public static class ClausesPinyinAndNumber {

            /**
             * doQuery runs once for the filter. Its id string feeds both the name block and the
             * number block, and getResultCount is read only after that call.
             */
            public static String getWrappedTable(String filter) {
                StringBuffer buf = new StringBuffer();
                OppoDialpadFastSearchCache c = OppoDialpadFastSearchCache
                        .getSearchCacheInstance();
                String ids = c.doQuery(filter);
                // Row cap: 50 for a one-character filter and 200 for any other length. For
                // example, 7 gives 50 and 72 gives 200.
                int maxNum = (filter.length() == 1) ? 50 : 200;
                boolean needLimit = true;
                boolean needAppendNum = true;
                // needLimit is fixed true, so this reduces to one rule: when the cache reports
                // more hits than the cap, the number block is left out. Example: 80 hits for 7
                // exceed 50, so only name rows are returned, limited to 50.
                if (needLimit && c.getResultCount() > maxNum) {
                    needAppendNum = false;
                }
                // A hit count of 0 adds no name block. Since 0 never exceeds maxNum, the number
                // block is then present, so the FROM list is never empty.
                int count = c.getResultCount();
                buf.append("( ").append(" SELECT ")
                        .append(DialPadColumns.COL_ID).append(", ")
                        .append(DialPadColumns.COL_DISPLAYNAME).append(", ")
                        .append(DialPadColumns.COL_SORTKEY).append(", ")
                        .append(DialPadColumns.COL_TIMES_CONTACTED).append(", ")
                        .append(DialPadColumns.COL_STARRED).append(", ")
                        .append(DialPadColumns.COL_PHOTO_ID).append(", ")
                        .append(DialPadColumns.COL_LOOKUP_KEY).append(", ")
                        .append(DialPadColumns.COL_PHONE_NUMBER).append(", ")
                        .append(DialPadColumns.COL_PHONE_TYPE).append(" , ")
                        .append(DialPadColumns.COL_PHONE_LABEL).append(" , ")
                        .append("index_type").append(" , ").append(" data9")
                        .append(", the_order ");

                buf.append(" FROM ( ");
                // The name block restricts raw contacts to the contact ids in ids.
                if (count > 0) {
                    buf.append(ClausesPinYing.getTableWithIdFilter(filter, ids));
                }
                // The number block excludes every contact id in ids, so UNION ALL does not repeat
                // a contact already matched by name. The separator is written only when a name
                // block precedes it.
                if (needAppendNum) {
                    if (count > 0) {
                        buf.append(" UNION ALL ");
                    }
                    buf.append(ClausesNumber.getTableWithIdFilter(filter, ids));
                    // Runs the special-number search for the same digits only on this path; the id
                    // string it returns is not used here.
                    ClausesPinYing.doSpecialSearch(filter);
                }
                buf.append(" ) ");
                // Orders by index_type first. Name rows carry 100 and number rows 500, so name
                // matches lead, followed by times_contacted and starred descending, then sort_key,
                // _id and data9 ascending by position.
                buf.append(DialPadColumns.ORDER_PN_BY_UNION);
                if (needLimit)
                    buf.append(" LIMIT ").append(String.valueOf(maxNum));
                buf.append(" ) ");
                return buf.toString();
            }
        }

        /**
         * Name-search templates and the methods that fill them. Templates holding '%s' get
         * NameNormalizer.normalize of the filter or stroke. Templates split into _1/_2 or _4/_5
         * halves take a comma-separated contact id list between the halves.
         */
        public static class ClausesPinYing {
            /**
             * Join fragment that needs a source column named snippet_contact_id; it keeps only the
             * non-deleted raw contacts of that contact.
             */
            static final String JOIN_RAW_CONTACTS = " JOIN raw_contacts ON "
                    + "( raw_contacts.contact_id=snippet_contact_id AND raw_contacts.deleted<>1 ) ";
            /**
             * Matches only the raw contact that is the contact's name source, so rows joined from
             * other raw contacts find no contacts row.
             */
            static final String JOIN_CONTACTS = " INNER JOIN contacts ON ( contacts.name_raw_contact_id=data.raw_contact_id ) ";
            /**
             * Restricts joined data to the phone_v2 rows of each raw contact.
             */
            static final String JOIN_DATA = " JOIN data ON "
                    + "( data.raw_contact_id=raw_contacts._id AND "
                    + "data.mimetype_id=" + "(SELECT mimetypes._id "
                    + "FROM mimetypes WHERE mimetypes.mimetype = "
                    + "'vnd.android.cursor.item/phone_v2') ) ";
            /**
             * Prefix match of '%s*' against search_index with index_type fixed at 99. The inner
             * query orders by type descending and then groups by raw contact. When the raw contact
             * also has a row of the chat mimetype (data_1), phone_number becomes the two data ids
             * joined by a comma, such as 12,40, phone_type and the label become the two mimetype
             * strings, and data9 is 2. This template has 12 columns and no the_order.
             */
            static final String TABLE_PINYIN = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.sort_key AS sort_key, filter_2.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, "
                    + "(case when (data_1._id>0) then data._id || ',' || data_1._id else data.data1 end) AS phone_number, "
                    + "(case when (data_1._id>0) then 'vnd.android.cursor.item/vnd.com.tencent.mobileqq.voicecall' else data.data2 end) AS phone_type ,"
                    + "(case when (data_1._id>0) then 'vnd.android.cursor.item/vnd.com.tencent.mobileqq.chat' else data.data3 end) AS phone_type_custom , index_type AS index_type , "
                    + "(case when (data_1._id>0) then 2 when (data.data9 not null) then 1 else 1.5 end) as data9 from (  select raw_contact_id AS snippet_raw_contact_id,  99 as index_type  from ( select raw_contact_id, type from search_index where name match '%s*' order by type desc) group by raw_contact_id  ) filter join (select _id, contact_id, times_contacted from raw_contacts where deleted<>1) filter_2 on (filter_2._id=filter.snippet_raw_contact_id) join raw_contacts on (raw_contacts.contact_id=filter_2.contact_id)"
                    + "INNER JOIN contacts ON            ( contacts.name_raw_contact_id=filter.snippet_raw_contact_id )      join data ON           ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id in                                                      (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype in ('vnd.android.cursor.item/vnd.com.tencent.mobileqq.voicecall','vnd.android.cursor.item/phone_v2')) ) "
                    + "left JOIN (select _id, raw_contact_id from data where mimetype_id in (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype in ('vnd.android.cursor.item/vnd.com.tencent.mobileqq.chat')) )                                                      data_1 ON ( data_1.raw_contact_id=raw_contacts._id) ";

            /**
             * Matches order_index names by the '%s*' prefix and keeps one row per contact, with
             * that row's type as index_type. It then expands every non-deleted raw contact of the
             * contact and takes display_name and sort_key from the name raw contact (filter_2).
             * Data rows of the two listed mimetypes are combined with the profile row, as in
             * TABLE_PINYIN, but only when data.mimetype_id is not 5. the_order is 1, giving the
             * 13-column layout.
             */
            static final String TABLE_CANGJIE = "SELECT filter.contact_id AS _id, filter_2.display_name AS display_name, filter_2.sort_key AS sort_key, filter.times_contacted AS times_contacted, filter.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, "
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then data._id || ',' || data_1._id else data.data1 end) AS phone_number, "
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then 'vnd.android.cursor.item/vnd.com.tencent.mm.chatting.voip.video' else data.data2 end) AS phone_type ,"
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then 'vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile' else data.data3 end) AS phone_type_custom , index_type AS index_type , "
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then 2 when (data.data9 not null) then 1 else 1.5 end) as data9 , 1 as the_order from (  select _id, raw_contacts.contact_id as contact_id,display_name, sort_key, starred, times_contacted,index_type from raw_contacts, (  select contact_id, raw_contact_id AS snippet_raw_contact_id,  type as index_type  \t\t\t\t\tfrom \t\t\t\t\t( select contact_id, raw_contact_id, type from order_index where name match '%s*' order by type desc) group by contact_id  ) filter_1          where deleted<>1 and raw_contacts.contact_id=filter_1.contact_id) filter "
                    + "LEFT JOIN contacts ON            ( contacts._id=filter.contact_id )      left join (select _id, display_name, sort_key from raw_contacts) filter_2 on (filter_2._id=contacts.name_raw_contact_id)"
                    + "join data ON           ( data.raw_contact_id=filter._id AND data.mimetype_id in                                                      (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype in ('vnd.android.cursor.item/vnd.com.tencent.mm.chatting.voip.video','vnd.android.cursor.item/phone_v2')) ) "
                    + "left JOIN (select _id, raw_contact_id from data where mimetype_id in (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype in ('vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile')) )                                                      data_1 ON ( data_1.raw_contact_id=filter._id) ";

            /**
             * Splices ids into contact_id IN (...) between QUICK_SERACH_4 and _5. Example: ids 3,8
             * yields contact_id IN (3,8 ))) raw_contacts_filter. The template halves carry no %s,
             * so formatting inserts nothing from the filter.
             */
            public static String getTableWithIdFilter(String filter, String ids) {
                String table = TABLE_PINYIN_QUICK_SERACH_4 + ids + TABLE_PINYIN_QUICK_SERACH_5;
                return String.format(table, NameNormalizer.normalize(filter));
            }

            /**
             * Replaces every '%s' in TABLE_STROKE with the normalized stroke, giving MATCH
             * 'name:<stroke>*' on order_index.
             */
            public static String getStrokeTable(String filter, String stroke) {
                String table = TABLE_STROKE.replaceAll("%s", NameNormalizer.normalize(stroke));
                table.replaceAll("@", filter);
                return table;
            }

            /**
             * Runs doQuery for the filter and places the returned contact ids inside one of two
             * template pairs, chosen by the version property.
             */
            public static String getTable(String filter) {
                String table;
                OppoDialpadFastSearchCache c = OppoDialpadFastSearchCache
                        .getSearchCacheInstance();
                String ids = c.doQuery(filter);
                // When the version property is unset, the default CN selects the first pair
                // (the_order 0). Any other value selects the pair built on the video and profile
                // mimetypes, with the_order 1. This comparison is case-sensitive, unlike the
                // equalsIgnoreCase checks elsewhere in the class.
                if (SystemProperties.get("ro.oppo.version", "CN").equals("CN")) {
                    table = TABLE_PINYIN_QUICK_SERACH_1 + ids + TABLE_PINYIN_QUICK_SERACH_2;
                } else {
                    table = TABLE_PINYIN_QUICK_SERACH_FOR_WECHAT_1 + ids + TABLE_PINYIN_QUICK_SERACH_FOR_WECHAT_2;
                }
                return String.format(table, NameNormalizer.normalize(filter));
            }

            /**
             * Inserts the normalized filter into the single %s of TABLE_CANGJIE.
             */
            public static String getCangJieTable(String filter) {
                return String.format(TABLE_CANGJIE, NameNormalizer.normalize(filter));
            }

            /**
             * Selects from the UNION of stroke matches and special-name matches. The result is
             * grouped to one row per _id and phone_number, then ordered with index_type first.
             */
            public static String getFirstStrokeTable(String filter, String stroke) {
                StringBuffer sb = new StringBuffer();
                sb.append(" (").append("select").append(" * from ").append(" ( ")
                        .append(getStrokeTable(filter, stroke)).append(" UNION ")
                        .append(getSpecialTable(filter, stroke)).append(" )")
                        .append(DialPadColumns.GROUP_BY)
                        .append(DialPadColumns.ORDER_STROKE_BY_UNION).append(" )");
                return sb.toString();
            }

            /**
             * Runs the special search, then wraps the cache-driven name table. It groups by
             * _id||','||phone_number and orders by index_type, reading the 13 columns by name
             * through CLAUSE_SELECT_FOR_PY.
             */
            public static String getWrappedTable(String filter) {
                doSpecialSearch(filter);
                StringBuffer sb = new StringBuffer();
                sb.append(" ( ").append(DialPadClauses.CLAUSE_SELECT_FOR_PY)
                        .append(" from  ( ").append(getTable(filter)).append(" )")
                        .append(DialPadColumns.GROUP_BY).append(DialPadColumns.ORDER_PN_BY_UNION).append(" )");

                return sb.toString();
            }

            /**
             * Both halves use the ids from a single doQuery call. The name half lists contacts in
             * ids and the number half excludes them, so UNION ALL does not repeat a contact across
             * halves. GROUP_BY then merges rows that share _id and phone_number.
             */
            public static String getNumberWrappedTable(String filter) {
                doSpecialSearch(filter);
                StringBuffer sb = new StringBuffer();
                OppoDialpadFastSearchCache c = OppoDialpadFastSearchCache
                        .getSearchCacheInstance();
                String ids = c.doQuery(filter);
                sb.append(" ( ").append(DialPadClauses.CLAUSE_SELECT_FOR_PY)
                        .append(" from  ( ").append(getTableWithIdFilter(filter, ids))
                        .append(" UNION ALL ").append(ClausesNumber.getTableWithIdFilter(filter, ids))
                        .append(" )")
                        .append(DialPadColumns.GROUP_BY).append(DialPadColumns.ORDER_PN_BY_UNION).append(" )");
                return sb.toString();
            }

            /**
             * Gets the special-search cache through getSpecialFastSearchCache(null) and runs
             * doQuery with the digits. The callers in this class discard the returned ids.
             */
            public static String doSpecialSearch(String numberFilter) {
                OppoSpecialSearchCache searchCache = OppoSpecialSearchCache
                        .getSpecialFastSearchCache(null);
                String specialIds = searchCache.doQuery(numberFilter);
                return specialIds;
            }

            /**
             * Picks a special-contact name template by build. CN uses SPECIAL_PINYIN, and US with
             * region TH uses the Thai or English variant depending on locale. Any other
             * combination returns the empty string.
             */
            public static String getSpecialTable(String filter, String stroke) {
                String table = "";
                String region = SystemProperties.get("persist.sys.oppo.region", "CN");
                String version = SystemProperties.get("ro.oppo.version", "CN");
                String currentLocale = getCurrentLocale().toString();
                // Example: US with region TH and locale th_TH gives SPECIAL_PINYIN_TH, while the
                // same build under any other locale gives SPECIAL_PINYIN_EN. CN ignores region and
                // locale. Property checks ignore case, but the locale must equal th_TH exactly,
                // and getCurrentLocale is called before any branch.
                if ((version.equalsIgnoreCase("US") && region.equalsIgnoreCase("TH")) || version.equalsIgnoreCase("CN")) {
                    if (version.equalsIgnoreCase("CN")) {
                        table = SPECIAL_PINYIN.replaceAll("%s", NameNormalizer.normalize(stroke));
                        table.replaceAll("@", filter);
                    } else if (currentLocale != null && currentLocale.equals("th_TH")) {
                        table = String.format(SPECIAL_PINYIN_TH, NameNormalizer.normalize(stroke));
                    } else {
                        table = String.format(SPECIAL_PINYIN_EN, NameNormalizer.normalize(stroke));
                    }
                }
                return table;
            }

            /**
             * Same result as the CN branch of getSpecialTable, with no property or locale checks.
             */
            public static String getSpecialTablePINYIN(String filter, String stroke) {
                String table = SPECIAL_PINYIN.replaceAll("%s", NameNormalizer.normalize(stroke));
                table.replaceAll("@", filter);
                return table;
            }

            /**
             * Matches special_number_order_index names by the '%s*' prefix and keeps one row per
             * special_id, since the inner order by type desc comes before the group by. It joins
             * special_contacts and, by left join, special_pinyin_search for sort_key. _id and
             * photo_id are the negated special id, lookup and phone types are null, data9 is 0 and
             * the_order is 1, which matches the 13-column layout.
             */
            static final String SPECIAL_PINYIN = " select  (0-special_id) as _id, special_contacts.cn_name as display_name, special_pinyin_search.pinyin as "
                    + "sort_key, 0 as times_contacted, 0 as starred, (0-special_contacts._id)"
                    + " "
                    + "as photo_id, null as lookup, special_contacts.number as phone_number, null as phone_type, null as"
                    + " phone_type_custom, type as index_type, 0 as data9, 1 as the_order  from "
                    + "    (select"
                    + " * from (select special_id, name, type from special_number_order_index where "
                    + "name match '%s*'"
                    + " order by type desc) " + " group by special_id) " + " join "
                    + "    special_contacts on (special_id=special_contacts._id) "
                    + " OUTER LEFT JOIN special_pinyin_search ON (special_pinyin_search._id=special_id)";

            // for thailand
            static final String SPECIAL_PINYIN_TH = " select  (0-_id) as _id, tw_name as display_name, cn_name as sort_key, 0 as times_contacted, 0 as "
                    + "starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom, type as index_type,0 as data9, 1 as the_order  from "
                    + "    (select * from (select special_id, name, type from special_number_order_index where name match '%s*' order by type desc) "
                    + " group by special_id)  join     special_contacts on (special_id=special_contacts._id) ";

            // for english
            static final String SPECIAL_PINYIN_EN = " select  (0-_id) as _id, en_name as display_name, cn_name as sort_key, 0 as times_contacted, 0 as "
                    + "starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom, type as index_type,0 as data9, 1 as the_order  from "
                    + "    (select * from (select special_id, name, type from special_number_order_index where name match '%s*' order by type desc) "
                    + " group by special_id)  join     special_contacts on (special_id=special_contacts._id) ";

            /**
             * Prefix for selecting special contacts by id, with index_type fixed at 700. The
             * caller appends a comma-separated id list, and SPECIAL_PINYIN2 closes the IN list and
             * the WHERE parenthesis.
             */
            static final String SPECIAL_PINYIN1 = " select  (0-_id) as _id, cn_name as "
                    + "display_name, cn_name as sort_key, 0 as times_contacted, 0 as starred, (0-_id)"
                    + " as photo_id, null as lookup, number as phone_number, null as phone_type,"
                    + " null as phone_type_custom, 700 as index_type, 1 as the_order, 0 as data9  from "
                    + "special_contacts where "
                    + "(special_contacts._id IN ( ";
            static final String SPECIAL_PINYIN2 = ")    )";

            /**
             * Same text as TABLE_PINYIN: a search_index prefix match with index_type 99 and 12
             * columns.
             */
            static final String TABLE_PINYIN_FOR_QQ_QUERY = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.sort_key AS sort_key, filter_2.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, "
                    + "(case when (data_1._id>0) then data._id || ',' || data_1._id else data.data1 end) AS phone_number, "
                    + "(case when (data_1._id>0) then 'vnd.android.cursor.item/vnd.com.tencent.mobileqq.voicecall' else data.data2 end) AS phone_type ,"
                    + "(case when (data_1._id>0) then 'vnd.android.cursor.item/vnd.com.tencent.mobileqq.chat' else data.data3 end) AS phone_type_custom , index_type AS index_type , "
                    + "(case when (data_1._id>0) then 2 when (data.data9 not null) then 1 else 1.5 end) as data9 from (  select raw_contact_id AS snippet_raw_contact_id,  99 as index_type  from ( select raw_contact_id, type from search_index where name match '%s*' order by type desc) group by raw_contact_id  ) filter join (select _id, contact_id, times_contacted from raw_contacts where deleted<>1) filter_2 on (filter_2._id=filter.snippet_raw_contact_id) join raw_contacts on (raw_contacts.contact_id=filter_2.contact_id)"
                    + "INNER JOIN contacts ON            ( contacts.name_raw_contact_id=filter.snippet_raw_contact_id )      join data ON           ( data.raw_contact_id=raw_contacts._id AND data.mimetype_id in                                                      (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype in ('vnd.android.cursor.item/vnd.com.tencent.mobileqq.voicecall','vnd.android.cursor.item/phone_v2')) ) "
                    + "left JOIN (select _id, raw_contact_id from data where mimetype_id in (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype in ('vnd.android.cursor.item/vnd.com.tencent.mobileqq.chat')) )                                                      data_1 ON ( data_1.raw_contact_id=raw_contacts._id) ";

            /**
             * First half of the cache-driven name query; contact ids go right after 'contact_id in
             * ('. Every non-deleted raw contact of those contacts gets index_type 100, and
             * display_name and sort_key come from the name raw contact through filter_3. the_order
             * is 0.
             */
            static final String TABLE_PINYIN_QUICK_SERACH_1 = "SELECT filter_2.contact_id AS _id, filter_3.display_name AS display_name, filter_3.sort_key AS sort_key, filter_2.times_contacted AS times_contacted, filter_2.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, "
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then data._id || ',' || data_1._id else data.data1 end) AS phone_number, "
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then 'vnd.android.cursor.item/vnd.com.tencent.mobileqq.voicecall' else data.data2 end) AS phone_type ,"
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then 'vnd.android.cursor.item/vnd.com.tencent.mobileqq.chat' else data.data3 end) AS phone_type_custom , index_type AS index_type , "
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then 2 when (data.data9 not null) then 1 else 1.5 end) as data9, 0 as the_order from ( select * , 100 as index_type from raw_contacts where (deleted<>1 and contact_id in (";

            /**
             * Closes the id list and left-joins contacts and the name raw contact. It then
             * inner-joins data of the two listed mimetypes, so a raw contact without such data
             * yields no row. If a chat-mimetype row exists (data_1) and data.mimetype_id is not 5,
             * phone_number becomes two data ids joined by a comma.
             */
            static final String TABLE_PINYIN_QUICK_SERACH_2 = "))  ) filter_2  left JOIN contacts ON            ( contacts._id=filter_2.contact_id )      left join (select _id, display_name, sort_key from raw_contacts) filter_3 on (filter_3._id=contacts.name_raw_contact_id) "
                    + "join data ON           ( data.raw_contact_id=filter_2._id AND data.mimetype_id in                                                      (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype in ('vnd.android.cursor.item/vnd.com.tencent.mobileqq.voicecall','vnd.android.cursor.item/phone_v2')) ) "
                    + "left JOIN (select _id, raw_contact_id from data where mimetype_id in (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype in ('vnd.android.cursor.item/vnd.com.tencent.mobileqq.chat')) )                                                      data_1 ON ( data_1.raw_contact_id=filter_2._id) ";

            /**
             * Same shape as QUICK_SERACH_1, but with the video and profile mimetype strings and
             * the_order 1.
             */
            static final String TABLE_PINYIN_QUICK_SERACH_FOR_WECHAT_1 = "SELECT filter_2.contact_id AS _id, filter_3.display_name AS display_name, filter_3.sort_key AS sort_key, filter_2.times_contacted AS times_contacted, filter_2.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, "
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then data._id || ',' || data_1._id else data.data1 end) AS phone_number, "
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then 'vnd.android.cursor.item/vnd.com.tencent.mm.chatting.voip.video' else data.data2 end) AS phone_type ,"
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then 'vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile' else data.data3 end) AS phone_type_custom , index_type AS index_type , "
                    + "(case when (data_1._id>0 and data.mimetype_id<>5) then 2 when (data.data9 not null) then 1 else 1.5 end) as data9, 1 as the_order from ( select * , 100 as index_type from raw_contacts where (deleted<>1 and contact_id in (";

            /**
             * Closing half for the _FOR_WECHAT_1 prefix. It joins data of the video and phone_v2
             * mimetypes and uses the profile mimetype as the paired data_1 row.
             */
            static final String TABLE_PINYIN_QUICK_SERACH_FOR_WECHAT_2 = "))  ) filter_2  left JOIN contacts ON            ( contacts._id=filter_2.contact_id )      left join (select _id, display_name, sort_key from raw_contacts) filter_3 on (filter_3._id=contacts.name_raw_contact_id) "
                    + "join data ON           ( data.raw_contact_id=filter_2._id AND data.mimetype_id in                                                      (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype in ('vnd.android.cursor.item/vnd.com.tencent.mm.chatting.voip.video','vnd.android.cursor.item/phone_v2')) ) "
                    + "left JOIN (select _id, raw_contact_id from data where mimetype_id in (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype in ('vnd.android.cursor.item/vnd.com.tencent.mm.chatting.profile')) )                                                      data_1 ON ( data_1.raw_contact_id=filter_2._id) ";

            /**
             * Grouped variant of the cache-driven name query. sort_key is the name raw contact's
             * phonebook_bucket, and times_contacted, starred, photo_id and lookup come from
             * contacts. data9 is MIN over the group: a contact and number pair with both a paired
             * row (2) and a plain row (1 or 1.5) keeps the lower value.
             */
            static final String TABLE_PINYIN_QUICK_SERACH_4 = "SELECT raw_contacts_filter.contact_id AS _id,         filter.display_name AS display_name,         filter.phonebook_bucket AS sort_key,         contacts_filter.times_contacted AS times_contacted,         contacts_filter.starred AS starred,         contacts_filter.photo_id AS photo_id,         contacts_filter.lookup AS lookup,"
                    + "         (CASE              WHEN (data_1._id>0                    AND data.mimetype_id<>5) THEN data._id || ',' || data_1._id              ELSE data.data1          END) AS phone_number,"
                    + "         (CASE              WHEN (data_1._id>0                    AND data.mimetype_id<>5) THEN 'vnd.android.cursor.item/vnd.com.tencent.mobileqq.voicecall'              ELSE data.data2          END) AS phone_type ,"
                    + "         (CASE              WHEN (data_1._id>0                    AND data.mimetype_id<>5) THEN 'vnd.android.cursor.item/vnd.com.tencent.mobileqq.chat'              ELSE data.data3          END) AS phone_type_custom ,"
                    + "         raw_contacts_filter.index_type AS index_type ,"
                    + "         MIN((CASE              WHEN (data_1._id>0                    AND data.mimetype_id<>5) THEN 2              WHEN (data.data9 NOT NULL) THEN 1              ELSE 1.5          END)) AS data9,"
                    + "         0 AS the_order  FROM    (SELECT _id, contact_id,            100 AS index_type     FROM raw_contacts     WHERE (deleted<>1            AND contact_id IN (";

            /**
             * Closes the IN list. Grouping by contact_id||','||phone_number merges duplicates that
             * arise when several raw contacts of one contact hold the same number.
             */
            static final String TABLE_PINYIN_QUICK_SERACH_5 = " ))) raw_contacts_filter"
                    + "  LEFT JOIN contacts AS contacts_filter ON (contacts_filter._id=raw_contacts_filter.contact_id)"
                    + "  LEFT JOIN raw_contacts AS filter ON (filter._id=contacts_filter.name_raw_contact_id)"
                    + "  JOIN data ON (data.raw_contact_id=raw_contacts_filter._id"
                    + "                AND data.mimetype_id IN"
                    + "                  (SELECT mimetypes._id"
                    + "                   FROM mimetypes"
                    + "                   WHERE mimetypes.mimetype IN ('vnd.android.cursor.item/vnd.com.tencent.mobileqq.voicecall',                                                'vnd.android.cursor.item/phone_v2')))"
                    + "  LEFT JOIN"
                    + "    (SELECT _id,"
                    + "            raw_contact_id"
                    + "     FROM data"
                    + "     WHERE mimetype_id IN"
                    + "         (SELECT mimetypes._id"
                    + "          FROM mimetypes"
                    + "          WHERE mimetypes.mimetype IN ('vnd.android.cursor.item/vnd.com.tencent.mobileqq.chat'))) data_1 ON (data_1.raw_contact_id=raw_contacts_filter._id)"
                    + "  GROUP BY (raw_contacts_filter.contact_id || ',' || phone_number)";

            /**
             * Matches order_index by 'name:%s*' with one row per contact and index_type 100, so
             * the_order evaluates to 0. It joins only phone_v2 data and groups by contact and
             * number, taking MIN of data9.
             */
            static final String TABLE_STROKE = " SELECT raw_contacts_filter.contact_id AS _id,  filter.display_name AS display_name,  filter.phonebook_bucket AS sort_key,  contacts_filter.times_contacted AS times_contacted,  contacts_filter.starred AS starred,  contacts_filter.photo_id AS photo_id,  contacts_filter.lookup AS lookup,  data_filter.data1 AS phone_number,  data_filter.data2 AS phone_type ,  data_filter.data3 AS phone_type_custom ,  index_type AS index_type ,"
                    + "  MIN((CASE      WHEN (data_filter._id>0            AND data_filter.mimetype_id<>5) THEN 2      WHEN (data_filter.data9 NOT NULL) THEN 1      ELSE 1.5   END)) AS data9,  (CASE       WHEN (index_type=100) THEN 0       ELSE 1   END) AS the_order "
                    + " FROM  (SELECT order_index.contact_id AS snippet_contact_id,     100 AS index_type  FROM order_index   WHERE order_index MATCH 'name:%s*'      GROUP BY snippet_contact_id) order_index_filter"
                    + "   JOIN raw_contacts AS raw_contacts_filter ON (raw_contacts_filter.contact_id=order_index_filter.snippet_contact_id                         AND raw_contacts_filter.deleted<>1)"
                    + "   JOIN data AS data_filter ON (data_filter.raw_contact_id=raw_contacts_filter._id                      AND data_filter.mimetype_id=                        (SELECT mimetypes._id                         FROM mimetypes                         WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2'))"
                    + "   INNER JOIN contacts AS contacts_filter ON (contacts_filter._id=raw_contacts_filter.contact_id)"
                    + "   LEFT JOIN raw_contacts AS filter ON (filter._id=contacts_filter.name_raw_contact_id)"
                    + "   GROUP BY (raw_contacts_filter.contact_id || ',' || phone_number) ";

            /**
             * Prefix match limited to raw contacts in the account whose account_type equals the
             * literal given. phone_number is the two data ids joined by a comma and data9 is fixed
             * at 2. In SQLite a missing left-joined row makes that concatenation null. There are
             * 12 columns and no the_order.
             */
            static final String TABLE_QQ = "SELECT raw_contacts.contact_id AS _id, raw_contacts.display_name AS display_name, raw_contacts.sort_key AS sort_key, filter_2.times_contacted AS times_contacted, raw_contacts.starred AS starred, contacts.photo_id AS photo_id, contacts.lookup AS lookup, "
                    + "data_1._id || ',' || data_2._id AS phone_number, 'vnd.android.cursor.item/vnd.com.tencent.mobileqq.voicecall' AS phone_type , 'vnd.android.cursor.item/vnd.com.tencent.mobileqq.chat' AS phone_type_custom , index_type AS index_type, 2 as data9 "
                    + "from ( select raw_contact_id AS snippet_raw_contact_id,  type as index_type  from ( select raw_contact_id, type from order_index where name match '%s*' order by type desc) group by raw_contact_id  ) filter "
                    + "inner join (select _id, contact_id, times_contacted from raw_contacts where deleted<>1) filter_2 on (filter_2._id=filter.snippet_raw_contact_id) "
                    + "inner join raw_contacts on (raw_contacts.contact_id=filter_2.contact_id and raw_contacts.account_id=(select _id from accounts where account_type='com.tencent.qq.account')) "
                    + "INNER JOIN contacts ON            ( contacts.name_raw_contact_id=filter.snippet_raw_contact_id )              "
                    + "left join (select _id,raw_contact_id from data where data.mimetype_id=(                                                       SELECT mimetypes._id FROM mimetypes                                                              WHERE                                                              mimetypes.mimetype='vnd.android.cursor.item/vnd.com.tencent.mobileqq.voicecall' )) data_1                                                       on (data_1.raw_contact_id=raw_contacts._id) "
                    + "left join (select _id,raw_contact_id from data where data.mimetype_id=(                                                       SELECT mimetypes._id FROM mimetypes                                                              WHERE                                                              mimetypes.mimetype='vnd.android.cursor.item/vnd.com.tencent.mobileqq.chat' )) data_2                                                       on (data_2.raw_contact_id=raw_contacts._id) ";
        }

        /**
         * Stroke search that unions four sources: stroke name matches, number matches, special
         * names, and special numbers whose names do not match the stroke.
         */
        public static final class ClausesFirstStrokeAndNumber{
            public static String getWrappedTable(String filter,String stroke) {
                // Cap of 200 rows when more than one digit was dialed, else 50. For an empty
                // filter this gives 50, whereas ClausesPinyinAndNumber gives 200.
                int maxNum = (filter.length() > 1) ? 200 : 50;
                StringBuffer buf = new StringBuffer();
                // UNION merges rows that are identical across sources. ORDER_STROKE_BY_UNION puts
                // stroke rows (100) first, then number rows (500, or 500 and 600 outside CN), and
                // special rows by their index type, with special numbers at 1100 or 1200.
                buf.append("( ").append(" SELECT * FROM (")
                        .append(ClausesPinYing.getStrokeTable(filter, stroke))
                        .append(" UNION ").append(ClausesNumber.getTable(filter, stroke))
                        .append(" UNION ").append(
                                ClausesPinYing.getSpecialTablePINYIN(filter, stroke))
                        .append(" UNION ").append(
                                ClausesNumber.getSpecialNumberTable(filter, stroke))
                        .append(" ) ").append(DialPadColumns.ORDER_STROKE_BY_UNION)
                        .append(" LIMIT " + maxNum).append(") ");
                return buf.toString();
            }
        }

        // In the templates below '@' stands for the dialed digits and '%s' for the normalized name filter
        public static final class ClausesNumber {
            /**
             * Joins the phone_lookup rows of the same raw contact and data row whose normalized
             * number contains the digits.
             */
            private static final String JOIN_PHONE_LOOKUP = " INNER JOIN phone_lookup ON("
                    + " raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id AND phone_lookup.normalized_number "
                    + " LIKE '%@%' )";
            /**
             * Keeps only phone_v2 data rows of each raw contact.
             */
            private static final String JOIN_DATA = " INNER "
                    + " JOIN data ON ( data.raw_contact_id=raw_contacts._id"
                    + " AND data.mimetype_id=" + "(SELECT mimetypes._id"
                    + " FROM mimetypes WHERE mimetypes.mimetype = " + "'vnd.android.cursor.item/phone_v2'"
                    + ") ) ";

            /**
             * Reads phone_lookup.raw_contact_id, so a phone_lookup alias must appear earlier in
             * the FROM. Only the contact's name raw contact finds a contacts row.
             */
            private static final String JOIN_CONTACTS = " INNER JOIN contacts "
                    + "ON ( contacts.name_raw_contact_id=phone_lookup.raw_contact_id ) ";
            /**
             * Substring match on normalized_number, joined by data id. index_type is 500 when the
             * number starts with the digits and 600 when they appear later. Example: digits 138
             * give 500 on 13812345678 and 600 on 8613812345678.
             */
            private static final String JOIN_PHONE_LOOKUP_WITH_INDEX_TYPE = " INNER JOIN (SELECT * , "
                    + "(case when phone_lookup.normalized_number like '@%' then 500 else 600 end) as index_type "
                    + "FROM phone_lookup WHERE phone_lookup.normalized_number  LIKE '%@%' ) phone_lookup "
                    + "ON (data._id=phone_lookup.data_id) ";
            /**
             * Exact match on normalized_number, so the WHERE already guarantees equality and every
             * row gets 500.
             */
            private static final String JOIN_PHONE_LOOKUP_WITH_INDEX_TYPE_FOR_NUM = " INNER JOIN (SELECT * , "
                    + "(case when phone_lookup.normalized_number = '@' then 500 else 600 end) as index_type "
                    + "FROM phone_lookup WHERE phone_lookup.normalized_number = '@' ) phone_lookup "
                    + "ON (raw_contacts._id=phone_lookup.raw_contact_id AND data._id=phone_lookup.data_id) ";
            /**
             * CLAUSE_SELECT over exact number matches. Because index_type is not 100, the_order is
             * 2.
             */
            private static final String TABLE_THREE_NUMBER = DialPadClauses.CLAUSE_SELECT
                    + " FROM raw_contacts" + JOIN_DATA + " " + JOIN_PHONE_LOOKUP_WITH_INDEX_TYPE_FOR_NUM
                    + " " + JOIN_CONTACTS + " WHERE raw_contacts.deleted<>1";
            /**
             * Same query, but the WHERE parenthesis is left open so getNumberTableWithIdFilter can
             * add AND conditions before TABLE_THREE_NUMBER_FILTER2 closes it.
             */
            private static final String TABLE_THREE_NUMBER_FILTER1 = DialPadClauses.CLAUSE_SELECT
                    + " FROM raw_contacts" + JOIN_DATA + " " + JOIN_PHONE_LOOKUP_WITH_INDEX_TYPE_FOR_NUM
                    + " " + JOIN_CONTACTS + " WHERE (raw_contacts.deleted<>1 ";
            private static final String TABLE_THREE_NUMBER_FILTER2 = ")";

            /**
             * CLAUSE_SELECT over substring number matches, with index_type 500 or 600 and
             * the_order 2.
             */
            private static final String TABLE_NUMBER = DialPadClauses.CLAUSE_SELECT
                    + " FROM raw_contacts" + JOIN_DATA + " " + JOIN_PHONE_LOOKUP_WITH_INDEX_TYPE
                    + " " + JOIN_CONTACTS + " WHERE (raw_contacts.deleted<>1)";
            /**
             * Open-ended form of TABLE_NUMBER; the caller appends conditions and
             * TABLE_NUMBER_WITH_FILTER2 closes the parenthesis.
             */
            private static final String TABLE_NUMBER_WITH_FILTER1 = DialPadClauses.CLAUSE_SELECT
                    + " FROM raw_contacts" + JOIN_DATA + " " + JOIN_PHONE_LOOKUP_WITH_INDEX_TYPE
                    + " " + JOIN_CONTACTS + " WHERE (raw_contacts.deleted<>1";
            private static final String TABLE_NUMBER_WITH_FILTER2 = ")";
            /**
             * Self-contained number query with index_type fixed at 500 whatever the match
             * position, and the_order 1. Deleted raw contacts are dropped in the data join's ON
             * clause, so there is no WHERE. Callers therefore start an extra condition with WHERE
             * and then append a GROUP BY.
             */
            private static final String TABLE_NUMBER_WITH_FILTER3 = " SELECT raw_contacts_filter.contact_id AS _id,         filter.display_name AS display_name,         filter.phonebook_bucket AS sort_key,         contacts_filter.times_contacted AS times_contacted,         contacts_filter.starred AS starred,         contacts_filter.photo_id AS photo_id,         contacts_filter.lookup AS lookup,"
                    + "         data_filter.data1 AS phone_number,         data_filter.data2 AS phone_type ,         data_filter.data3 AS phone_type_custom ,         500 AS index_type ,"
                    + "         MIN((CASE              WHEN (data_filter._id>0                    AND data_filter.mimetype_id<>5) THEN 2              WHEN (data_filter.data9 NOT NULL) THEN 1              ELSE 1.5          END)) AS data9,         1 AS the_order "
                    + " FROM raw_contacts AS raw_contacts_filter  JOIN data AS data_filter ON (data_filter.raw_contact_id=raw_contacts_filter._id                     AND raw_contacts_filter.deleted<>1                    AND data_filter.mimetype_id=                       (SELECT mimetypes._id                        FROM mimetypes                        WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2'))"
                    + "  INNER JOIN    (SELECT data_id, normalized_number    FROM phone_lookup     WHERE phone_lookup.normalized_number LIKE '%@%') phone_lookup_filter ON (data_filter._id=phone_lookup_filter.data_id)"
                    + "  LEFT JOIN contacts AS contacts_filter ON (contacts_filter._id=raw_contacts_filter.contact_id)"
                    + "  LEFT JOIN raw_contacts AS filter ON (filter._id=contacts_filter.name_raw_contact_id)";

            /**
             * Special contacts whose number contains the digits, with 1100 for a prefix match and
             * 1200 otherwise. Ids whose indexed name matches the '%s' prefix are excluded, so a
             * special contact already returned by the special-name sub-query for the same stroke
             * is not repeated here.
             */
            private static final String TABLE_SPECIAL_NUMBER = " select     (0-special_contacts._id) as _id, special_contacts.cn_name as display_name, special_pinyin_search.pinyin as sort_key, 0 as "
                    + "times_contacted,    0 as starred, (0-special_contacts._id) as photo_id, null as lookup, special_contacts.number as phone_number, "
                    + "null as phone_type, null as phone_type_custom,    (case when number like '@%' then 1100 else 1200 end) as index_type ,"
                    + "0 as data9, 1 as the_order from special_contacts "
                    + " OUTER LEFT JOIN special_pinyin_search ON (special_pinyin_search._id=special_contacts._id)"
                    + " where special_contacts.number like '%@%' AND special_contacts._id NOT IN (SELECT special_id FROM "
                    + "special_number_order_index where name match '%s*')";
            /**
             * CLAUSE_SELECT number matches unioned with special contacts matched by number. These
             * use en_name as display_name and the_order 3, with no name exclusion.
             */
            private static final String TABLE_SPECIAL_NUMBER_EN = DialPadClauses.CLAUSE_SELECT
                    + " FROM raw_contacts" + JOIN_DATA + " " + JOIN_PHONE_LOOKUP_WITH_INDEX_TYPE
                    + " " + JOIN_CONTACTS + " WHERE raw_contacts.deleted<>1 UNION "
                    + " select     (0-_id) as _id, en_name as display_name, cn_name as sort_key, 0 as times_contacted,    0 as starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom,"
                    + "    (case when number like '@%' then 1100 else 1200 end) as index_type , 0 as data9, 3 as the_order from special_contacts where number like '%@%'";
            /**
             * Same as TABLE_SPECIAL_NUMBER_EN, but display_name comes from tw_name.
             */
            private static final String TABLE_SPECIAL_NUMBER_TH = DialPadClauses.CLAUSE_SELECT
                    + " FROM raw_contacts" + JOIN_DATA + " " + JOIN_PHONE_LOOKUP_WITH_INDEX_TYPE
                    + " " + JOIN_CONTACTS + " WHERE raw_contacts.deleted<>1 UNION "
                    + " select     (0-_id) as _id, tw_name as display_name, cn_name as sort_key, 0 as times_contacted,    0 as starred, (0-_id) as photo_id, null as lookup, number as phone_number, null as phone_type, null as phone_type_custom,"
                    + "    (case when number like '@%' then 1100 else 1200 end) as index_type, 0 as data9, 3 as the_order from special_contacts where number like '%@%'";

            /**
             * Number matches that leave out contacts already matched by name. Example: digits 138
             * and ids 4,9 produce LIKE '%138%' and WHERE raw_contacts_filter.contact_id NOT IN(
             * 4,9). Empty ids adds no WHERE.
             */
            public static String getTableWithIdFilter(String filter, String ids) {
                String additionalFilter = "";
                if (!TextUtils.isEmpty(ids)) {
                    additionalFilter += "WHERE raw_contacts_filter.contact_id NOT IN( " + ids + ")";
                }
                // Merges rows that share a contact and a raw phone string. For example, contact 7
                // storing 555 on two raw contacts becomes one row keyed 7,555.
                String GROUP_BY = " GROUP BY (raw_contacts_filter.contact_id || ',' || data_filter.data1) ";
                return (TABLE_NUMBER_WITH_FILTER3 + additionalFilter + GROUP_BY).replace("@", escapeLiteral(filter));
            }

            /**
             * Number matches for stroke search. On CN builds, contacts whose order_index name
             * matches the stroke are excluded.
             */
            public static String getTable(String filter, String stroke) {
                SystemProperties.get("persist.sys.oppo.region", "CN");
                String table;
                // Builds other than CN fall back to the one-argument getTable, and the stroke
                // plays no part there.
                if (!"CN".equalsIgnoreCase(SystemProperties.get("ro.oppo.version", "CN"))) {
                    table = getTable(filter);
                } else {
                    String additionalFilter = "";
                    // A non-empty stroke drops number matches for contacts that the stroke
                    // sub-query already lists by name. An empty or null stroke keeps all number
                    // matches.
                    if (!TextUtils.isEmpty(stroke)) {
                        additionalFilter += "WHERE raw_contacts_filter.contact_id NOT IN (SELECT contact_id FROM order_index WHERE name MATCH '%s*')";
                        additionalFilter = String.format(additionalFilter, NameNormalizer
                                .normalize(stroke));
                    }
                    String GROUP_BY = " GROUP BY (raw_contacts_filter.contact_id || ',' || data_filter.data1) ";
                    table = (TABLE_NUMBER_WITH_FILTER3 + additionalFilter + GROUP_BY).replace("@", escapeLiteral(filter));
                }
                return table;
            }

            /**
             * Picks the number template by build and locale, then substitutes the escaped digits.
             */
            public static String getTable(String filter) {
                String table = "";
                String region = SystemProperties.get("persist.sys.oppo.region", "CN");
                String version = SystemProperties.get("ro.oppo.version", "CN");
                String currentLocale = getCurrentLocale().toString();
                // Example: CN gives TABLE_NUMBER. US with region TH gives TABLE_SPECIAL_NUMBER_TH
                // under locale th_TH and TABLE_SPECIAL_NUMBER_EN otherwise. Any other build takes
                // the final branch.
                if ((version.equalsIgnoreCase("US") && region.equalsIgnoreCase("TH")) || version.equalsIgnoreCase("CN")) {
                    if (version.equalsIgnoreCase("CN")) {
                        table = TABLE_NUMBER;
                    } else if (currentLocale != null && currentLocale.equals("th_TH")) {
                        table = TABLE_SPECIAL_NUMBER_TH;
                    } else {
                        table = TABLE_SPECIAL_NUMBER_EN;
                    }
                } else {
                    // Substring number matches through CLAUSE_SELECT without special contacts; it
                    // matches TABLE_NUMBER apart from the parentheses around the WHERE condition.
                    table = DialPadClauses.CLAUSE_SELECT + " FROM raw_contacts" + JOIN_DATA + " "
                            + JOIN_PHONE_LOOKUP_WITH_INDEX_TYPE + " " + JOIN_CONTACTS
                            + " WHERE raw_contacts.deleted<>1";
                }
                // Every '@' gets the escaped digits, including the ones in the special-contact
                // half of the TH and EN templates.
                return table.replace("@", escapeLiteral(filter));
            }

            /**
             * Exact-match query on the full dialed string; every row gets index_type 500.
             */
            public static String getNumberTable(String filter) {
                return TABLE_THREE_NUMBER.replace("@", escapeLiteral(filter));
            }

            /**
             * Exact matches minus the given contacts. Example: ids 4,9 close the WHERE as
             * (raw_contacts.deleted<>1 AND raw_contacts.contact_id NOT IN(4,9)).
             */
            public static String getNumberTableWithIdFilter(String filter, String ids) {
                String additionalFilter = "";
                if (!TextUtils.isEmpty(ids)) {
                    additionalFilter += " AND raw_contacts.contact_id"
                            + " NOT IN(" + ids + ")";
                }
                return (TABLE_THREE_NUMBER_FILTER1 + additionalFilter + TABLE_THREE_NUMBER_FILTER2).replace("@", escapeLiteral(filter));
            }

            /**
             * '@' is replaced first with the escaped digits, then every '%s' with the normalized
             * stroke through replaceAll. '%s' contains no regex metacharacters, so it matches
             * literally.
             */
            public static String getSpecialNumberTable(String filter, String stroke) {
                String table = TABLE_SPECIAL_NUMBER.replace("@", escapeLiteral(filter));
                return table.replaceAll("%s", NameNormalizer.normalize(stroke));
            }

            /**
             * Wraps the build-specific number table in parentheses with ORDER_BY_UNION inside.
             */
            public static String getWrappedTable(String filter) {
                StringBuffer buf = new StringBuffer();
                buf.append(" ( ").append(getTable(filter))
                        .append(DialPadColumns.ORDER_BY_UNION).append(" )");
                return buf.toString();
            }
        }

        /**
         * Region query that adds a foreign-name match. Name ids from the cache, number matches and
         * name_lookup matches form one UNION, and the outer select regroups the result.
         */
        public static class ClausesExportRegionAll{
            public static String getWrappedTable(String filter,int nameType) {
                StringBuffer buf = new StringBuffer();
                buf.append("( ").append(DialPadClauses.CLAUSE_SELECT_FIELD_FOR_EXP).append("( ");
                // The inner ORDER_BY_UNION sorts the compound select; the outer query sorts again
                // after grouping.
                buf.append(ClausesPinYing.getTable(filter)).append(" UNION ").append(ClausesNumber.getTable(filter)).append(" UNION ");
                buf.append(ClausesForeignContactsName.getTable(filter, nameType));
                buf.append(DialPadColumns.ORDER_BY_UNION);
                buf.append(" ) ") ;
                // Groups by contact, name, number, type, label, photo and lookup with MIN(data9).
                // Example: one number found by name with data9 1.5 and by number with data9 1
                // becomes one row with 1. SQLite takes the other bare columns, such as index_type,
                // from the row that held the minimum.
                buf.append("group by _id,display_name,phone_number,phone_type,phone_type_custom,photo_id,lookup ").append(DialPadColumns.ORDER_BY_UNION).append(" ) ");
                return buf.toString();
            }
        }

        /**
         * Same composition and grouping as ClausesExportRegionAll, with the select list written
         * out instead of CLAUSE_SELECT_FIELD_FOR_EXP.
         */
        public static class ClausesIndonesianRegionAll{
            public static String getWrappedTable(String filter,int nameType) {
                StringBuffer buf = new StringBuffer();
                buf.append("( ").append("select _id,display_name,sort_key,times_contacted,starred,photo_id,lookup,phone_number,phone_type,phone_type_custom,index_type,MIN(data9) as data9 from ").append("( ").append(ClausesPinYing.getTable(filter)).append(" UNION ").append(ClausesNumber.getTable(filter)).append(" UNION ").append(ClausesForeignContactsName.getTable(filter, nameType)).append(DialPadColumns.ORDER_BY_UNION).append(" ) ") ;
                buf.append("group by _id,display_name,phone_number,phone_type,phone_type_custom,photo_id,lookup ").append(DialPadColumns.ORDER_BY_UNION).append(" ) ");
                return buf.toString();
            }

        }
        /**
         * Same composition and grouping as ClausesExportRegionAll.
         */
        public static class ClausesCambodiaRegionAll{
            public static String getWrappedTable(String filter,int nameType) {
                StringBuffer buf = new StringBuffer();
                buf.append("( ").append(DialPadClauses.CLAUSE_SELECT_FIELD_FOR_EXP).append("( ").append(ClausesPinYing.getTable(filter)).append(" UNION ").append(ClausesNumber.getTable(filter)).append(" UNION ").append(ClausesForeignContactsName.getTable(filter, nameType)).append(DialPadColumns.ORDER_BY_UNION).append(" ) ") ;
                buf.append("group by _id,display_name,phone_number,phone_type,phone_type_custom,photo_id,lookup ").append(DialPadColumns.ORDER_BY_UNION).append(" ) ");
                return buf.toString();
            }

        }
        /**
         * Same composition and grouping as ClausesExportRegionAll.
         */
        public static class ClausesVietnameseRegionAll{
            public static String getWrappedTable(String filter,int nameType) {
                StringBuffer buf = new StringBuffer();
                buf.append("( ").append(DialPadClauses.CLAUSE_SELECT_FIELD_FOR_EXP).append("( ").append(ClausesPinYing.getTable(filter)).append(" UNION ").append(ClausesNumber.getTable(filter)).append(" UNION ").append(ClausesForeignContactsName.getTable(filter, nameType)).append(DialPadColumns.ORDER_BY_UNION).append(" ) ") ;
                buf.append("group by _id,display_name,phone_number,phone_type,phone_type_custom,photo_id,lookup ").append(DialPadColumns.ORDER_BY_UNION).append(" ) ");
                return buf.toString();
            }

        }
        /**
         * Same composition and grouping as ClausesExportRegionAll.
         */
        public static class ClausesBurmaRegionAll{
            public static String getWrappedTable(String filter,int nameType) {
                StringBuffer buf = new StringBuffer();
                buf.append("( ").append(DialPadClauses.CLAUSE_SELECT_FIELD_FOR_EXP).append("( ").append(ClausesPinYing.getTable(filter)).append(" UNION ").append(ClausesNumber.getTable(filter)).append(" UNION ").append(ClausesForeignContactsName.getTable(filter, nameType)).append(DialPadColumns.ORDER_BY_UNION).append(" ) ") ;
                buf.append("group by _id,display_name,phone_number,phone_type,phone_type_custom,photo_id,lookup ").append(DialPadColumns.ORDER_BY_UNION).append(" ) ");
                return buf.toString();
            }

        }

        /**
         * Same composition and grouping as ClausesExportRegionAll.
         */
        public static class ClausesRussianRegionAll{
            public static String getWrappedTable(String filter,int nameType) {
                StringBuffer buf = new StringBuffer();
                buf.append("( ").append(DialPadClauses.CLAUSE_SELECT_FIELD_FOR_EXP).append("( ").append(ClausesPinYing.getTable(filter)).append(" UNION ").append(ClausesNumber.getTable(filter)).append(" UNION ").append(ClausesForeignContactsName.getTable(filter, nameType)).append(DialPadColumns.ORDER_BY_UNION).append(" ) ") ;
                buf.append("group by _id,display_name,phone_number,phone_type,phone_type_custom,photo_id,lookup ").append(DialPadColumns.ORDER_BY_UNION).append(" ) ");
                return buf.toString();
            }

        }

        /**
         * Same composition and grouping as ClausesExportRegionAll.
         */
        public static class ClausesArabRegionAll{
            public static String getWrappedTable(String filter,int nameType) {
                StringBuffer buf = new StringBuffer();
                buf.append("( ").append(DialPadClauses.CLAUSE_SELECT_FIELD_FOR_EXP).append("( ").append(ClausesPinYing.getTable(filter)).append(" UNION ").append(ClausesNumber.getTable(filter)).append(" UNION ").append(ClausesForeignContactsName.getTable(filter, nameType)).append(DialPadColumns.ORDER_BY_UNION).append(" ) ") ;
                buf.append("group by _id,display_name,phone_number,phone_type,phone_type_custom,photo_id,lookup ").append(DialPadColumns.ORDER_BY_UNION).append(" ) ");
                return buf.toString();
            }

        }

        /**
         * Like ClausesExportRegionAll, but adds TABLE_CANGJIE matches as a fourth UNION member.
         */
        public static class ClausesTaiwanRegionAll{
            public static String getWrappedTable(String filter, int nameType) {
                StringBuffer buf = new StringBuffer();
                buf.append("( ").append(DialPadClauses.CLAUSE_SELECT_FIELD_FOR_EXP).append("( ").append(ClausesPinYing.getTable(filter)).append(" UNION ").append(ClausesPinYing.getCangJieTable(filter)).append(" UNION ").append(ClausesNumber.getTable(filter)).append(" UNION ").append(ClausesForeignContactsName.getTable(filter, nameType)).append(DialPadColumns.ORDER_BY_UNION).append(" ) ") ;
                buf.append("group by _id,display_name,phone_number,phone_type,phone_type_custom,photo_id,lookup ").append(DialPadColumns.ORDER_BY_UNION).append(" ) ");
                return buf.toString();
            }
        }

        /**
         * Runs the special search first. Its select list takes data9 as a bare column rather than
         * MIN, so within each group SQLite picks data9 from an arbitrary row.
         */
        public static class ClausesTavenRegionAll{
            public static String getWrappedTable(String filter, int nameType) {
                StringBuffer buf = new StringBuffer();
                // The returned special ids are not used in the query text.
                ClausesPinYing.doSpecialSearch(filter);
                buf.append("( ").append("select _id,display_name,sort_key,times_contacted,starred,photo_id,lookup,phone_number,phone_type,phone_type_custom,index_type,data9 from ").append("( ").append(ClausesPinYing.getTable(filter)).append(" UNION ").append(ClausesNumber.getTable(filter)).append(" UNION ").append(ClausesForeignContactsName.getTable(filter, nameType)).append(DialPadColumns.ORDER_BY_UNION).append(" ) ");
                buf.append("group by _id,display_name,phone_number,phone_type,phone_type_custom,photo_id,lookup ").append(DialPadColumns.ORDER_BY_UNION).append(" ) ");
                return buf.toString();
            }

        }
        /**
         * Name matches through the name_lookup table for a given name_type. Rows have index_type
         * 550 and the_order 0, with data9 computed as in the other phone templates.
         */
        public static final class ClausesForeignContactsName {
             public static String getTable(String filter, int nameType) {
                StringBuffer sb = new StringBuffer();
                sb.append(" select raw_contacts.contact_id AS _id , raw_contacts.display_name as display_name, raw_contacts.sort_key AS "
                        + "sort_key,raw_contacts.times_contacted AS times_contacted,raw_contacts.starred AS starred,contacts.photo_id as photo_id,contacts.lookup as lookup,person_data.data1 as phone_number, person_data.data2 as phone_type, person_data.data3 as phone_type_custom, ");
                sb.append("550 as index_type");
                sb.append(", (CASE"
                        + "              WHEN (person_data._id>0"
                        + "                    AND person_data.mimetype_id<>5) THEN 2"
                        + "              WHEN (person_data.data9 NOT NULL) THEN 1"
                        + "              ELSE 1.5"
                        + "          END) as data9, 0 as the_order from ");
                // GLOB is a case-sensitive prefix match on the normalized filter followed by '*'.
                // The integer nameType is written directly, so nameType 3 gives AND name_type = 3.
                sb.append("( (select distinct raw_contact_id as name_lookup_id            from  name_lookup           where normalized_name GLOB '");
                sb.append(NameNormalizer.normalize(filter));
                sb.append("*' AND name_type = " + nameType + " )name_lookup ");
                sb.append(" join (select _id,display_name,contact_id,sort_key,times_contacted,starred from raw_contacts where deleted<>1) raw_contacts  on (raw_contacts._id = name_lookup.name_lookup_id "
                        + " )");
                sb.append(" join ("
                        + "select raw_contact_id , data1 ,data2 , data3, data9, _id, mimetype_id from data where data.mimetype_id =  (SELECT mimetypes._id FROM mimetypes WHERE mimetypes.mimetype = 'vnd.android.cursor.item/phone_v2') "
                        + ")   as person_data  on (raw_contacts._id = person_data.raw_contact_id "
                        + ")");
                // The contacts sub-select renames name_raw_contact_id to raw_contact_id, so only
                // each contact's name raw contact matches and supplies photo_id and lookup.
                sb.append(" join (select name_raw_contact_id as raw_contact_id,photo_id,lookup from contacts) contacts on (contacts.raw_contact_id = person_data.raw_contact_id) )");
                return sb.toString();
            }
        }

        /**
         * Extends ClausesPinYing so its static templates are reachable. The two-argument
         * getWrappedTable overloads the inherited one-argument version rather than hiding it. It
         * unions stroke matches with the build-specific number table.
         */
        public static final class ClausesFirstStroke extends ClausesPinYing {
            public static String getWrappedTable(String filter, String stroke) {
                StringBuffer buf = new StringBuffer();
                buf.append("( ")
                        .append(ClausesPinYing.getStrokeTable(filter, stroke))
                        .append(" UNION ").append(ClausesNumber.getTable(filter))
                        .append(DialPadColumns.ORDER_BY_UNION).append(" ) ");
                return buf.toString();
            }
        }
    }

    /**
     * Output column names shared by every template. The ORDER BY strings below also depend on the
     * select-list positions, so the column order matters as well as the names.
     */
    public interface DialPadColumns {
        public static final String COL_ID = "_id";
        public static final String COL_DISPLAYNAME = "display_name";
        public static final String COL_SORTKEY = "sort_key";
        public static final String COL_PHOTO_ID = "photo_id";
        public static final String COL_LOOKUP_KEY = "lookup";
        public static final String COL_PHONE_NUMBER = "phone_number";
        public static final String COL_PHONE_TYPE = "phone_type";
        public static final String COL_PHONE_LABEL = "phone_type_custom";
        public static final String COL_STARRED = "starred";
        public static final String COL_TIMES_CONTACTED = "times_contacted";

        /**
         * Grouping key of _id, a comma, and phone_number. The comma keeps contact 1 with number 23
         * (1,23) apart from contact 12 with number 3 (12,3).
         */
        public static final String GROUP_BY = " GROUP BY (" + COL_ID + " || ','"
                + " || " + COL_PHONE_NUMBER + ") ";

        /**
         * Positions follow the 13-column layout: 3 sort_key, 4 times_contacted, 5 starred, 11
         * index_type, 12 data9. Rows sort by the_order, then most contacted, starred, index_type,
         * sort_key, _id and data9.
         */
        public static final String ORDER_BY = " ORDER BY the_order, 4 DESC, 5 DESC , "
                + "11 ASC,  3 ASC, 1 ASC,12 ASC";

        /**
         * Same text as ORDER_BY; the builders in this class use this constant.
         */
        public static final String ORDER_BY_UNION = " ORDER BY the_order, 4 DESC, 5 DESC , "
                + "11 ASC,  3 ASC, 1 ASC,12 ASC";

        /**
         * Puts index_type first, so lower match types lead, then contacted and starred counts
         * descending, then sort_key, _id and data9.
         */
        public static final String ORDER_STROKE_BY_UNION = " ORDER BY index_type, 4 DESC, 5 DESC , "
                + "3 ASC, 1 ASC,  12 ASC";

        /**
         * Same ordering as ORDER_STROKE_BY_UNION, used after name and number unions.
         */
        public static final String ORDER_PN_BY_UNION = " ORDER BY index_type, 4 DESC, 5 DESC , "
                + "3 ASC, 1 ASC, 12 ASC";
    }

    /**
     * Shared select lists and index filters that the templates and wrappers are built from.
     */
    interface DialPadClauses {
        public static final String COL_SNIPPET_CONTACT_ID = "snippet_contact_id";
        public static final String COL_SNIPPET_RAW_CONTACT_ID = "snippet_raw_contact_id";
        /**
         * Select list that needs FROM sources aliased raw_contacts, contacts and data, plus a
         * column named index_type. the_order is 1 when index_type is 100 and 2 otherwise.
         */
        public static final String CLAUSE_SELECT = "SELECT "
                + "raw_contacts.contact_id AS " + DialPadColumns.COL_ID
                + ", raw_contacts.display_name AS "
                + DialPadColumns.COL_DISPLAYNAME
                + ", raw_contacts.sort_key AS " + DialPadColumns.COL_SORTKEY
                + ", raw_contacts.times_contacted AS "
                + DialPadColumns.COL_TIMES_CONTACTED
                + ", raw_contacts.starred AS " + DialPadColumns.COL_STARRED
                + ", contacts.photo_id AS " + DialPadColumns.COL_PHOTO_ID
                + ", contacts.lookup AS " + DialPadColumns.COL_LOOKUP_KEY
                + ", data.data1 AS " + DialPadColumns.COL_PHONE_NUMBER
                + ", data.data2 AS " + DialPadColumns.COL_PHONE_TYPE
                + " , data.data3 AS " + DialPadColumns.COL_PHONE_LABEL
                + " , index_type AS index_type , "
                + "(CASE WHEN (data._id>0 AND data.mimetype_id<>5) THEN 2 WHEN (data.data9 NOT NULL)"
                + " THEN 1 ELSE 1.5 END) AS data9" + ","
                + "(CASE WHEN (index_type=100) THEN 1 ELSE 2 END) as the_order ";
        /**
         * Twelve columns with MIN(data9) as the only aggregate. The caller appends a parenthesized
         * source and a GROUP BY, and the_order is not selected.
         */
        public static final String CLAUSE_SELECT_FIELD_FOR_EXP = "select _id,display_name,"
        		+"sort_key,times_contacted,starred,photo_id,lookup,phone_number,"
        		+"phone_type,phone_type_custom,index_type,MIN(data9) as data9  from ";
        /**
         * The 13 output names read back from a derived table that already uses the shared layout.
         */
        public static final String CLAUSE_SELECT_FOR_PY = "SELECT _id, display_name, sort_key, times_contacted, starred, photo_id, lookup, phone_number, phone_type , phone_type_custom , index_type ,  data9, the_order ";
        /**
         * Select list ending at phone_type_custom. The caller adds index_type, data9 and
         * the_order, plus a FROM with raw_contacts, contacts and person_data aliases.
         */
        public static final String CLAUSE_SELECT_FOR_FIRST_SPELL = "SELECT raw_contacts.contact_id AS "
                + DialPadColumns.COL_ID
                + ", raw_contacts.display_name AS "
                + DialPadColumns.COL_DISPLAYNAME
                + ", raw_contacts.sort_key AS "
                + DialPadColumns.COL_SORTKEY
                + ", raw_contacts.times_contacted AS "
                + DialPadColumns.COL_TIMES_CONTACTED
                + ", raw_contacts.starred AS "
                + DialPadColumns.COL_STARRED
                + ", contacts.photo_id AS "
                + DialPadColumns.COL_PHOTO_ID
                + ", contacts.lookup AS "
                + DialPadColumns.COL_LOOKUP_KEY
                + ", person_data.data1 AS "
                + DialPadColumns.COL_PHONE_NUMBER
                + ", person_data.data2 AS "
                + DialPadColumns.COL_PHONE_TYPE
                + " , person_data.data3 AS "
                + DialPadColumns.COL_PHONE_LABEL;
        /**
         * Aggregating select list reading a view_data alias, with MAX(times_contacted). the_order
         * is 0 when index_type is 100 and 1 otherwise.
         */
        public static final String CLAUSE_SELECT_FOR_STROKE =
                "SELECT raw_contacts.contact_id AS "
                        + DialPadColumns.COL_ID
                        + ", raw_contacts.display_name AS "
                        + DialPadColumns.COL_DISPLAYNAME
                        + ", raw_contacts.sort_key AS "
                        + DialPadColumns.COL_SORTKEY
                        + ",  MAX(raw_contacts.times_contacted) AS "
                        + DialPadColumns.COL_TIMES_CONTACTED
                        + ", raw_contacts.starred AS "
                        + DialPadColumns.COL_STARRED
                        + ", contacts.photo_id AS "
                        + DialPadColumns.COL_PHOTO_ID
                        + ", contacts.lookup AS "
                        + DialPadColumns.COL_LOOKUP_KEY
                        + ",  view_data.data1  AS "
                        + DialPadColumns.COL_PHONE_NUMBER
                        + ",  view_data.data2  AS "
                        + DialPadColumns.COL_PHONE_TYPE
                        + " ,  view_data.data3  AS "
                        + DialPadColumns.COL_PHONE_LABEL
                        + " ,  index_type AS  index_type ,  "
                        + "(CASE WHEN (view_data._id>0 AND view_data.mimetype_id<>5) THEN 2 WHEN (view_data.data9 NOT NULL)"
                        + " THEN 1 ELSE 1.5 END) AS data9" + ", "
                        + "(CASE WHEN (index_type=100) THEN 0 ELSE 1 END) as the_order ";
        /**
         * Name prefix filter on order_index that keeps one row per raw contact, with the index
         * type after ordering by type descending. The '%s' takes the normalized filter.
         */
        public static final String CLAUSE_SEARCH_INDEX_FILTER_ADD_TYPE = " select "
                + COL_SNIPPET_RAW_CONTACT_ID
                + " AS snippet_raw_contact_id,  type as index_type  from ( select raw_contact_id, type from order_index"
                + " where name match '%s*' order by type desc) group by raw_contact_id ";
        /**
         * Distinct contacts whose order_index name starts with the '%s' filter, each tagged
         * index_type 100.
         */
        public static final String CLAUSE_SEARCH_INDEX_FILTER = " SELECT DISTINCT contact_id AS "
                + COL_SNIPPET_CONTACT_ID
                + ", 100 as index_type FROM order_index WHERE order_index MATCH 'name:%s*'";
    }
}
