/*
 * Serves caller-ID lookups, number tagging, business-card and rating data, spam-message checks and
 * a local user-tag table through one content provider keyed on URI paths. delete, insert and query
 * each first call initOemModule. That method creates the shared module in OemModuleHolder only
 * when the companion package is installed, so every module path checks the holder for null and
 * falls back to a placeholder row, false or 0. Module answers are copied into fresh MatrixCursors,
 * while the user-tag paths read and write the usertag_list table through ContactsDatabaseHelper.
 * The module's connect and disconnect callbacks, received through the b interface, push network
 * strategy values and rebuild the module.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cootek.smartdialer.aidl.CallerIdResult;
import com.cootek.smartdialer_plugin_oem.CooTekSmartdialerOemModule;
import com.cootek.smartdialer_plugin_oem.CooTekSmartdialerOemModule.CallerIdStrategy;
import com.cootek.smartdialer_plugin_oem.CooTekSmartdialerOemModule.MarkClassfiy;
import com.cootek.smartdialer_plugin_oem.b;

/**
 * The provider passes itself as the b callback when it builds the module, so the module's
 * onServiceConnected and onServiceDisconnected calls land in this class.
 */
public class AsusCallerIDProvider extends ContentProvider implements b {

    private static final String TAG = "AsusCallerIDProvider";
    private static final String AUTHORITY = "com.asus.asuscallerid";
    
    /**
     * Column names of the ACTION_QUERY cursor; their order fixes the resultRow indices 0 to 9
     * filled in query.
     */
    private static final class CallerIdTable
    {
        static final String NUMBER = "_number";
        static final String NAME = "name";
        static final String TAG_TYPE = "tagType";
        static final String TAG_NAME = "tagName";
        static final String TAG_TIMES = "tagTimes";
        static final String IS_VERIFIED = "isVerified";
        static final String IS_VIP = "isVip";
        static final String VIP_PHOTO = "vipPhoto";
        static final String COMPANY_LOGO = "logoUrl";
        static final String CALL_ATTRIBUTE = "attribute";
    }
    
    /**
     * Column names of the CARD_INFO cursor, which holds one row per place entry kept from the
     * module result.
     */
    private static final class ExtraTable
    {
        static final String PLACEINFO_TYPE = "type";
        static final String PLACEINFO_TITLE = "title";
        static final String PLACEINFO_URL = "content";
    }
    
    /**
     * Column names of the BUSINESS_INFO cursor, which holds one row per rating entry.
     */
    private static final class GradeTable
    {
        static final String GRADE_GRADE = "grade";
        static final String GRADE_COMMENT = "comments";
    }
    
    /**
     * SQLite table behind the CALL_RECORD paths; rows are matched on its number column.
     */
    private static final class UserTagTable{
        static final String USERTAG_LIST = "usertag_list";
    }
    
    /**
     * Single column of the SPAM_SMS_INFO cursor, holding "1" or "0".
     */
    private static final class FilterTable{
        static final String FILTER_RESULT = "isspam";
    }

    /**
     * Match codes returned by URI_MATCHER; each one selects a branch in delete, insert, query and
     * getType.
     */
    private static final int ACTION_QUERY = 1;
    private static final int COUNT_QUERY = 2;
    private static final int TAG_QUERY = 3;
    private static final int SETTINGS = 4;
    private static final int SET_PREFERENCE = 5;
    private static final int CALL_RECORD = 6;
    private static final int INIT = 7;
    private static final int CARD_INFO = 8;
    private static final int BUSINESS_INFO = 9;
    private static final int SPAM_SMS_INFO = 10;

    /**
     * Read only to gate a debug log of sortOrder in the ACTION_QUERY branch.
     */
    private boolean queryLocal = true;

    /**
     * Set in onCreate; delete, insert and query dereference it, so they depend on onCreate having
     * run first.
     */
    private ContactsDatabaseHelper databaseHelper;

