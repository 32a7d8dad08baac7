package com.android.providers.contacts;
import android.content.ContentUris;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.HtcBuildUtils;
import com.htc.util.contacts.ContactsUtility;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HtcContactsProvider2 extends CContactsProvider2 {

		private static final boolean VERBOSE_LOGGING = Log.isLoggable("HtcContactsProvider2", Log.VERBOSE);

		private static final UriMatcher sHtcUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	    private static boolean isSimReady = false;

		private static final boolean bCrossLinkedContactNameSearch = IsEnableCrossLinkedContactNameFilter();

		private static long phoneMimeTypeId = -1;

		private static final String EXCLUDE_MY_CONTACT_CARD_SIM = "   NOT (   (ext_account_Type= "
				+ DatabaseUtils.sqlEscapeString("com.anddroid.contacts.sim") + ") OR (ext_account_Type='DeviceOnly'  )  )  ";

		private static final String EXCLUDE_SIM = "   NOT   (ext_account_Type= "
				+ DatabaseUtils.sqlEscapeString("com.anddroid.contacts.sim") + ")";

		// ////////////////////////////////////////////////////////////////////////
		// speed dial
		private static final HashMap<String, String> sSpeedDialProjectionMap;

		private static final HashMap<String, String> sSpeedDialClearList;

		private static final HashMap<String, String> sSpeedDialUpdateList;

		// ////////////////////////////////////////////////////////////////////////
		private static final HashMap<String, String> sSimpleContactsProjectionMap;

		private static final HashMap<String, String> sSimpleContactsListProjectionMap;

		private static final HashMap<String, String> sSimpleContactsListProjectionWithSortKeyMap;
		// ////////////////////////////////////////////////////////////////////////
		private static final HashMap<String, String> sContactThumbnailsProjectionMap;

		private static final HashMap<String, String> sRawContactThumbnailsProjectionMap;

		private static final HashMap<String, String> sNameCountProjectionMap;

		// ////////////////////////////////////////////////////////////////////////
		private static final HashMap<String, String> sSimpleDataRawContacts;

		// ////////////////////////////////////////////////////////////////////////
		private static final HashMap<String, String> sSimpleSocialNetworkDataRawContacts;

		// ///////////////////////////////////////////////////////////////
		// Dialer provider

		private static final HashMap<String, String> sDialerContactProjectionMap;

		private static final HashMap<String, String> sDialerCallLogProjectionMap;

		private static final HashMap<String, String> sDialerPhoneProjectionMap;

		private static final HashMap<String, String> sDialerNamePatternTwProjectionMap;
		private static final HashMap<String, String> sDialerNamePatternCnProjectionMap;
		private static final HashMap<String, String> sDialerNamePatternHkProjectionMap;

		private static final HashMap<String, String> sDataProjectionMap;

		private SQLiteStatement mQueryRecordNumByContactId;
		private ContactsDatabaseHelper mOpenHelper;
		private HtcCustomOpenHelper mHtcOpenHelper;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			if (VERBOSE_LOGGING) {
				Log.v("HtcContactsProvider2", "query: " + uri);
			}

			long initTimer = System.currentTimeMillis();

			int queryPass = 0;
			Cursor c = null;

			try {
				final SQLiteDatabase db = mDbHelper.getReadableDatabase();
				final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				String groupBy = null;
				String limit = getLimit(uri);
				boolean isHandleByHere = true;
				Log.d("HtcContactsProvider2", "query = " + uri);
				final int match = sHtcUriMatcher.match(uri);
				Log.v("HtcContactsProvider2", "query match=  " + match + "  for " + uri);
				switch (match) {

				case 1008: {
					setTablesAndProjectionMapForContacts(qb, uri, projection);
					List<String> pathSegments = uri.getPathSegments();
					final int segmentCount = pathSegments.size();
					if (segmentCount > 2) {
						qb.appendWhere("_id IN (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id IN "
								+ "(SELECT data.raw_contact_id FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) "
								+ "WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1  IN "
								+ "(SELECT groups._id FROM groups WHERE title=?)))");
						String groups = uri.getLastPathSegment();
						selectionArgs = insertSelectionArg(selectionArgs, groups);
					}
				}
					break;
				case 14000:
					qb.setTables("contacts");
					qb.setProjectionMap(sLiveFoldersProjectionMap);
					qb.appendWhere("   NOT (   ext_account_Type='DeviceOnly'    )  ");
					break;
				case 14001:
					qb.setTables("contacts");
					qb.setProjectionMap(sLiveFoldersProjectionMap);
					qb.appendWhere("   NOT (   ext_account_Type='DeviceOnly'    )  "
							+ "  AND has_phone_number=1");
					break;
				case 17001:
					qb.setProjectionMap(sSimpleContactsListProjectionMap);
					qb.setTables(" (  SELECT _id,display_name,starred,photo_id,in_visible_group,lookup,has_phone_number,status_update_id,ext_account_Type,sort_key FROM view_htc_contacts WHERE send_to_voicemail = 1 UNION ALL " 
							+" SELECT _id AS _id,number AS display_name,NULL AS starred,-1 AS photo_id,NULL AS in_visible_group,NULL AS lookup,1 AS has_phone_number,NULL AS status_update_id,'block_number' AS ext_account_Type,number AS sort_key" 
							+" FROM blocked_number ORDER BY sort_key COLLATE LOCALIZED ASC "
							+ " ) ");
					break;
				case 17002:
					qb.setProjectionMap(sSimpleContactsListProjectionMap);
					qb.setTables(" (  SELECT _id,display_name,starred,photo_id,in_visible_group,lookup,has_phone_number,status_update_id,ext_account_Type,sort_key FROM view_htc_contacts "
							+" WHERE send_to_voicemail = 0"
							+" ORDER BY sort_key COLLATE LOCALIZED ASC "
							+ " ) ");
					break;
				case 17003:
					qb.setTables("blacklist_password");
					break;
				case 17004:
					qb.setTables("blocked_number");
					break;
				case 18001: {
					Cursor cc = db.rawQuery("SELECT _id, number FROM ip_dial;", null);
					if (cc != null) { 
						cc.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://com.android.contacts/ip_dial"));
					}
					c = cc;
					return c;
				}
				case 60001:
					qb.setTables("suggest_exception");
					break;
				case 60002:{
					final long contactId = Long.parseLong(uri.getPathSegments().get(1));
					String filter = null;
					if (uri.getPathSegments().size() > 3) {
						filter = uri.getPathSegments().get(3);
					}
					int maxSuggestions;
					if (limit != null) {
						maxSuggestions = Integer.parseInt(limit);
					} else {
						maxSuggestions = 5;
					}

					// setup column projection map
					qb.setTables("contacts");
					qb.setProjectionMap(sSimpleContactsListProjectionMap);
					qb.appendWhere(selection);
					c = mContactAggregator.HtcQueryAggregationSuggestions(qb, projection, contactId,
							maxSuggestions, filter, selectionArgs);
					return c;
				}
				case 70001:
					qb.setTables(
							"(" +
							"SELECT _id, number, date, type, NULL AS contact_id, callType, COUNT(_id) AS contactTimes " +
							"FROM calls " +
							"WHERE (raw_contact_id IS NULL OR 0 = raw_contact_id) AND number NOT IN ('-1', '-2', '-3', '-4', '-5') " +
							"GROUP BY SUBSTR(number, -8) " +

							"UNION ALL " +

							"SELECT *, COUNT(contact_id) AS contactTimes " +
							"FROM ( " +
							    "SELECT calls._id AS _id, number, date, type, contact_id, callType " +
							    "FROM calls " +
							    "INNER JOIN raw_contacts " +
							    "ON (raw_contact_id IS NOT NULL AND 0 < raw_contact_id AND number NOT IN ('-1', '-2', '-3', '-4', '-5') " +
							    "AND raw_contacts._id = raw_contact_id) " +
							    "ORDER BY date" +
							") " +
							"GROUP BY contact_id" +
							")");

					qb.setProjectionMap(sDialerCallLogProjectionMap);
					break;

				case 70002:
					qb.setTables("contacts");
					qb.setProjectionMap(sDialerContactProjectionMap);
					if (null == selection)
						qb.appendWhere("has_phone_number = 1");
					break;

				case 70003:
					if (phoneMimeTypeId == -1) {
						phoneMimeTypeId = mOpenHelper
								.getMimeTypeId("vnd.android.cursor.item/phone_v2");
					}
					qb
							.setTables("data"
									+ " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)");
					qb.setProjectionMap(sDialerPhoneProjectionMap);
					qb.appendWhere("mimetype_id = " + phoneMimeTypeId);
					break;

				case 70004:
					qb.setTables("contacts");
					if (uri.getLastPathSegment().equals("zh_CN"))
						qb.setProjectionMap(sDialerNamePatternCnProjectionMap);
					else if (uri.getLastPathSegment().equals("zh_HK"))
						qb.setProjectionMap(sDialerNamePatternHkProjectionMap);
					else
						qb.setProjectionMap(sDialerNamePatternTwProjectionMap);
					qb.appendWhere("display_name != namePattern");
					break;
				case 100001:
			    setQueryContactWithData(qb, uri);
			    break;
			  
				case 100002: {
					setTablesAndProjectionMapForContacts(qb, uri, projection);
					if (!TextUtils.isEmpty(selection)) {
						String includeMyContactCause = HtcContactsContract.Contacts
								.includeMyContactClause("");
						// a selection that already carries the my-contact clause is left untouched
						if (!selection.contains(includeMyContactCause)) {
							// rows of any account except DeviceOnly, or rows without account
							final String firstselection = "ext_account_Type<>'DeviceOnly'";
							final String subselection = "ext_account_Type IS NULL ";
							selection = "(" + selection + ")" + " AND "
							+ " (" + "( " + firstselection + " ) OR" + " ( " + subselection
							+ " ) " + ")";
						}
					} else {
						// rows of any account except DeviceOnly, or rows without account
						final String firstselection = "ext_account_Type<>'DeviceOnly'";
						final String subselection = "ext_account_Type IS NULL ";
						selection = " (" + "( " + firstselection + " ) OR" + " ( " + subselection
							+ " ) " + ")";
					}

					Log.v("HtcContactsProvider2", "selection: " + selection);
				}
					break;
				case 100003: {
					if (null == selection) {
						return null;
					}

					StringBuilder where = new StringBuilder();
					where.append("SELECT a1._id, a1.person, a1.type, "
							+ "a1.data, a1.label,a2.name, " + "a1.kind FROM "
							+ "contact_methods a1, people a2 "
							+ "where (a1.person = a2._id) AND ");
					where.append(selection);
					where.append("ORDER BY name, type desc");
					final Cursor cursora = db.rawQuery(where.toString(), null);

					where = new StringBuilder();
					final String mPhonesWhere = "((a2.name LIKE " + selectionArgs[0] + ") OR "
							                   + "(a2.name LIKE " + selectionArgs[1] + ") OR "
							                   + "(REPLACE(REPLACE(REPLACE(REPLACE(number, ' ', ''), '(', ''), ')', ''), '-', '') LIKE " + selectionArgs[0] + ")) ";
					where.append("SELECT a1._id, a1.person, a1.type, "
							+ "a1.number, a1.label,a2.name " + "FROM "
							+ "phones a1, people a2 "
							+ "where (a1.person = a2._id) AND ");
					where.append(mPhonesWhere);
					where.append("ORDER BY name, type desc");
					final Cursor cur = db.rawQuery(
							where.toString(), null);

					c = new MergeCursor(new Cursor[] { cur, cursora });
					return c;
				}
				case 100004: {
					setTablesAndProjectionMapForContacts(qb, uri, projection);
					List<String> pathSegments = uri.getPathSegments();
					final int segmentCount = pathSegments.size();
					if (segmentCount > 2) {
						String contactId = uri.getLastPathSegment();
						StringBuilder contactSelect = new StringBuilder();
						contactSelect.append("_id IN ");
						appendContactFilterAsNestedQuery(contactSelect,
								contactId);
						qb.appendWhere(contactSelect.toString());
					}
				}
					break;
				case 100005: {
					long contactId = Long.parseLong(uri.getPathSegments().get(1));
					qb.setTables("data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
								+ " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)");
					qb.appendWhere("contact_id=" + contactId);
					qb.setProjectionMap(sSimpleDataRawContacts);
				}
					break;
				case 100006: {
					String groupName = uri.getPathSegments().get(1);
					
					if ( !TextUtils.isEmpty(groupName) ) {
					    groupName = Uri.decode(groupName);
					}

					String allTables = "data JOIN mimetypes ON (data.mimetype_id = mimetypes._id AND "
							+ "(mimetype='vnd.android.cursor.item/email_v2' OR "
							+ "mimetype='vnd.android.cursor.item/phone_v2' OR "
							+ "mimetype='vnd.android.cursor.item/htc_event_v2' OR "
							+ "mimetype='vnd.android.cursor.item/group_membership')"
							+ " )"
							+ " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) WHERE contact_id IN (SELECT contact_id FROM raw_contacts WHERE starred=1 AND deleted=0)  ";

					if (TextUtils.isEmpty(groupName) || !groupName.equals("Favorite_8656150684447252476_6727701920173350445")) {
					    groupName = DatabaseUtils.sqlEscapeString(groupName);	
					    allTables = String.format(
							"data JOIN mimetypes ON (data.mimetype_id = mimetypes._id AND "
							+ "(mimetype='vnd.android.cursor.item/email_v2' OR "
							+ "mimetype='vnd.android.cursor.item/phone_v2' OR "
							+ "mimetype='vnd.android.cursor.item/htc_event_v2' OR "
							+ "mimetype='vnd.android.cursor.item/group_membership')"
							+ " )"
							+ " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)"
							+ " WHERE deleted=0 AND "
							+ "raw_contact_id IN ("
							+ " SELECT data.raw_contact_id FROM data "
							+ "JOIN mimetypes"
							+ " ON (data.mimetype_id=mimetypes._id AND mimetype='vnd.android.cursor.item/group_membership')"
							+ " AND data1 in (SELECT groups._id from groups where title=%s))", groupName);
                   	}
					
					qb.setTables(allTables);
					qb.setProjectionMap(sSimpleDataRawContacts);
				}
					break;
				case 100008:
				case 100020: {
					String mimeType = null;
					String filterStr = null;
					if (match == 100008) {
						mimeType = uri.getLastPathSegment();
					} else {
						mimeType = uri.getPathSegments().get(2);
						filterStr =  uri.getPathSegments().get(3);
					}

					final long mimetypd_id = getMimetypeIdByType(mimeType);
					if (mimetypd_id <= 0) {
						return null;
					}
					String selectionInCludeData = String.format("_id IN (  SELECT contacts._id  FROM contacts "
							+ "inner join raw_contacts on (raw_contacts.contact_id = contacts._id) "
							+ "inner join data  on (raw_contacts._id = data.raw_contact_id) "
							+ "WHERE mimetype_id = %d  ) ", mimetypd_id);
					String excludeMyContacct = " (    NOT (   ext_account_Type='DeviceOnly'    )   ) ";	
					String selectStr = null;
					if (TextUtils.isEmpty(selectStr)) {
						selectStr = selectionInCludeData + "  AND " + excludeMyContacct;
					} else {
						selectStr = selectStr + " AND ( " + selectionInCludeData + "  AND " + excludeMyContacct + " ) ";
					}
					if (!TextUtils.isEmpty(filterStr)) {
                        StringBuffer sb = new StringBuffer();
                        if (bCrossLinkedContactNameSearch) {
                            appendFilterNameSQL(sb, filterStr, "_id", "display_name");
                        } else {
                            appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "display_name");
                        }
                        selectStr = selectStr + " AND " + sb.toString();
                    }
					
					qb.setTables(mHtcOpenHelper.getContactView());
					qb.appendWhere(selectStr);
				}
					break;
				case 100009:
				case 100019: {
					limit = uri.getQueryParameter("limit");
					String excludeSIM = uri.getQueryParameter("excludeSIM");
					
					if (null != limit) {
						try {
							Integer.parseInt(limit);
						} catch (NumberFormatException e) {
							// no limit.
							limit = null;
						}
					}
					
					boolean exlcue = false;
					if ( excludeSIM  != null ) {
						exlcue = Boolean.parseBoolean(excludeSIM);
					} else {
						exlcue = false;
					}
					String selectionStr = null;
					if ( exlcue ) {
						selectionStr = EXCLUDE_SIM;
					} else {
						selectionStr = null;
					}

					if (match == 100019) {								
						String filterStr =  uri.getLastPathSegment();	
						StringBuffer sb = new StringBuffer();
						if (bCrossLinkedContactNameSearch) {
						    appendFilterNameSQL(sb, filterStr, "contacts._id", "contacts.display_name");	
						} else {
						    appendFilterNameSQL(sb, filterStr, "contacts.name_raw_contact_id", "contacts.display_name");
						}
						if ( selectionStr != null ) {
							selectionStr = selectionStr + " AND " + sb.toString() ;
						} else {
							selectionStr = sb.toString();	
						}
					}
					
					if ( !TextUtils.isEmpty(selectionStr) ) {
					    qb.appendWhere(selectionStr);
					}
					qb.setProjectionMap(sSimpleContactsListProjectionWithSortKeyMap);
					qb.setTables(mHtcOpenHelper.getContactView() + " AS contacts");
					final String sqlstat = qb.buildQuery(projection, selection, selectionArgs, null, null, sortOrder, limit);
					Log.v("HtcContactsProvider2", "SIMPLE_CONTACT_LIST: " + sqlstat);
				}
					break;
				case 100011:
					setTablesAndProjectionMapForData(qb, uri, projection, false);
					qb.appendWhere(" AND mimetype = 'vnd.android.cursor.item/name'");

					// name contact...
					if( uri.getPathSegments().size() >2){
					    qb.appendWhere(" AND data1 LIKE ");
					    qb.appendWhereEscapeString(uri.getLastPathSegment());
					}
					break;
				case 100012:
					setTablesAndProjectionMapForData(qb, uri, projection, false);
					qb.appendWhere(" AND mimetype = 'vnd.android.cursor.item/phone_v2'");
					if( uri.getPathSegments().size() >2){
						qb.appendWhere(" AND data1 LIKE ");
						qb.appendWhereEscapeString(uri.getLastPathSegment());
					}
					break;
				case 100013:
					setTablesAndProjectionMapForData(qb, uri, projection, false);
					qb.appendWhere(" AND mimetype = 'vnd.android.cursor.item/email_v2'");
					if( uri.getPathSegments().size() >2){
						qb.appendWhere(" AND data1 LIKE ");
						qb.appendWhereEscapeString(uri.getLastPathSegment());
					}
					break;
				case 100014: {
					Log.v("HtcContactsProvider2", "CONTACT_FAVORITE E");
					String selectStr = " ( starred = 1   )  ";
					qb.setTables(mHtcOpenHelper.getContactView());
					qb.appendWhere(selectStr);
					Log.v("HtcContactsProvider2", "CONTACT_FAVORITE X");
				}
					break;
				case 100015:
					setTablesAndProjectionMapForData(qb, uri, projection, false);
					qb.appendWhere(" AND mimetype = 'vnd.android.cursor.item/phone_v2'");
					if( uri.getPathSegments().size() >2){
						final String number = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
						
						StringBuilder where = new StringBuilder();
			            where.append(
			                " AND ");
			            where.append("PHONE_NUMBERS_EQUAL");
			            where.append('(');
			            where.append("data1");
			            where.append(',');
			            where.append(number);
			            where.append(')');
			            
			            String contactid = uri.getQueryParameter("contact_id");
			            if (!TextUtils.isEmpty(contactid)) {
			                where.append(" AND ");
			                where.append("contact_id");
			                where.append('=');
			                DatabaseUtils.appendEscapedSQLString(where, contactid);
			            }
			            
			            String tyoe = uri.getQueryParameter("type");
			            if (!TextUtils.isEmpty(tyoe)) {
			                where.append(" AND ");
			                where.append("data2");
			                where.append('=');
			                DatabaseUtils.appendEscapedSQLString(where, tyoe);
			            }
			            
            			qb.appendWhere(where.toString());
					}
					break;
				case 100016: {
					final long contactId = Long.parseLong(uri.getPathSegments().get(1));

					String allTables =
						"data JOIN mimetypes ON (data.mimetype_id = mimetypes._id" +
						") JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)";

					qb.setTables(allTables);
					qb.appendWhere("contact_id=" + contactId);
					qb.setProjectionMap(sSimpleSocialNetworkDataRawContacts);
				}
					break;
				case 100018: {
					final Bundle bundleMyContactIds = HtcCustomOpenHelper.getMyContactIds(mOpenHelper.getReadableDatabase());
					if (bundleMyContactIds != null && bundleMyContactIds.containsKey("_id")
							&& bundleMyContactIds.containsKey("contact_id")) {
						ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();
						ArrayList<Object> row = new ArrayList<Object>();
						row.add(bundleMyContactIds.getLong("_id", -1));
						row.add(bundleMyContactIds.getLong("contact_id", -1));
						rows.add(row);

						MatrixCursor m = new MatrixCursor(new String[] { "_id", "contact_id" });
						for (ArrayList<Object> list : rows) {
							m.addRow(list);
						}
						c = m;
						break;
					}
					return null;
				}
				case 110007: {
					long contactIdToQuery = ContentUris.parseId(uri);
					mQueryRecordNumByContactId.bindLong(1, contactIdToQuery);
					long recordNum = -1;
					try {
						recordNum = mQueryRecordNumByContactId.simpleQueryForLong();
					} catch (SQLiteDoneException e) {
						// no record number for this contact, keep -1
					}
					ArrayList<Long> resultArray = new ArrayList<Long>(1);
					if (recordNum > 0) {
						resultArray.add(recordNum);
					}
					ArrayList<ArrayList<Long>> result = new ArrayList<ArrayList<Long>>(1);
					if (resultArray.size() > 0) {
						result.add(resultArray);
					}
					MatrixCursor m = new MatrixCursor(com.htc.provider.IccContract.IccPhonebook.RECORD_COLUMN_NAMES);
					for (ArrayList<Long> row : result) {
						m.addRow(row);
					}
					c = m;
					return c;
				}
				case 113003:
				case 113009:
				case 113014:
				case 113015: {
					String pattern = null;
					if (match == 113014 || match == 113015) {
						pattern = uri.getLastPathSegment();
					}
					
					if (match == 113009) {
						Log.v("HtcContactsProvider2", "G_GROUP_NAME_BY_TITLE");
					} else {
						Log.v("HtcContactsProvider2", "G_GROUP_SUMMARY_BY_TITLE");
					}
					final String projection1  =   "  _id , title , system_id , deleted , photo ,  summ_count  ";
					sortOrder = null;
					String sqlstring = null;
					final int mimetype_id = (int) getMimetypeIdByType("vnd.android.cursor.item/group_membership");
					final int conditions = match;
					
                    String favorite_display = ContactsUtility.getDisplayGroupName(
                                        getContext(), "Favorite_8656150684447252476_6727701920173350445"); 
                    favorite_display = DatabaseUtils.sqlEscapeString(favorite_display);

                    if (113009 != conditions) {
                        sqlstring = String.format("  SELECT  groups._id as _id, title, MAX(system_id) as system_id, groups.deleted as deleted ,photo , COUNT( DISTINCT contact_id)  as summ_count  ,  "
                        		+ "display_title     FROM     groups LEFT JOIN data on( groups._id = data1 AND mimetype_id = %d  ) "
                        		+ "LEFT JOIN raw_contacts on (raw_contacts._id = data.raw_contact_id AND raw_contacts.deleted = 0 ) "
                        		+ "   WHERE   groups.deleted = 0 AND"
                        		+	" ( sortorder >=0  )  GROUP BY title " 
                        		+"  ORDER BY display_title  COLLATE LOCALIZED ASC ", mimetype_id);

                        String tempSqlName = " SELECT " + projection1 + " , "
                                             + favorite_display
                                             + "  AS  display_title " 
                                             + "  FROM  ( " + "view_all_favorite" +" )  "
                                             + " UNION ALL " 
                                             + " SELECT " + projection1 + "  , "
                                             + "display_title " 
                                             + " FROM  ( " + sqlstring + " ) ";
                                             
                        sqlstring = tempSqlName;
                                 
                        if (!TextUtils.isEmpty(pattern)) {
                            String filterStr = ContactsUtility.getFiltePrefixrWhereStirng(
                                                  "display_title", pattern);
                            if ( TextUtils.isEmpty( selection ) ) {
                                selection =  filterStr;
                            } else {
                                selection =  selection  + "   AND " + filterStr;
                            }
                        }

                        //full name search
                        if ( selection != null ) {
                            sqlstring = "   SELECT " + projection1 + "  FROM ( " + sqlstring + " )  WHERE " + selection + " ORDER BY "
                            + "display_title COLLATE LOCALIZED ASC ";
                        } else {
                            sqlstring =  "SELECT  " +  projection1 + " FROM ( " + sqlstring + "  )  "
                            + "ORDER BY display_title COLLATE LOCALIZED ASC ";
                        }
                    } else {
                        sqlstring = "  SELECT  groups._id as _id, title, MAX(system_id) as system_id,   groups.deleted as deleted ,   MAX(photo)  as photo ,  (-1)  as summ_count  ,  display_title    FROM groups   WHERE  groups.deleted = 0 and ( sortorder >=0  or sortorder = -5 )  GROUP BY title   ORDER BY display_title  COLLATE LOCALIZED ASC ";

                        if (!TextUtils.isEmpty(pattern)) {
                            String filterStr = ContactsUtility.getFiltePrefixrWhereStirng(
                                                  "display_title", pattern);
                            if ( TextUtils.isEmpty( selection ) ) {
                                selection =  filterStr;
                            } else {
                                selection =  selection  + "   AND " + filterStr;
                            }
                        }

                        if ( selection != null ) {
                            sqlstring = "   SELECT " + projection1 + "  FROM ( " + sqlstring + " )  WHERE " + selection;
                        }
                    }

					c = db.rawQuery(sqlstring, null);
					Log.v("HtcContactsProvider2", "G_GROUP_SUMMARY_BY_TITLE X: " + "\n " + sqlstring + " \n\n: " + c.getCount() );
				}
					break;
				case 113004: {
					Log.v("HtcContactsProvider2", "GROUP_LIST_COUNT_BY_TITLE");
					String titlevalue = uri.getLastPathSegment();
					final int mimetype_id = (int) getMimetypeIdByType("vnd.android.cursor.item/group_membership");
					final String betterSqlwithCount = 
						"   SELECT  title, system_id, COUNT( DISTINCT contact_id)  as summ_count  "
						+ " FROM groups " 
						+ "LEFT JOIN data on(groups.deleted = 0 AND groups._id = data1 AND mimetype_id = %d "
						+ " AND title = %s )"
						+ " LEFT JOIN raw_contacts on (raw_contacts._id = data.raw_contact_id  AND raw_contacts.deleted  = 0) ";

					String sqlquery = null;
					if (titlevalue != null
							&& titlevalue.equals("Favorite_8656150684447252476_6727701920173350445")) {
						sqlquery = "  SELECT " 
						+ DatabaseUtils.sqlEscapeString("Favorite_8656150684447252476_6727701920173350445")
						+ " AS title , " 
						+ DatabaseUtils.sqlEscapeString("HTC_01") + "  AS system_id ,"
						+ "   count( _id )  AS summ_count "
						+ "  FROM  contacts where starred > 0 ";

						sqlquery = " ( " + sqlquery + " ) ";
					} else {
						titlevalue = DatabaseUtils.sqlEscapeString(titlevalue);
						sqlquery = String.format(betterSqlwithCount, mimetype_id, titlevalue);
						sqlquery = " ( " + sqlquery + " ) ";
					}

					qb.setTables(sqlquery);
					qb.setProjectionMap(sNameCountProjectionMap);
					selection = null;
					sortOrder = null;
				}
					break;
				case 113007: {
					final String viewgroup = 
							"  (  SELECT * FROM "
							+ mOpenHelper.getGroupView()
							+ " ORDER BY title  COLLATE LOCALIZED ASC  )";
					qb.setTables(viewgroup);
					sortOrder = null;
				}
				break;
				case 113008:
				case 113016: {
					Log.v("HtcContactsProvider2", "CONTACTS_GROUP_WITH_FAVORITE E: " + uri);
					final String name = uri.getPathSegments().get(2);
					String selectStr = null;
					if (name.equals("Favorite_8656150684447252476_6727701920173350445")) {
						selectStr = " ( starred = 1  ) ";
					} else {
						final int mimetypd_id = (int) getMimetypeIdByType("vnd.android.cursor.item/group_membership");
						final String contactsId = "_id  IN ( "
						+ String.format("  SELECT  contact_id as _id    " +
								"FROM data join raw_contacts on ( data.mimetype_id = %d AND " +
								"raw_contacts._id = data.raw_contact_id) join " +
								"groups on ( groups._id = data.data1)    " +
								"WHERE title = %s  ",
								mimetypd_id, DatabaseUtils.sqlEscapeString(name)) + "  )  ";
						selectStr = contactsId;
					}
					if (match == 113016) {
					    String filterStr =  uri.getPathSegments().get(3);
					    
                        StringBuffer sb = new StringBuffer();
                        if (bCrossLinkedContactNameSearch) {
                            appendFilterNameSQL(sb, filterStr, "_id", "display_name");
                        } else {
                            appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "display_name");
                        }
                        String filterstr = sb.toString();
                        
                        selectStr = selectStr + " AND " + filterstr;
					}
					qb.setTables(mHtcOpenHelper.getContactView() + " AS contacts ");
					qb.appendWhere(selectStr);
					Log.v("HtcContactsProvider2", "CONTACTS_GROUP_WITH_FAVORITE  X:  "
							+ "\n" + selectStr + "\n");
				}
					break;
				case 113010:
					qb.setTables("groups");
					appendAccountFromParameter(qb, uri);
					break;

				case 113012: {
					Log.v("HtcContactsProvider2", "GROUP_COUNT_BY_TITLE");
					final String titlevalue = uri.getLastPathSegment();

					final int mimetype_id = (int) getMimetypeIdByType("vnd.android.cursor.item/group_membership");

					final String betterSqlwithCount = "   SELECT  COUNT( DISTINCT contact_id)  as summ_count   " + "FROM groups " + "JOIN data on(groups.deleted = 0 AND groups._id = data1 AND mimetype_id = %d  "
							+ "AND title = %s ) "
							+ "JOIN raw_contacts on (raw_contacts._id = data.raw_contact_id AND raw_contacts.deleted = 0) " ;

					String sqlquery = null;
					if (titlevalue != null
							&& titlevalue.equals("Favorite_8656150684447252476_6727701920173350445")) {
						sqlquery = "  SELECT   count( _id )  AS summ_count   " + "FROM  contacts where starred > 0 ";
					} else {
						String tempstr = DatabaseUtils.sqlEscapeString(titlevalue);
						sqlquery = String.format(betterSqlwithCount, mimetype_id, tempstr);
					}
					int counts = 0;
					Cursor countCursor = db.rawQuery(sqlquery, null);
					if (countCursor != null) {
						if(countCursor.moveToFirst()) {
							counts = countCursor.getInt(0);
						}
						countCursor.close();
					}
					
					ArrayList<ArrayList<Object>> rows = new ArrayList<ArrayList<Object>>();

            		ArrayList<Object> row = new ArrayList<Object>();
            		row.add((Integer)counts);
            		rows.add(row);

            		MatrixCursor m = new MatrixCursor(new String[]{
                   			"summ_count"});

            		for (ArrayList<Object> list : rows) {
                        m.addRow(list);
            		}

            		c = m;
					selection = null;
                    sortOrder = null;
				}
				break;
				case 113013: {
					String sql = "SELECT _id, title, sortorder , photo , is_hide FROM groups WHERE groups.sortorder >= 0";
					c = db.rawQuery(sql, null);
				}
					break;
				case 114001:
					c = db.rawQuery("SELECT thumbnails_sequence._id, thumbnails_sequence.raw_contact_id FROM contacts JOIN data ON (contacts.photo_id=data._id) JOIN thumbnails_sequence ON thumbnails_sequence.raw_contact_id=data.raw_contact_id", null);		      
				    break;
				case 114002:
				    qb.setTables("contacts");
				    qb.setProjectionMap(sContactThumbnailsProjectionMap);
				    qb.appendWhere(String.format("_id=%d", ContentUris.parseId(uri)));  
				    break;
				case 114003: {
				    long id = ContentUris.parseId(uri);
				    long photomimeTypeId = mOpenHelper.getMimeTypeId("vnd.android.cursor.item/photo");
				    qb.setTables("data");
				    qb.appendWhere(String.format("mimetype_id=%d AND raw_contact_id=%d", photomimeTypeId, id));
				    qb.setProjectionMap(sRawContactThumbnailsProjectionMap);				     	
				}
				    break;
				// ///////////////////////////////////////////////////////////////////////////////////////
				// speed dial
				case 129001: {
					if (isSimReady) {
						final boolean supportAdditionalNumbersInSim = HtcBuildUtils.supportAdditionalNumbersInSim();
						if (supportAdditionalNumbersInSim) {
							qb.setTables("( SELECT * FROM"
									+ " (SELECT speed_dial._id AS _id, speed_dial.location AS location, speed_dial.data_id AS data_id,"
									+ " speed_dial.raw_contact_id AS raw_contact_id, data.data1 as number, data.data2 as type,"
									+ " raw_contacts.display_name AS name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
									+ " raw_contacts.deleted as deleted, NULL as recordLocation FROM speed_dial LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id)"
									+ " UNION ALL"
									+ " SELECT speed_dial._id as _id, speed_dial.location as location, data._id as data_id,"
									+ " raw_contacts._id as raw_contact_id, data.data1 as number, data.data2 as type, raw_contacts.display_name as name,"
									+ " raw_contacts.sourceid as recordNumber,"
									+ " raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted, data.data9 as recordLocation FROM speed_dial"
									+ " LEFT JOIN raw_contacts ON"
									+ " (raw_contacts.account_name='SIM'"
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim'"
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data ON (raw_contacts._id=data.raw_contact_id )"
									+ " WHERE data.data9=speed_dial.recordLocation )" + "  WHERE deleted = 0 GROUP BY _id " + ")");
						} else {
							qb.setTables("( SELECT * FROM"
									+ " (SELECT speed_dial._id AS _id, speed_dial.location AS location, speed_dial.data_id AS data_id,"
									+ " speed_dial.raw_contact_id AS raw_contact_id, data.data1 as number, data.data2 as type,"
									+ " raw_contacts.display_name AS name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
									+ " raw_contacts.deleted as deleted FROM speed_dial LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id)"
									+ " UNION ALL"
									+ " SELECT speed_dial._id as _id, speed_dial.location as location, data._id as data_id,"
									+ " raw_contacts._id as raw_contact_id, data.data1 as number, data.data2 as type, raw_contacts.display_name as name,"
									+ " raw_contacts.sourceid as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted FROM speed_dial"
									+ " LEFT JOIN raw_contacts ON" + " (raw_contacts.account_name='SIM' "
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim' "
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data  ON (raw_contacts._id=data.raw_contact_id))" + "  WHERE deleted = 0 GROUP BY _id " + ")");
						}
					} else {
						final boolean supportAdditionalNumbersInSim = HtcBuildUtils.supportAdditionalNumbersInSim();

						if (supportAdditionalNumbersInSim) {
							qb.setTables("( SELECT * FROM" + " ( SELECT speed_dial._id as _id, speed_dial.location as location,"
									+ " speed_dial.data_id as data_id, speed_dial.raw_contact_id as raw_contact_id, data.data1 as number,"
									+ " data.data2 as type, raw_contacts.display_name as name, NULL as recordNumber,"
									+ " raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted,"
									+ " NULL as recordLocation FROM speed_dial"
									+ " LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id )" + " ) WHERE deleted = 0 GROUP BY _id "
									+ ")");
						} else {
							qb.setTables("( SELECT * FROM" 
										+ " ( SELECT speed_dial._id as _id,"
										+ " speed_dial.location as location, speed_dial.data_id as data_id,"
										+ " speed_dial.raw_contact_id as raw_contact_id, data.data1 as number, data.data2 as type,"
										+ " raw_contacts.display_name as name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
										+ " raw_contacts.deleted as deleted FROM speed_dial"
										+ " LEFT JOIN data ON ( speed_dial.data_id = data._id )"
										+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id )" 
										+ " ) WHERE deleted = 0 GROUP BY _id "
										+ ")");
						}
					}
						qb.setProjectionMap(sSpeedDialProjectionMap);
					break;
				}
				case 129003: {
					if (isSimReady) {
						final boolean supportAdditionalNumbersInSim = HtcBuildUtils.supportAdditionalNumbersInSim();
						if (supportAdditionalNumbersInSim) {
							qb.setTables("( SELECT * FROM"
									+ " (SELECT speed_dial._id AS _id, speed_dial.location AS location, speed_dial.data_id AS data_id,"
									+ " speed_dial.raw_contact_id AS raw_contact_id, data.data1 as number, data.data2 as type,"
									+ " raw_contacts.display_name AS name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
									+ " raw_contacts.deleted as deleted, NULL as recordLocation FROM speed_dial LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id)"
									+ " UNION ALL"
									+ " SELECT speed_dial._id as _id, speed_dial.location as location, data._id as data_id,"
									+ " raw_contacts._id as raw_contact_id, data.data1 as number, data.data2 as type, raw_contacts.display_name as name,"
									+ " raw_contacts.sourceid as recordNumber,"
									+ " raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted, data.data9 as recordLocation FROM speed_dial"
									+ " LEFT JOIN raw_contacts ON"
									+ " (raw_contacts.account_name='SIM'"
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim'"
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data ON (raw_contacts._id=data.raw_contact_id )"
									+ " WHERE data.data9=speed_dial.recordLocation )" + "  WHERE deleted = 0 GROUP BY _id " + ")");
						} else {
							qb.setTables("( SELECT * FROM"
									+ " (SELECT speed_dial._id AS _id, speed_dial.location AS location, speed_dial.data_id AS data_id,"
									+ " speed_dial.raw_contact_id AS raw_contact_id, data.data1 as number, data.data2 as type,"
									+ " raw_contacts.display_name AS name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
									+ " raw_contacts.deleted as deleted FROM speed_dial LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id)"
									+ " UNION ALL"
									+ " SELECT speed_dial._id as _id, speed_dial.location as location, data._id as data_id,"
									+ " raw_contacts._id as raw_contact_id, data.data1 as number, data.data2 as type, raw_contacts.display_name as name,"
									+ " raw_contacts.sourceid as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted FROM speed_dial"
									+ " LEFT JOIN raw_contacts ON" + " (raw_contacts.account_name='SIM' "
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim' "
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data  ON (raw_contacts._id=data.raw_contact_id))" + "  WHERE deleted = 0 GROUP BY _id " + ")");
						}
					} else {
						final boolean supportAdditionalNumbersInSim = HtcBuildUtils.supportAdditionalNumbersInSim();

						if (supportAdditionalNumbersInSim) {
							qb.setTables("( SELECT * FROM" + " ( SELECT speed_dial._id as _id, speed_dial.location as location,"
									+ " speed_dial.data_id as data_id, speed_dial.raw_contact_id as raw_contact_id, data.data1 as number,"
									+ " data.data2 as type, raw_contacts.display_name as name, NULL as recordNumber,"
									+ " raw_contacts.contact_id as contact_id, NULL as number2, raw_contacts.deleted as deleted,"
									+ " NULL as recordLocation FROM speed_dial"
									+ " LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id )" + " ) WHERE deleted = 0 GROUP BY _id "
									+ ")");
						} else {
							qb.setTables("( SELECT * FROM ( SELECT speed_dial._id as _id,"
									+ " speed_dial.location as location, speed_dial.data_id as data_id,"
									+ " speed_dial.raw_contact_id as raw_contact_id, data.data1 as number, data.data2 as type,"
									+ " raw_contacts.display_name as name, NULL as recordNumber, raw_contacts.contact_id as contact_id, NULL as number2,"
									+ " raw_contacts.deleted as deleted FROM speed_dial"
									+ " LEFT JOIN data ON ( speed_dial.data_id = data._id )"
									+ " LEFT JOIN raw_contacts ON ( speed_dial.raw_contact_id = raw_contacts._id )" + " ) WHERE deleted = 0 GROUP BY _id "
									+ ")");
						}
					}
					qb.setProjectionMap(sSpeedDialProjectionMap);
					final String location = uri.getLastPathSegment();
					qb.appendWhere("(raw_contact_id IS NOT NULL OR recordNumber IS NOT NULL "
							+ ")"
							+ " AND location" + " = " + location);

				}
					break;
				case 129004: {
					qb
							.setTables(" ( SELECT *  FROM speed_dial WHERE speed_dial.data_id IS NULL AND speed_dial.raw_contact_id IS NULL"
									+ " AND speed_dial._id NOT IN ( SELECT speed_dial._id FROM speed_dial"
									+ " LEFT JOIN raw_contacts ON ( raw_contacts.account_name='SIM'"
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim'"
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data ON ( raw_contacts._id=data.raw_contact_id ) WHERE data.data9=speed_dial.recordLocation ))");
					qb.setProjectionMap(sSpeedDialClearList);
				}
					break;
				case 129005:
					qb
							.setTables(" ( SELECT speed_dial._id AS _id, data.data1 as number, raw_contacts.sourceid as recordNumber,"
									+ " data.data9 as recordLocation FROM speed_dial "
									+ " LEFT JOIN raw_contacts ON ( raw_contacts.account_name='SIM'"
									+ " AND raw_contacts.account_type='com.anddroid.contacts.sim'"
									+ " AND raw_contacts.sourceid=speed_dial.recordNumber)"
									+ " LEFT JOIN data ON ( raw_contacts._id=data.raw_contact_id ) WHERE data.data9=speed_dial.recordLocation )");
					qb.setProjectionMap(sSpeedDialUpdateList);
					break;

				case 130001: {
					Log.v("HtcContactsProvider2", "G_GROUP_MEMBER_LIST_FILTER");
					final String groupname = uri.getPathSegments().get(1);
					final String excludeIDList = uri.getPathSegments().get(2);
					final String includeIDList = uri.getPathSegments().get(3);

					final String queryStr = String.format(GROUP_EXCLUDE_FILTER,DatabaseUtils.sqlEscapeString(groupname),
							excludeIDList, includeIDList);
					Log.v("HtcContactsProvider2", "queryStr: " + queryStr);
					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}

					final String table = " ( " + queryStr + " ) ";
					qb.setTables(table);
					Log.v("HtcContactsProvider2", "G_GROUP_MEMBER_LIST_FILTER: " + table);
				}
				break;
				case 130002: {
					Log.v("HtcContactsProvider2", "G_GROUP_MEMBER_LIST_FILTER_WITH_KEY #########");
					final String groupname = uri.getPathSegments().get(1);
					final String excludeIDList = uri.getPathSegments().get(2);
					final String includeIDList = uri.getPathSegments().get(3);
					final String key = uri.getPathSegments().get(4);
					
					StringBuffer sb = new StringBuffer();
                    if (bCrossLinkedContactNameSearch) {
                        appendFilterNameSQL(sb, key, "_id", "display_name");
                    } else {
                        appendFilterNameSQL(sb, key, "name_raw_contact_id", "display_name");
                    }
					final String filterKeyWhere = sb.toString();

					String queryStr = String.format(
							GROUP_EXCLUDE_FILTER_WITH_KEY,
							DatabaseUtils.sqlEscapeString(groupname), excludeIDList,
							includeIDList, filterKeyWhere);
					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}
					queryStr = queryStr + " ORDER BY " + sortOrder;

					final String table = "(" + queryStr + ")";
					qb.setTables(table);
				}
					break;
				case 130003:
				case 130022:
				{
					limit = uri.getQueryParameter("limit");
					long email_type_id = getMimetypeIdByType("vnd.android.cursor.item/email_v2");
					final String remove_redundent = " GROUP BY contacts._id, data1  ";
					String where = null;                                               
					if( match == 130022 ) {
						String filterStr =  uri.getLastPathSegment();
						if(!TextUtils.isEmpty(filterStr)) {
							ContactsUtility.getFilterContactNameWhereStirng("contacts.display_name", filterStr);
							
							StringBuffer sb = new StringBuffer();
	                        if (bCrossLinkedContactNameSearch) {
	                            appendFilterNameSQL(sb, filterStr, "contacts._id", "contacts.display_name");
	                        } else {
	                            appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "contacts.display_name");
	                        }
	                        where = sb.toString();

							final String whereData = ContactsUtility.getFiltePrefixrWhereStirng("data1", filterStr);
				
				        	where = "(   " + where +  "   OR  " + whereData + ")" ;
				   	 	 }
					}
					
					long  mycontactRawId = -1;
                    final Bundle bundleIds =  HtcCustomOpenHelper.getMyContactIds(db);
                    if (bundleIds != null && bundleIds.containsKey("_id")) {
                        mycontactRawId = bundleIds.getLong("_id", -1);
                    }
                    if (mycontactRawId >  0) {
                        if( where != null ) {
                            where = where + "  AND raw_contacts._id <> " + mycontactRawId;
                        } else {
                            where =  "raw_contacts._id <> " + mycontactRawId;
                        }
                    }
                    
                    final String data_rawcontacts_contacts_table = String.format(
                            "data JOIN mimetypes ON ("
                                    + "  data.mimetype_id = mimetypes._id AND"
                                    + " data.mimetype_id = %d " 
                                    +  ")" 
                                    + " JOIN raw_contacts ON (" 
                                    + "  raw_contacts._id = data.raw_contact_id )   JOIN contacts ON (raw_contacts.contact_id = contacts._id "
                                    + " AND raw_contacts.deleted = 0 "
                                    + ") ",
                            email_type_id
                     );

                    String data_view_query =
                            " SELECT contacts.display_name as display_name, "
                                    + "photo_id, raw_contact_id, account_type,"
                                    + " data._id as _id , " 
                                    + "mimetype, " 
                                    + "data1, "
                                    + "data2, "
                                    + "data3, "
                                    + "ext_photo_url, " 
                                    + "contact_id, "
                                    + "sort_key "
                                    + "FROM " + data_rawcontacts_contacts_table + ( where != null ? ( "  WHERE " + where ): "" )
                                    + remove_redundent   
                                    + "   ORDER BY " + getCommonContactsSortOrder();
                    String querystr = data_view_query;
                    if (limit != null) {
                        querystr = querystr + " LIMIT " + limit;
                    }
                    final String tablesString = " ( " + querystr + " ) ";
                    qb.setTables(tablesString);
                    sortOrder = null;
                    limit = null;
				}
			     break;
				case 130004:
				case 130023: {
				    limit = uri.getQueryParameter("limit");
					long phone_type_id = getMimetypeIdByType("vnd.android.cursor.item/phone_v2");
					
					final String remove_redundent = " GROUP BY contacts._id, data1  ";
					
					String where = null;
					if( match == 130023 ) {
						String filterStr =  uri.getLastPathSegment();
						if(!TextUtils.isEmpty(filterStr)) {
							ContactsUtility.getFilterContactNameWhereStirng("contacts.display_name", filterStr);
							
							StringBuffer sb = new StringBuffer();
	                        if (bCrossLinkedContactNameSearch) {
	                            appendFilterNameSQL(sb, filterStr, "contacts._id", "contacts.display_name");
	                        } else {
	                            appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "contacts.display_name");
	                        }
	                        where = sb.toString();

							final String whereData = ContactsUtility.getFiltePrefixrWhereStirng("data1", filterStr);
				
				        	where = "(   " + where +  "   OR  " + whereData + ")" ;
				   	 	 }
					}

					long mycontactRawId = -1;
                    final Bundle bundleIds =  HtcCustomOpenHelper.getMyContactIds(db);
                    if (bundleIds != null && bundleIds.containsKey("_id")) {
                        mycontactRawId = bundleIds.getLong("_id", -1);
                    }
                    if (mycontactRawId >  0) {
                        if( where != null ) {
                            where = where + "  AND raw_contacts._id <> " + mycontactRawId;
                        } else {
                            where =  "raw_contacts._id <> " + mycontactRawId;
                        }
                    }
                    final String data_rawcontacts_contacts_table = String.format(
                            "data JOIN mimetypes ON ("
                                    + "  data.mimetype_id = mimetypes._id AND"
                                    + "   data.mimetype_id = %d " 
                                    + ")" 
                                    + " JOIN raw_contacts ON (" 
                                    + "  raw_contacts._id = data.raw_contact_id )   JOIN contacts ON (raw_contacts.contact_id = contacts._id "
                                    + " AND raw_contacts.deleted = 0 "
                                    + ") ",
                            phone_type_id
                    );

                    String data_view_query =
                            " SELECT contacts.display_name as display_name, "
                                    + "photo_id, raw_contact_id, account_type,"
                                    + " data._id as _id , " 
                                    + "mimetype, " 
                                    + "data1, "
                                    + "data2, " 
                                    + "data3,  " 
                                    + "ext_photo_url, " 
                                    + "contact_id , "
                                    + "sort_key  "
                                    + "FROM " + data_rawcontacts_contacts_table + ( where != null ? ( "  WHERE " + where ): "")
                                    + remove_redundent  
                                    + "   ORDER BY " + getCommonContactsSortOrder();
                    String querystr = data_view_query;
                    if (limit != null) {
                        querystr = querystr + " LIMIT " + limit;
                    }
                    limit = null;
                    final String tablesString = " ( " + querystr + " ) ";
					qb.setTables(tablesString);
					sortOrder = null;
				}
					break;

				case 130005:
				case 130024: {
					limit = uri.getQueryParameter("limit");
					long phone_type_id = getMimetypeIdByType("vnd.android.cursor.item/phone_v2");
					long email_type_id = getMimetypeIdByType("vnd.android.cursor.item/email_v2");
					
					final String remove_redundent = " GROUP BY contacts._id, data1  ";
					
					String where = null;
					if( match == 130024 ) {
						String filterStr =  uri.getLastPathSegment();
						if(!TextUtils.isEmpty(filterStr)) {
							ContactsUtility.getFilterContactNameWhereStirng("contacts.display_name", filterStr);
							
							StringBuffer sb = new StringBuffer();
	                        if (bCrossLinkedContactNameSearch) {
	                            appendFilterNameSQL(sb, filterStr, "contacts._id", "contacts.display_name");
	                        } else {
	                            appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "contacts.display_name");
	                        }
	                        where = sb.toString();

							final String whereData = ContactsUtility.getFiltePrefixrWhereStirng("data1", filterStr);
				
				        	where = "(   " + where +  "   OR  " + whereData + ")" ;
				   	 	 }
					}

					long mycontactRawId = -1;
                    final Bundle bundleIds =  HtcCustomOpenHelper.getMyContactIds(db);
                    if (bundleIds != null && bundleIds.containsKey("_id")) {
                        mycontactRawId = bundleIds.getLong("_id", -1);
                    }
                    if (mycontactRawId >  0) {
                        if( where != null ) {
                            where = where + "  AND raw_contacts._id <> " + mycontactRawId;
                        } else {
                            where =  "raw_contacts._id <> " + mycontactRawId;
                        }
                    }
                    final String data_rawcontacts_contacts_table = String.format(
                            "data JOIN mimetypes ON ("
                                    + "  data.mimetype_id = mimetypes._id AND"
                                    + " (" 
                                    + "  data.mimetype_id = %d " 
                                    + " OR data.mimetype_id = %d " 
                                    + ")) " 
                                    + "JOIN raw_contacts ON (" 
                                    + "  raw_contacts._id = data.raw_contact_id )   JOIN contacts ON (raw_contacts.contact_id = contacts._id "
                                    + " AND raw_contacts.deleted = 0 "
                                    + ") ",
                            phone_type_id,
                            email_type_id
                    );

                    String data_view_query =
                            " SELECT contacts.display_name as display_name, "
                                    + "photo_id, raw_contact_id, account_type,"
                                    + " data._id as _id , " 
                                    + "mimetype, " 
                                    + "data1, "
                                    + "data2, " 
                                    + "data3 ,  " 
                                    + "ext_photo_url, " 
                                    + "contact_id , "
                                    + "sort_key  "
                                    + "FROM " + data_rawcontacts_contacts_table + ( where != null ? ( "  WHERE " + where ): "")
                                    + remove_redundent  
                                    + "   ORDER BY " + getCommonContactsSortOrder();
                    String querystr = data_view_query;
                    if (limit != null) {
                        querystr = querystr + " LIMIT " + limit;
                    }
                    limit = null;
                    final String tablesString = " ( " + querystr + " ) ";
					qb.setTables(tablesString);
					sortOrder = null;
					
					if (queryPass == 0) { 
						c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
					}
					Log.v("HtcContactsProvider2", "CONTACT_ALL_MESSAGE: " + tablesString);
				}
					break;
				                     
				case 130006: {
					Log.v("HtcContactsProvider2", "SIMPLE_CONTACT_LIST_QUERY E");

					// only starred contacts
					final String selectStr = " ( contacts.starred = 1   )  ";

					final StringBuffer buffer = new StringBuffer();

					final String contact_photo_table = 
						" contacts "
						+ "join raw_contacts on (contacts.name_raw_contact_id = raw_contacts._id)"
						+ " LEFT JOIN data on (photo_id = data._id) ";

					buffer.append("  (  ");
					buffer
							.append(" SELECT contacts._id AS _id, contacts.starred AS starred , "
									+ "contacts.display_name AS display_name , "
									+ "contacts.in_visible_group, lookup, data7, data15 ,  "
									+ "default_action, photo_id , sort_key, sort_key_alt , has_phone_number ");
					buffer.append(" FROM " + contact_photo_table);
					buffer.append(" WHERE " + selectStr);
					buffer.append("  )  ");

					qb.setTables(buffer.toString());

					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}

					Log.v("HtcContactsProvider2", "CONTACT_FAVORITE X:  " + buffer.toString());
				}
					break;
				case 130007:
				case 130008:
				case 130009: {
					Log.v("HtcContactsProvider2", " G_GROUP_MEMBER_WITH_MAIL_ADDRESS ################");
					long group_mimetype_Id = getMimetypeIdByType("vnd.android.cursor.item/group_membership");
					final String queryTable = "  SELECT  groups._id as _id, title, MAX(photo) as photo   , COUNT( DISTINCT contact_id)  as    summ_count , display_title   FROM     groups JOIN data on( groups._id = data1 AND mimetype_id = "
							+ group_mimetype_Id
							+ " ) JOIN raw_contacts on (raw_contacts._id = data.raw_contact_id  AND raw_contacts.deleted = 0 ) "
							+ "  WHERE   ( sortorder >=0 AND groups.deleted = 0 ) "
							+ (TextUtils.isEmpty(selection) ? "  " : ("   AND ( " + selection + ")"))
							+ "  GROUP BY title "
							+ "  ORDER BY sortorder DESC,  display_title  COLLATE LOCALIZED ASC  ";
					String queryString = queryTable;
					String display_favorite = ContactsUtility.getDisplayGroupName(getContext(),
							"Favorite_8656150684447252476_6727701920173350445");
					display_favorite = DatabaseUtils.sqlEscapeString(display_favorite);
					queryString = " SELECT   _id, title, photo, summ_count , "
							+ display_favorite + "  AS display_title   "
							+ "  FROM  ( " + "view_all_favorite" + " )  "
							+ "   WHERE " + "summ_count" + " > 0 "
							+ (TextUtils.isEmpty(selection) ? "" : ("  AND " + selection))
							+ "  UNION ALL "
							+ " SELECT   _id, title, photo , " + "summ_count" + " , display_title "
							+ " FROM  ( " + queryString + " ) ";
					queryString = "SELECT * FROM ( " + queryString + " ) ORDER BY display_title  COLLATE LOCALIZED ASC ";
					Log.v("HtcContactsProvider2", "   #####  " + queryString);
					c = db.rawQuery(queryString, null);
				}
					break;
				case 130010:
				case 130029: {
					long mimetypeId = mOpenHelper.getMimeTypeId("vnd.android.cursor.item/photo");
					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}
					String tablestring = " SELECT raw_contacts._id  AS  _id , raw_contacts.is_restricted  AS  is_restricted , raw_contacts.account_name  AS  account_name , raw_contacts.account_type  AS  account_type , raw_contacts.sourceid  AS  sourceid , raw_contacts.version  AS  version , raw_contacts.dirty  AS  dirty , raw_contacts.deleted  AS  deleted , contact_id , aggregation_mode , sort_key , raw_contacts.sync1  AS  sync1 , raw_contacts.sync2  AS  sync2 , raw_contacts.sync3  AS  sync3 , raw_contacts.sync4  AS  sync4 , raw_contacts.starred  AS  starred , display_name , display_name_source , aggregation_needed  , data._id  AS photo_id    FROM raw_contacts   LEFT JOIN data   ON ( raw_contacts._id  =  data.raw_contact_id   AND data.mimetype_id = "
							+ mimetypeId + "  )  " + "  GROUP BY " + "raw_contacts._id"
							+ "  ORDER BY " + sortOrder;
					groupBy = null;
					sortOrder = null;
					tablestring = " ( " + tablestring + " )";
					qb.setTables(tablestring);
					if (match == 130029) {
						final String filterStr = uri.getLastPathSegment();
						String filterWhere = ContactsUtility.getFilterContactNameWhereStirng("display_name", filterStr);
						StringBuffer sb = new StringBuffer();
						sb.append("_id");
						appendRawContactNameSearchWhereSQL(sb, filterStr);
						filterWhere = "( " + filterWhere + " OR " + sb.toString() + " ) ";
						qb.appendWhere(filterWhere);
					}
				}
					break;
				case 130011: 
				case 130028: {
					Log.v("HtcContactsProvider2", "FAVORITE_CANDIDATE");
					final String ordering = getCommonContactsSortOrder();
					final String whereClause =
							EXCLUDE_MY_CONTACT_CARD_SIM + "  AND starred =  0  ";

					final String contactView = mHtcOpenHelper.getContactView();
					final String sqlstring = "  SELECT *    FROM "
							+ contactView + " AS contacts " + "  WHERE "
							+ ((selection == null) ? "" : (selection + "   AND ")) + "   (  "
							+ whereClause + "  )  " + "   ORDER BY  " + ordering;
					final String table = " ( " + sqlstring
							+ " ) AS contacts ";
					selection = null;
					if (match == 130028) {
						final String filterStr = uri.getLastPathSegment();
                        
                        if(!TextUtils.isEmpty(filterStr)) {
                            StringBuffer sb = new StringBuffer();
                            if (bCrossLinkedContactNameSearch) {
                                appendFilterNameSQL(sb, filterStr, "_id", "display_name");
                            } else {
                                appendFilterNameSQL(sb, filterStr, "name_raw_contact_id", "display_name");
                            }
                            selection = sb.toString();
                        }
					}

					qb.setTables(table);
					sortOrder = null;
					Log.v("HtcContactsProvider2", "FAVORITE_CANDIDATE X  " + qb.buildQuery(projection, selection, selectionArgs, groupBy, null, sortOrder, limit));
				}
					break;
				case 130012: {
					Log.v("HtcContactsProvider2", "SIMPLE_GROUP_CONTACTS_QUERY");
					qb.setProjectionMap(sSimpleContactsProjectionMap);
					final String myTables = 
						   "( select contacts._id as _id, contacts.starred, raw_contacts.display_name, contacts.in_visible_group, lookup, data7, data15 ," 
					+ " default_action, sort_key "
					+ "  FROM contacts join raw_contacts ON (contacts.name_raw_contact_id = raw_contacts._id ) "
					+ "LEFT JOIN data on ( photo_id = data._id )  ) ";
					qb.setTables(myTables);
					final String CONTACTS_IN_GROUP_SELECT = 
						  " "
						+ " (_id IN (SELECT contact_id FROM raw_contacts WHERE raw_contacts._id IN (SELECT data.raw_contact_id FROM data "
						+ "JOIN mimetypes ON (data.mimetype_id = mimetypes._id) "
						+ "WHERE mimetype='vnd.android.cursor.item/group_membership' "
						+ "AND data1 IN (SELECT groups._id FROM groups WHERE title =%s "
						+ "    AND title  <> " + DatabaseUtils.sqlEscapeString("Favorite_8656150684447252476_6727701920173350445")
						+ " ))) "

						+ " OR " + " ( starred > 0" + "   AND " + "  " 
						+ DatabaseUtils.sqlEscapeString("Favorite_8656150684447252476_6727701920173350445")
						+ " = %s "

						+ " ) "
						+ " ) ";
					final String strGroupName = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
					final String strSelection = String.format(CONTACTS_IN_GROUP_SELECT,
							strGroupName, strGroupName);
					qb.appendWhere(strSelection);

					sortOrder = getCommonSortOrder();
					selection = null;

				}
					break;
				case 130013: {
					final String title = uri.getLastPathSegment();
					if (title != null && title.equals("Favorite_8656150684447252476_6727701920173350445") ) {
						final String whereClause = "starred = 1";
						qb.setTables(mOpenHelper.getDataView());
						qb.appendWhere(whereClause);
					} else {
						String groupmemberList = "  SELECT raw_contact_id  , data1  FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)  WHERE mimetype = "
								+ DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/group_membership");
						groupmemberList = "( " + groupmemberList + ")";
						final String memberList = " (  SELECT  raw_contact_id  FROM "
								+ groupmemberList + "  glist  "
								+ "  JOIN " + "groups"
								+ "  ON (  " + "data1" + "= " + "groups._id" + " ) "
								+ " WHERE " + "title" + "= "
								+ DatabaseUtils.sqlEscapeString(title) + " ) ";
						final String whereClause = "raw_contact_id  IN " + memberList;
						qb.setTables(mOpenHelper
								.getDataView());
						qb.appendWhere(whereClause);
					}
				}
					break;
				case 130014: {
					StringBuilder sb = new StringBuilder();
					sb.append("( SELECT * FROM data JOIN mimetypes ON (data.mimetype_id=mimetypes._id )) ");
					qb.setTables(sb.toString());
					qb.setProjectionMap(sDataProjectionMap);
				}
					break;
				case 130015: {
					final String contact_photo_table = 
						" contacts "
						+ "join raw_contacts on (contacts.name_raw_contact_id = raw_contacts._id)"
						+ " LEFT JOIN data on (photo_id = data._id) ";
					final StringBuffer buffer = new StringBuffer();
					buffer.append("  (  ");
					buffer.append(" SELECT contacts._id AS _id, contacts.starred AS starred , "
							+ "contacts.display_name AS display_name , "
							+ "contacts.in_visible_group, lookup, data7, data15 ,  "
							+ "default_action, photo_id , sort_key, sort_key_alt ");
					buffer.append(" FROM " + contact_photo_table);
					buffer.append("  )  ");
					qb.setTables(buffer.toString());
					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}
				}
					break;
				case 130016: {
					if (sortOrder == null) {
						sortOrder = getCommonSortOrder();
					}
					final int mimetype_id = (int) getMimetypeIdByType("vnd.android.cursor.item/photo");
					final String tableString = String.format("  SELECT raw_contacts._id AS _id , display_name , contact_id, account_name, account_type, deleted, aggregation_mode, data._id AS photo_id , sort_key   FROM raw_contacts left join data on ( data.mimetype_id = %d  AND data.raw_contact_id = raw_contacts._id)     WHERE ",
							mimetype_id)
							+ selection + "   ORDER BY " + sortOrder;
					c = db.rawQuery(tableString, null);
					Log.v("HtcContactsProvider2", "RAW_RAWCONTACT_SIMPLE_LIST: " + tableString);
				}
					break;
				case 130017: {
					boolean hasMember = false;
					String queryString = " SELECT  CASE WHEN count(_id) > 0 THEN 1 ELSE 0 END  FROM contacts WHERE starred > 0 ";
					Cursor memberCursor = db.rawQuery(queryString, null);
					if (memberCursor != null && memberCursor.moveToFirst()) {
						if (memberCursor.getInt(0) > 0) {
							hasMember = true;
						} else {
							hasMember = false;
						}
					}
					// no starred contact: check whether any group has members
					if (!hasMember) {
						if (memberCursor != null) {
							memberCursor.close();
						}
						long group_mimetype_Id = getMimetypeIdByType("vnd.android.cursor.item/group_membership");
						queryString = "  SELECT CASE WHEN  count( contact_id) > 0  THEN 1 ELSE 0 END    FROM data join raw_contacts on ( raw_contacts._id = data.raw_contact_id )   WHERE data.mimetype_id = "
								+ group_mimetype_Id + " AND raw_contacts.deleted =0";
						memberCursor = db.rawQuery(queryString, null);
					}
					c = memberCursor;
				}
					break;
				case 130018:
				case 130025: {
					String queryString = filterMessageMailCandidate(uri, selection, db, match, limit);
					c = db.rawQuery(queryString, null);
					Log.v("HtcContactsProvider2", "FILTER_CANDIDATE: " + queryString);
				}
					break;
				case 130019: {
					selection = null;
					final String titlevalue = uri.getLastPathSegment();
					long group_mimetype_Id = getMimetypeIdByType("vnd.android.cursor.item/group_membership");
					final String queryTable = "  SELECT  groups._id as _id, title, MAX(photo) as photo   , COUNT( DISTINCT contact_id)  as    summ_count  ,  display_title   FROM     groups JOIN data on( groups._id = data1 AND mimetype_id = "
							+ group_mimetype_Id
							+ " ) JOIN raw_contacts on (raw_contacts._id = data.raw_contact_id  AND raw_contacts.deleted = 0 ) "
							+ "  WHERE   ( sortorder >=0 AND groups.deleted = 0 ) "
							+ "  GROUP BY title " + "  ORDER BY display_title  COLLATE LOCALIZED ASC  ";
					String queryString = queryTable;
					String favorite_display = ContactsUtility.getDisplayGroupName(getContext(),
							"Favorite_8656150684447252476_6727701920173350445");
					favorite_display = DatabaseUtils.sqlEscapeString(favorite_display);
					queryString = " SELECT   _id, title, photo , summ_count ,  "
							+ favorite_display + "   AS display_title "
							+ "  FROM  ( " + "view_all_favorite" + " )  "
							+ "   WHERE " + "summ_count" + " > 0 "
							+ "  UNION ALL "
							+ " SELECT   _id, title, photo, " + "summ_count" + " , display_title  "
							+ " FROM  ( " + queryString + " ) ";
					queryString = "  SELECT *    FROM  ( " + queryString + ") "
							+ "  WHERE " + ContactsUtility.getFiltePrefixrWhereStirng("display_title", titlevalue)
							+ "  ORDER BY display_title  COLLATE LOCALIZED ASC ";
					Log.v("HtcContactsProvider2", "G_GROUP_MEMBER_WITH_MMS_ADDRESS_FILTER: " + queryString);
					c = db.rawQuery(queryString, null);
				}
					break;
				case 130020: {
					final String mimetype = uri.getQueryParameter("mimetype");
					limit = uri.getQueryParameter("limit");
					long mimetypeId = getMimetypeIdByType(mimetype);
					String finalSelection = null;
					if (mimetypeId > 0) {
						finalSelection = "data.mimetype_id= " + mimetypeId;
					}
					if (finalSelection != null) {
						if (!TextUtils.isEmpty(selection)) {
							selection = selection + "  AND " + finalSelection;
						} else {
							selection = finalSelection;
						}
					}
					qb.setTables("data");
				}
					break;
				case 130021: {
					final String sql = "SELECT '9223372036854775807', data1 FROM data WHERE mimetype_id = "
							+ getMimetypeIdByType("vnd.android.cursor.item/email_v2")
							+ " AND raw_contact_id IN ( SELECT raw_contacts._id FROM contacts, raw_contacts WHERE contacts._id = raw_contacts.contact_id AND contacts.starred > 0 ) UNION ALL SELECT groups._id, mail_data.data1 FROM data as group_data, data as mail_data, groups WHERE group_data.mimetype_id = "
							+ getMimetypeIdByType("vnd.android.cursor.item/group_membership")
							+ " AND mail_data.mimetype_id = "
							+ getMimetypeIdByType("vnd.android.cursor.item/email_v2")
							+ " AND group_data.raw_contact_id = mail_data.raw_contact_id AND groups._id = group_data.data1 AND groups.deleted = 0 AND groups.sortorder >= 0";
					c = db.rawQuery(sql, null);
				}
					break;
				case 130026: {
					long phoneTypeId = getMimetypeIdByType("vnd.android.cursor.item/phone_v2");
					long emailTypeId = getMimetypeIdByType("vnd.android.cursor.item/email_v2");
					final String sqlString = "  SELECT contacts._id AS _id , contacts.display_name AS display_name    FROM contacts JOIN raw_contacts ON (contacts._id = raw_contacts.contact_id)  JOIN data on (data.raw_contact_id = raw_contacts._id)    WHERE  ( mimetype_id = "
							+ phoneTypeId + "  OR mimetype_id = " + emailTypeId + "  ) "
							+ "   AND ( contacts.display_name IS NOT NULL )  AND ( data1  IS NOT NULL ) "
							+ "   GROUP BY contacts._id " + "   ORDER BY "
							+ getCommonContactsSortOrder();
					c = db.rawQuery(sqlString, null);
				}
					break;
				case 130027: {
					final String sql = "SELECT data1 FROM data WHERE mimetype_id = "
							+ getMimetypeIdByType("vnd.android.cursor.item/email_v2")
							+ " AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN (SELECT contact_id FROM raw_contacts WHERE _id IN (SELECT raw_contact_id FROM data WHERE mimetype_id = "
							+ getMimetypeIdByType("vnd.android.cursor.item/vnd.tmobile.faves") + " AND data1 = 1)))";
					c = db.rawQuery(sql, null);
				}
					break;
				case 140000: {
					final long currentTime = System.currentTimeMillis();
					String queryStatement = "SELECT instance._id AS _id, time, is_read, notify_location, raw_contact_id, data2, contact_id, contacts.display_name AS display_name, contacts.photo_id AS photo_id, contacts.lookup AS lookup, contacts.in_visible_group AS in_visible_group, contacts.has_phone_number AS has_phone_number FROM (SELECT _id, data_ref_id, time, is_read, notify_location FROM event_instance WHERE time BETWEEN ? AND ?) AS instance LEFT JOIN data ON instance.data_ref_id=data._id LEFT JOIN raw_contacts ON (data.raw_contact_id=raw_contacts._id) INNER JOIN contacts ON raw_contacts.contact_id=contacts._id";
					final String startParam = uri.getQueryParameter("e_start");
					final String endParam = uri.getQueryParameter("e_end");
					long start = currentTime;
					// three days ahead by default
					long end = currentTime + 259200000L;
					try {
						start = Long.parseLong(startParam);
						end = Long.parseLong(endParam);
					} catch (Exception e) {
						// keep the default range when a bound is missing or invalid
					}
					if (!TextUtils.isEmpty(selection)) {
						queryStatement = queryStatement + " WHERE (" + selection + ") AND raw_contact_id <> " + 1;
					} else {
						queryStatement = queryStatement + " WHERE raw_contact_id <> 1";
					}
					queryStatement = queryStatement + " GROUP BY time, contact_id, data2";
					if (!TextUtils.isEmpty(sortOrder)) {
						queryStatement = queryStatement + " ORDER BY " + sortOrder;
					}
					c = db.rawQuery(queryStatement, new String[] { "" + start, "" + end });
				}
					break;
				case 900000: {
					final String querySettingsAccounts = "SELECT account_type, ungrouped_visible FROM settings group by account_type";
					c = db.rawQuery(querySettingsAccounts, null);
				}
					break;
				case 900001: {
					final String queryRawContactCounts = "SELECT account_type, count(_id) FROM raw_contacts where deleted = 0 group by account_type";
					c = db.rawQuery(queryRawContactCounts, null);
				}
					break;
				case 999000: {
					final String queryGroupsAccounts = "SELECT account_type FROM groups group by account_type";
					c = db.rawQuery(queryGroupsAccounts, null);
				}
					break;
				case 2147482648:
					return null;
				default:
					isHandleByHere = false;
					c = super.query(convertToParentAuthority(uri), projection, selection, selectionArgs,
							sortOrder);
					break;
				}

				if (c == null) {
					c = qb.query(db, projection, selection, selectionArgs, groupBy, null,
							sortOrder, limit);
				}

				if (isHandleByHere && c != null) {
					c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
				}

	            final long initEndTimer = System.currentTimeMillis();

	            Log.v("PERFORMACE_TRACE", "PERFORMACE TRACK    query: " + uri + "   timer:  " + (initEndTimer - initTimer)
	                    + "    where: " + selection);
			} catch (SQLiteDiskIOException e) {
				Log.w("query", e);
				if (c != null) {
					c.close();
				}
				c = null;
			} catch (SQLiteFullException e) {
				Log.w("query", e);
				if (c != null) {
					c.close();
				}
				c = null;
			}
			return c;
		}

	}