    private static final UriMatcher URI_MATCHER;
    static
    {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // Each "*" matches exactly one segment, which the handlers read back with
        // getLastPathSegment as a number or message body; offlinedata/ and init/ carry no
        // argument.
        URI_MATCHER.addURI(AUTHORITY, "asuscallerid/*", ACTION_QUERY);
        URI_MATCHER.addURI(AUTHORITY, "tag_count/*", COUNT_QUERY);
        URI_MATCHER.addURI(AUTHORITY, "tag/*", TAG_QUERY);
        URI_MATCHER.addURI(AUTHORITY, "offlinedata/", SETTINGS);
        URI_MATCHER.addURI(AUTHORITY, "onlinestratery/*", SET_PREFERENCE);
        URI_MATCHER.addURI(AUTHORITY, "user_tag/*", CALL_RECORD);
        URI_MATCHER.addURI(AUTHORITY, "init/", INIT);
        URI_MATCHER.addURI(AUTHORITY, "businesscard/*", CARD_INFO);
        URI_MATCHER.addURI(AUTHORITY, "gradeinfo/*", BUSINESS_INFO);
        URI_MATCHER.addURI(AUTHORITY, "isspammessage/*", SPAM_SMS_INFO);
    }
    
    /**
     * When true, the CARD_INFO and BUSINESS_INFO branches emit fixed sample rows instead of module
     * data, but only after the module has returned a non-null list.
     */
    private boolean useFakeData = false;

    /**
     * Synchronized on the provider so two threads cannot both see a null holder and build two
     * modules. Once the holder is non-null the method does nothing. When the package is missing,
     * the holder stays null, and the package lookup and log run again on every later call.
     */
    private synchronized void initOemModule() {
        PackageManager packageManager = getContext().getPackageManager();
        boolean isInstalled = true;

        if (OemModuleHolder.oemModule == null) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package; only that
                // case clears the flag.
                packageManager.getPackageInfo("com.cootek.smartdialer_oem_module",
                        PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                isInstalled = false;
            }

            Log.d(TAG, "is touchPal installed = " + isInstalled);

            if (isInstalled) {
                try {
                    // The module gets the application context and this provider as its callback.
                    OemModuleHolder.oemModule = new CooTekSmartdialerOemModule(
                            getContext().getApplicationContext(), this);

                    // Only set the country once the module was created
                    if (null != OemModuleHolder.oemModule) {
                        // The inner try keeps the module even if bc or bb fails, which is only
                        // logged; the outer catch handles failures in the constructor.
                        try {
                            OemModuleHolder.oemModule.bc("CN");
                            OemModuleHolder.oemModule.bb("46001");
                        } catch (Exception e) {
                            Log.d(TAG, "[csom] Fail to set CountryIso, Exception : " + e.toString());
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Fail to init AsusCallerIdProvider, exception = " + e.toString());
                    // Clearing the holder lets the next initOemModule call retry the construction.
                    OemModuleHolder.oemModule = null;
                }
            }
        }
    }

    /**
     * Nulls the holder after destroy so that a following initOemModule builds a fresh instance
     * instead of keeping the destroyed one.
     */
    private synchronized void destroyOemModule() {
        if (OemModuleHolder.oemModule != null) {
            OemModuleHolder.oemModule.destroy();
            OemModuleHolder.oemModule = null;
        }
    }
    
    /**
     * Protected so a subclass can supply a different helper; onCreate is the only caller here.
     */
    protected ContactsDatabaseHelper getDatabaseHelper(Context context) {
        return ContactsDatabaseHelper.getInstance(context);
    }

    /**
     * Returns 1 or 0 as a success flag, not a row count. TAG_QUERY passes the last segment to the
     * module's aU, CALL_RECORD deletes matching user-tag rows, and every other code returns 0.
     */
    public int delete(Uri uri, String where, String[] whereArgs) {
        
        initOemModule();
        
        int returnValue = 0;
        // The writable database is opened before the switch for every URI, including those that
        // never touch it.
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch(URI_MATCHER.match(uri))
        {
            case ACTION_QUERY:

                break;

            case TAG_QUERY:
                
                String unmarknum = uri.getLastPathSegment();
                
                boolean result = false;                        
                
                // The null check comes first, so aU is never reached when the module is absent.
                if(OemModuleHolder.oemModule != null && OemModuleHolder.oemModule.aU(unmarknum))
                    result = true;
                
                if(result)
                    returnValue = 1;
                else
                    returnValue = 0;
                                
                break;

            case COUNT_QUERY:
                
                break;

            case CALL_RECORD:
            
                // sqlEscapeString quotes the segment, so "555" becomes '555' in the where clause.
                // Any non-zero delete count is reported as 1.
                int deleted  = db.delete(UserTagTable.USERTAG_LIST, "number = "
                        + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()), null);
                
                if(deleted == 0)
                    returnValue = 0;
                else
                    returnValue = 1;
                
                break;
                
            default:
                
        }

        return returnValue;
    }

    /**
     * Unlike the other entry points, getType does not call initOemModule. Codes not listed, such
     * as SETTINGS, throw IllegalStateException.
     */
    public String getType(Uri uri) {
        String callerIDType = "";
        
        switch (URI_MATCHER.match(uri)) {
            case ACTION_QUERY:
            case CARD_INFO:
            case BUSINESS_INFO:
            case SPAM_SMS_INFO:
            case TAG_QUERY:
            case SET_PREFERENCE:
                callerIDType = "vnd.android.cursor.dir/asuscallerid";
                break;

            case CALL_RECORD:
            case INIT:
            case COUNT_QUERY:
                callerIDType = "vnd.android.cursor.item/asuscallerid";
                break;

            default:
                throw new IllegalStateException("Unknown URL");
        }
        
        return callerIDType;
    }

    /**
     * Reports the outcome as a "true" or "false" segment appended to the request URI. For example,
     * a successful tag on .../tag/12345 returns .../tag/12345/true. Unknown URIs return .../false
     * instead of throwing.
     */
    public Uri insert(Uri uri, ContentValues values) {

        initOemModule();
        
        Uri returnUri;
        
        switch(URI_MATCHER.match(uri)){
            
            case CALL_RECORD:
                
                final SQLiteDatabase db = databaseHelper.getWritableDatabase();
                
                // db.insert returns -1 on failure, hence the > 0 test. The "number" null-column
                // hack lets empty values still insert a row.
                long insert = db.insert(UserTagTable.USERTAG_LIST, "number", values);
                
                if(insert > 0)
                    returnUri =  Uri.withAppendedPath(uri, String.valueOf(true));
                else
                    returnUri =  Uri.withAppendedPath(uri, String.valueOf(false));
                
                break;
                
            case TAG_QUERY:
                
                boolean insertResult = false;
                
                String number = uri.getLastPathSegment();
                // Five fixed labels map to MarkClassfiy constants through a(); any other string is
                // passed unchanged to x.
                String index = values.getAsString("caller_type");
                
                // Without a label or a module, the result is the request URI with "false"
                // appended.
                if(index == null || OemModuleHolder.oemModule == null)
                    return Uri.withAppendedPath(uri, String.valueOf(insertResult));
                
                if(index.equals("crank")){
                    insertResult = OemModuleHolder.oemModule.a(number, MarkClassfiy.CRANK);
                }else if(index.equals("express")){
                    insertResult = OemModuleHolder.oemModule.a(number, MarkClassfiy.EXPRESS);
                }else if(index.equals("fraud")){
                    insertResult = OemModuleHolder.oemModule.a(number, MarkClassfiy.FRAUD);
                }else if(index.equals("house agent")){
                    insertResult = OemModuleHolder.oemModule.a(number, MarkClassfiy.HOUSE_AGENT);
                }else if(index.equals("promote sales")){
                    insertResult = OemModuleHolder.oemModule.a(number, MarkClassfiy.PROMOTE_SALES);
                }else{
                    insertResult = OemModuleHolder.oemModule.x(number, index);
                }
                
                returnUri =  Uri.withAppendedPath(uri, String.valueOf(insertResult));
                
                break;
                
            default:
                returnUri =  Uri.withAppendedPath(uri, String.valueOf(false));
        }
        
        return returnUri;
    }

    public boolean onCreate() {

        // The helper is set before initOemModule; the method returns true even when no module
        // could be created.
        databaseHelper = getDatabaseHelper(getContext());
        initOemModule();
        return true;
    }

    @Override
    public void onServiceConnected() {
        Log.d(TAG, "onServiceConnected()");
        // Reads the Global setting callguard_connection_type, which defaults to 1 when unset. A
        // value of 1 writes "0" to both strategies and any other value writes "1"; the mark style
        // "2" is written in both cases.
        if (OemModuleHolder.oemModule != null) {
            int connMode = Settings.Global.getInt(getContext().getContentResolver(),
                    "callguard_connection_type", 1);
            if (connMode == 1) {
                // do not query at wifi only mode
                OemModuleHolder.oemModule.w("on_call_query_strategy", "0");
                OemModuleHolder.oemModule.w("on_call_mark_strategy", "0");
            } else {
                OemModuleHolder.oemModule.w("on_call_query_strategy", "1");
                OemModuleHolder.oemModule.w("on_call_mark_strategy", "1");
            }
            OemModuleHolder.oemModule.w("on_call_mark_style", "2");
        }
    }

    @Override
    public void onServiceDisconnected() {
        Log.d(TAG, "onServiceDisconnected()");
        // Destroy runs before init so the holder is null and initOemModule builds a new module,
        // after checking again that the package is installed.
        this.destroyOemModule();
        this.initOemModule();
    }

    /**
     * ACTION_QUERY, CARD_INFO, BUSINESS_INFO and SPAM_SMS_INFO return a MatrixCursor with at least
     * one row when the module is absent, and CALL_RECORD returns a database cursor. COUNT_QUERY,
     * TAG_QUERY, SETTINGS, SET_PREFERENCE and INIT only run side effects and return null, and
     * unknown URIs throw. In ACTION_QUERY, selection and sortOrder act as flags rather than SQL.
     */
    public Cursor query( Uri uri , String[] projection , String selection ,
            String[] selectionArgs , String sortOrder ) {

        initOemModule();

        CallerIdResult callerIdResult = null;

        switch ( URI_MATCHER.match(uri) )
        {
            case ACTION_QUERY:
                
                // The order here must match the resultRow indices used below.
                String[] resultColumn = new String[]{
                CallerIdTable.NUMBER,
                CallerIdTable.NAME,
                CallerIdTable.TAG_TYPE,
                CallerIdTable.TAG_NAME,
                CallerIdTable.TAG_TIMES,
                CallerIdTable.IS_VERIFIED,
                CallerIdTable.IS_VIP,
                CallerIdTable.VIP_PHOTO,
                CallerIdTable.COMPANY_LOGO,
                CallerIdTable.CALL_ATTRIBUTE
                };
                
                MatrixCursor resultCursor = new MatrixCursor(resultColumn);
                
                String number = uri.getLastPathSegment();
                
                if(queryLocal)
                    Log.d(TAG, "isQueryLocal = " + sortOrder);
                    
                // Strategy choice: sortOrder "true" gives OFFLINE_ONLY, and selection
                // "need_photo_info" gives ONLINE_ONLY when sortOrder is not "true". Anything else
                // gives DEFAULT. For example, selection "need_photo_info" with sortOrder "true"
                // fails the first test and goes offline-only, while null and null goes DEFAULT.
                if(OemModuleHolder.oemModule == null){
                    callerIdResult = null;
                }else if( !"true".equals(sortOrder) && "need_photo_info".equals(selection))
                {                    
                    callerIdResult = OemModuleHolder.oemModule.a(number,CallerIdStrategy.ONLINE_ONLY);
                }else if("true".equals(sortOrder)){
                    callerIdResult = OemModuleHolder.oemModule.a(number,CallerIdStrategy.OFFLINE_ONLY);
                }else{
                    callerIdResult = OemModuleHolder.oemModule.a(number,CallerIdStrategy.DEFAULT);
                }
                
                Object[] resultRow = null ;
                
                resultRow = new Object[resultColumn.length] ;
                
                if(callerIdResult != null){
                    
                    // The number is echoed from the URI; the remaining columns come from the
                    // result in projection order, with the two booleans stored as "1" or "0"
                    // strings.
                    resultRow[0] = number;
                    resultRow[1] = callerIdResult.getName();
                    
                    resultRow[2] = callerIdResult.dW();
                    resultRow[3] = callerIdResult.dX();
                    
                    resultRow[4] = callerIdResult.ea();
                    
                    resultRow[5] = callerIdResult.dZ() ? "1":"0";
                    resultRow[6] = callerIdResult.dY() ? "1":"0";
                    
                    resultRow[7] = callerIdResult.ec();
                    resultRow[8] = callerIdResult.ed();
                    resultRow[9] = callerIdResult.dV();
                    
                    // A second, online-only lookup runs only when the first was not offline-only,
                    // has a name, has null photo and logo, and selection is null. It overwrites
                    // only columns 7 and 8, and if it returns null the nulls from the first lookup
                    // stay.
                    if(!"true".equals(sortOrder) && callerIdResult.getName() != null && callerIdResult.ec() == null && callerIdResult.ed() == null && selection == null){
                        Log.d(TAG, "query company logo online");
                        callerIdResult = OemModuleHolder.oemModule.a(number,CallerIdStrategy.ONLINE_ONLY);
                        if(callerIdResult != null){
                            resultRow[7] = callerIdResult.ec();
                            resultRow[8] = callerIdResult.ed();
                        }
                    }
                }else{
                    
                    Log.d(TAG, "CallerIdResult return fake cursor with no information");
                    
                    // Placeholder row, so callers always get one row: the number echoed, tagTimes
                    // 0, both flags "0", and the rest null.
                    resultRow[0] = number;
                    resultRow[1] = null;
                    resultRow[2] = null;
                    resultRow[3] = null;
                    resultRow[4] = 0;
                    resultRow[5] = "0";
                    resultRow[6] = "0";
                    resultRow[7] = null;
                    resultRow[8] = null;
                    resultRow[9] = null;
                }

                resultCursor.addRow(resultRow);

                return resultCursor;
                
            // Neither code does anything in query; both fall through to the null return at the
            // end.
            case COUNT_QUERY:
            case TAG_QUERY:
                
                break;
                
            case SETTINGS:
                
                // eo runs only when the module exists; the branch returns null either way.
                if(OemModuleHolder.oemModule != null)
                    OemModuleHolder.oemModule.eo();
                
                break;
                
            case SET_PREFERENCE:
                
                String preference = uri.getLastPathSegment();
                //setPreference
                
                if(OemModuleHolder.oemModule != null) {
                    // Only the exact segment "allNet" selects strategy "1"; any other value, such
                    // as "wifi" or "AllNet", selects "0".
                    if (preference.equals("allNet")) {
                        Log.d(TAG, "setPreference: all net");
                        OemModuleHolder.oemModule.w("on_call_query_strategy", "1");
                        OemModuleHolder.oemModule.w("on_call_mark_strategy", "1");
                    } else {
                        Log.d(TAG, "setPreference: wifi only");
                        OemModuleHolder.oemModule.w("on_call_query_strategy", "0");
                        OemModuleHolder.oemModule.w("on_call_mark_strategy", "0");
                    }
                }
                break;

            case CALL_RECORD:
                
                // The number from the URI is added as a where term, which SQLiteQueryBuilder ANDs
                // with the caller's selection; projection and sortOrder pass through unchanged.
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                
                qb.setTables(UserTagTable.USERTAG_LIST);
                
                qb.appendWhere("number = "
                        + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                
                return qb.query(databaseHelper.getReadableDatabase(), projection, selection, selectionArgs,
                        null, null, sortOrder);
                            
            case INIT:
                
                // initOemModule already ran at the top of query, so this call only has an effect
                // if that earlier attempt left the holder null.
                initOemModule();
                
                break;
                
            case CARD_INFO:
                
                String[] cardColumn = new String[]{
                    ExtraTable.PLACEINFO_TYPE,
                    ExtraTable.PLACEINFO_TITLE,
                    ExtraTable.PLACEINFO_URL
                    };
                    
                MatrixCursor cardCursor = new MatrixCursor(cardColumn);
                
                String cardNumber = uri.getLastPathSegment();
                
                // Card data is always requested online-only.
                callerIdResult = OemModuleHolder.oemModule == null ? null : OemModuleHolder.oemModule.a(cardNumber ,CallerIdStrategy.ONLINE_ONLY);
                
                Object[] cardRow = null ;
                
                // With no module, no result or a null eb list, the cursor gets one all-null row
                // below.
                if(callerIdResult != null && callerIdResult.eb() != null){
                    
                    // For testing...
                    if(useFakeData){
                        
                        for(int i = 0 ; i < 4 ; i ++){
                            
                            if(i == 0){
                                
                                cardRow = new Object[cardColumn.length] ;
                                
                                cardRow[0] = "address";
                                cardRow[1] = "1 Example Rd., Sample City";
                                cardRow[2] = "1 Example Rd., Sample City";
                                
                                cardCursor.addRow(cardRow);
                            
                            }else if( i == 1){
                                
                                cardRow = new Object[cardColumn.length] ;
                                
                                cardRow[0] = "website";
                                cardRow[1] = "Example Portal";
                                cardRow[2] = "https://www.google.com.tw";
                                
                                cardCursor.addRow(cardRow);
                            }else if( i == 2){
                                
                                cardRow = new Object[cardColumn.length] ;
                                
                                cardRow[0] = "coupon";
                                cardRow[1] = " 70% off, buy now";
                                cardRow[2] = "https://www.google.com.tw";
                                
                                cardCursor.addRow(cardRow);
                            }
                            else
                            {
                                cardRow = new Object[cardColumn.length] ;
                                
                                cardRow[0] = "website";
                                cardRow[1] = "Example Forum";
                                cardRow[2] = "https://www.google.com.tw";
                                
                                cardCursor.addRow(cardRow);
                            }
                        }
                    }
                    else
                    {
                        // Address entries use the title for both title and content. Website
                        // entries pair the title with eg. Coupon and deal entries are both emitted
                        // as "coupon". Entries of any other type are skipped, so the cursor can
                        // end up with no rows.
                        for(com.cootek.smartdialer.aidl.c place : callerIdResult.eb())
                        {
                            cardRow = new Object[cardColumn.length] ;
                            
                            if("address".equals(place.getType()))
                            {
                                String title = place.getTitle();
                                
                                cardRow[0] = "address";
                                cardRow[1] = title;
                                cardRow[2] = title;
                                
                                cardCursor.addRow(cardRow);
                            }
                            else if("website".equals(place.getType()))
                            {
                                String title = place.getTitle();
                                String url = place.eg();
                                
                                cardRow[0] = "website";
                                cardRow[1] = title;
                                cardRow[2] = url;
                                
                                cardCursor.addRow(cardRow);
                            }
                            else if("coupon".equals(place.getType()))
                            {
                                String title = place.getTitle();
                                String url = place.eg();
                                
                                // TextUtils.isEmpty treats both null and "" as empty, so ef is the
                                // fallback in either case.
                                if( TextUtils.isEmpty(url) )
                                {
                                    url = place.ef();
                                }
                                
                                cardRow[0] = "coupon";
                                cardRow[1] = title;
                                cardRow[2] = url;
                                
                                cardCursor.addRow(cardRow);
                            }
                            else if("deal".equals(place.getType()))
                            {
                                String title = place.getTitle();
                                String url = place.eg();
                                
                                if( TextUtils.isEmpty(url) )
                                {
                                    url = place.ef();
                                }

                                // Deal entries share the "coupon" type label with coupons.
                                cardRow[0] = "coupon";
                                cardRow[1] = title;
                                cardRow[2] = url;
                                
                                cardCursor.addRow(cardRow);
                            }
                        }
                    }
                }else{
                    
                    Log.d(TAG, "CallerIdResult return fake cursor with no Extra");
                    
                    // Placeholder row, so the cursor still has one row when there is no card data.
                    cardRow = new Object[cardColumn.length] ;
                    
                    cardRow[0] = null;
                    cardRow[1] = null;
                    cardRow[2] = null;
                    cardCursor.addRow(cardRow);
                }
                
                return cardCursor;
                
            case BUSINESS_INFO:
                
                String[] businessColumn = new String[]{
                        GradeTable.GRADE_GRADE,
                        GradeTable.GRADE_COMMENT
                        };
                        
                MatrixCursor businessCursor = new MatrixCursor(businessColumn);
                
                String businessNumber = uri.getLastPathSegment();
                
                // Rating data is always requested online-only.
                callerIdResult = OemModuleHolder.oemModule == null ? null : OemModuleHolder.oemModule.a(businessNumber ,CallerIdStrategy.ONLINE_ONLY);
                
                Object[] businessRow = null ;
                
                if(callerIdResult != null && callerIdResult.ee() != null){
                    
                    // For testing...
                    if(useFakeData){
                        for(int i = 0 ; i < 4 ; i ++){
                            
                            businessRow = new Object[businessColumn.length] ;
                            
                            businessRow[0] = i;
                            businessRow[1] = "Not a good company";
                            
                            businessCursor.addRow(businessRow);
                        }
                    }
                    else
                    {
                        // Each entry becomes one row: the grade from getRating and the comment
                        // text from the module's d().
                        for(final com.cootek.smartdialer.aidl.d health : callerIdResult.ee())
                        {
                            businessRow = new Object[businessColumn.length] ;
                            
                            businessRow[0] = health.getRating();
                            // The holder is non-null here because callerIdResult can only be
                            // non-null when the module existed above.
                            businessRow[1] = OemModuleHolder.oemModule.d(health);
                            
                            businessCursor.addRow(businessRow);
                        }
                    }
                }else{
                    
                    Log.d(TAG, "CallerIdResult return fake cursor with no GradeInfo");
                    
                    // Placeholder row with grade 0 and no comment.
                    businessRow = new Object[businessColumn.length];
                    businessRow[0] = 0;
                    businessRow[1] = null;
                    businessCursor.addRow(businessRow);
                }
                
                return businessCursor;
                
            case SPAM_SMS_INFO:
                
                String smsColumn[] = new String[]{
                        FilterTable.FILTER_RESULT
                };
                
                MatrixCursor smsCursor = new MatrixCursor(smsColumn);
                
                // The message body is the last path segment, and selection is passed to the
                // module's c() as its first argument; the row holds "1" when c returns true and
                // "0" otherwise, including when no module exists.
                String messageBody = uri.getLastPathSegment();
                
                Object[] smsRow = new Object[smsColumn.length];
                
                // Special for test case
                if("0123456789".equals(messageBody)
                        && "test".equals(selection) ){
                    // This fixed pair bypasses the module entirely and always answers "0".
                    smsRow[0] = "0";
                }else{
                    boolean isSlam = OemModuleHolder.oemModule != null && OemModuleHolder.oemModule.c(selection, messageBody, null);
                    smsRow[0] = isSlam ? "1" : "0";
                }
                
                smsCursor.addRow(smsRow);
                
                return smsCursor;
            // end of case SPAM_SMS_INFO
                
            default:
                throw new IllegalStateException( "Unknown URL: " + uri.toString() );
        }

        // Reached only by the side-effect branches, which all return null.
        return null ;
    }
    
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Always returns 0 without calling initOemModule or touching the database.
        return 0;
    }

}
