package com.android.providers.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.FullNameStyle;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.android.providers.contacts.ContactsDatabaseHelper.Tables;
import com.android.providers.contacts.ringtones.RingtoneContract;
import com.android.providers.contacts.ringtones.RingtoneManager;
import com.android.providers.contacts.ProviderExtend.ProviderExtInterf.SIMContactsContract;
import com.android.providers.contacts.util.EventLogUtil;
import com.galdavik.ext.ContactsProviderExt.CustomizeAccountColumns;
import com.galdavik.ext.SpecialContactsOrdexIndexHelper;
import com.galdavik.recovery.AutoRecoveryHelper;
import com.galdavik.recovery.ContactsDatabaseFileHelper;
import com.galdavik.recovery.query.AllAccountsRawQuery;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The contacts provider at authority com.android.contacts: contacts, raw contacts, their data
 * rows, phone lookups and groups. Every write runs in one transaction through insertInTransaction,
 * updateInTransaction and deleteInTransaction, with mDb holding the database meanwhile; observers
 * of ContactsContract.AUTHORITY_URI hear of it once the outermost transaction ends.
 */
public class ContactsProvider2 extends ContentProvider {

    private static final int CONTACTS = 1000;
    private static final int CONTACTS_ID = 1001;
    private static final int RAW_CONTACTS = 2002;
    private static final int RAW_CONTACTS_ID = 2003;
    private static final int DATA = 3000;
    private static final int DATA_ID = 3001;
    // The data rows of one kind: Phone.CONTENT_URI and Email.CONTENT_URI.
    private static final int PHONES = 3002;
    private static final int EMAILS = 3005;
    private static final int PHONE_LOOKUP = 4000;
    private static final int GROUPS = 10000;
    private static final int GROUPS_ID = 10001;
    private static final int SPECIAL_CONTACTS = 30000;
    // The accounts' sync states, which the recovery (com.galdavik.recovery) puts back.
    private static final int SYNCSTATE = 11000;

    public static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACTS_ID);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "groups/#", GROUPS_ID);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "syncstate", SYNCSTATE);
        // LogsProvider names a logged number's contact through this path.
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "phone_lookup_with_profile/*", PHONE_LOOKUP);
    }

    /** The search finder's suggestions, answered by SFinderSearchHelper. */
    private static final int SEARCH_SUGGEST_REGEX_QUERY_LOGS = 12100;
    private static final int SEARCH_SUGGEST_REGEX_QUERY = 12101;
    private static final int SEARCH_SUGGEST_RECOMMENDED_QUERY = 12102;
    /** The contacts' data rows in use, which the recommended query reads. */
    private static final int CONTACTS_FREQUENT_DATA_WITH_USAGE_TYPE = 12103;
    private static final ProjectionMap sDataUsageProjectionMap = ProjectionMap.builder()
            .add(Data._ID, "view_data._id")
            .add(Data.CONTACT_ID, "view_data.contact_id")
            .add(Data.MIMETYPE, "view_data.mimetype")
            .add(Data.DATA1, "view_data.data1")
            .add(Contacts.DISPLAY_NAME, "view_data.display_name")
            .add("times_used", "view_data.times_contacted")
            .add("last_time_used", "view_data.last_time_contacted")
            .build();
    static {
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "contacts/frequent_data_with_usage_type",
                CONTACTS_FREQUENT_DATA_WITH_USAGE_TYPE);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "search_suggest_regex_query_logs",
                SEARCH_SUGGEST_REGEX_QUERY_LOGS);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "search_suggest_regex_query/*",
                SEARCH_SUGGEST_REGEX_QUERY);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "search_suggest_recommended_query",
                SEARCH_SUGGEST_RECOMMENDED_QUERY);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "special_contacts", SPECIAL_CONTACTS);
    }

    /** name_lookup.name_type of a name's words, the type HtcContactsProvider2's filters search. */
    private static final int NAME_LOOKUP_TYPE_NAME = 2;
    /** name_lookup.name_type of the part of an email address before the '@'. */
    private static final int NAME_LOOKUP_TYPE_EMAIL = 4;

    /** The title of Google's system group of starred contacts. */
    private static final String STARRED_IN_ANDROID_TITLE = "Starred in Android";

    /** The data row columns that DataRowHandler.update reads: 0 the data id, 1 the raw contact. */
    private static final String[] DATA_UPDATE_COLUMNS = {
            Data._ID, Data.RAW_CONTACT_ID, Data.MIMETYPE};

    /** The data row columns that DataRowHandler.delete reads. */
    public interface DataDeleteQuery {
        /** Over the data view: 0 the data id, 2 the raw contact, 4 data1. */
        String[] COLUMNS = {Data._ID, Data.MIMETYPE, Data.RAW_CONTACT_ID, Data.IS_PRIMARY,
                Data.DATA1};
        /** The same columns over data joined with mimetypes, raw_contacts and groups. */
        String[] CONCRETE_COLUMNS = {"data._id", Data.MIMETYPE, "data.raw_contact_id",
                "data.is_primary", "data.data1"};
    }

    /** Columns of the contact view; HtcContactsProvider2 copies them into its own map. */
    protected static final ProjectionMap sContactsProjectionMap = ProjectionMap.builder()
            .add(Contacts._ID)
            .add(Contacts.DISPLAY_NAME)
            .add(Contacts.DISPLAY_NAME_ALTERNATIVE)
            .add(Contacts.DISPLAY_NAME_SOURCE)
            .add(Contacts.PHONETIC_NAME)
            .add(Contacts.PHONETIC_NAME_STYLE)
            .add(Contacts.SORT_KEY_PRIMARY)
            .add(Contacts.SORT_KEY_ALTERNATIVE)
            .add(Contacts.IN_VISIBLE_GROUP)
            .add(Contacts.PHOTO_ID)
            .add(Contacts.CUSTOM_RINGTONE)
            .add(Contacts.SEND_TO_VOICEMAIL)
            .add(Contacts.TIMES_CONTACTED)
            .add(Contacts.LAST_TIME_CONTACTED)
            .add(Contacts.STARRED)
            .add(Contacts.HAS_PHONE_NUMBER)
            .add(Contacts.LOOKUP_KEY)
            .build();

    /** A live folder's columns (_id and name) over the contacts table. */
    protected static final ProjectionMap sLiveFoldersProjectionMap = ProjectionMap.builder()
            .add("_id", "contacts._id")
            .add("name", "contacts.display_name")
            .build();

    /** The special numbers with the search keys written for them. */
    private static final ProjectionMap sSpecialContactsProjectionMap = ProjectionMap.builder()
            .add("_id", "special_contacts._id")
            .add("number").add("cn_name").add("en_name").add("tw_name").add("photo_data")
            .add("searchable").add("pinyin").add("spell_index").add("hanzi_index").add("digitals")
            .add("phonebook_bucket").add("nt_nine")
            .build();

    /** A matched number's contact, over phone_lookup, data, raw_contacts and the contact view. */
    private static final ProjectionMap sPhoneLookupProjectionMap = ProjectionMap.builder()
            .add(PhoneLookup._ID, "contacts._id")
            .add(PhoneLookup.LOOKUP_KEY, "contacts.lookup")
            .add(PhoneLookup.DISPLAY_NAME, "contacts.display_name")
            .add(PhoneLookup.PHOTO_ID, "contacts.photo_id")
            .add(PhoneLookup.IN_VISIBLE_GROUP, "contacts.in_visible_group")
            .add(PhoneLookup.HAS_PHONE_NUMBER, "contacts.has_phone_number")
            .add(PhoneLookup.STARRED, "contacts.starred")
            .add(PhoneLookup.TIMES_CONTACTED, "contacts.times_contacted")
            .add(PhoneLookup.LAST_TIME_CONTACTED, "contacts.last_time_contacted")
            .add(PhoneLookup.CUSTOM_RINGTONE, "contacts.custom_ringtone")
            .add(PhoneLookup.SEND_TO_VOICEMAIL, "contacts.send_to_voicemail")
            .add(PhoneLookup.NUMBER, "data.data1")
            .add(PhoneLookup.TYPE, "data.data2")
            .add(PhoneLookup.LABEL, "data.data3")
            .add(PhoneLookup.NORMALIZED_NUMBER, "phone_lookup.normalized_number")
            // The name in its other order and the photo, as SFinderSearchHelper reads them.
            .add("display_name_reverse", "contacts.display_name_alt")
            .add(PhoneLookup.PHOTO_THUMBNAIL_URI, "(CASE WHEN contacts.photo_id IS NULL"
                    + " OR contacts.photo_id=0 THEN NULL ELSE 'content://com.android.contacts/contacts/'"
                    + "||contacts._id||'/photo' END)")
            .build();

    /**
     * Japanese phonetic code points (katakana) mapped to their hiragana, for HtcCustomOpenHelper.
     */
    static final HashMap<Integer, Integer> mJpPhoneticMap = new HashMap<Integer, Integer>();
    static {
        // Katakana small a (U+30A1) to small ke (U+30F6) stand 0x60 after their hiragana.
        for (int katakana = 0x30A1; katakana <= 0x30F6; katakana++) {
            mJpPhoneticMap.put(katakana, katakana - 0x60);
        }
    }

    /** The running provider, for the parts of the app that read through it. */
    public static ContactsProvider2 mProvider;

    protected ContactsDatabaseHelper mDbHelper;
    /** The writable database; the one each transaction runs on. */
    protected SQLiteDatabase mDb;
    protected ContactAggregator mContactAggregator;
    /** Tells the dialer of contact changes; one per process, from HtcContactAggregatorManager. */
    protected NotifyDialerScheduler mNotifyDialerScheduler;
    protected Map<String, DataRowHandler> mDataRowHandlers;
    /** Scratch values for a write; used inside a transaction only. */
    protected final ContentValues mValues = new ContentValues();

    /** Whether a change since the last notification came from outside a sync adapter. */
    private boolean mSyncToNetwork;
    private boolean mIsCreateReady;

    protected SFinderSearchHelper mSFinderSearchHelper;

    /** The context of the running provider. */
    public static Context getProviderContext() {
        return mProvider.getContext();
    }

    @Override
    public boolean onCreate() {
        mProvider = this;
        mSFinderSearchHelper = new SFinderSearchHelper(this);
        mDbHelper = getDatabaseHelper(getContext());
        EventLogUtil.init(mDbHelper);
        mNotifyDialerScheduler = HtcContactAggregatorManager.getNotifyDialerScheduler(getContext());
        mContactAggregator = HtcContactAggregatorManager.getContactAggregator(this, mDbHelper,
                new PhotoPriorityResolver(getContext()));
        // Opening the database first fills the helper's own accounts, which verifyAccounts keeps.
        mDb = mDbHelper.getWritableDatabase();
        ContactsDatabaseFileHelper.cacheDataBase(getContext());
        initDataRowHandlers();
        compileStatements();
        verifyAccounts();
        importLegacyContacts();
        mIsCreateReady = true;
        startRecoveryIfNeeded();
        registerSimOverlayManagers();
        ProviderSimUtils.init();
        return true;
    }

    /**
     * Recovery (com.galdavik.recovery): after the restart that KillSelfJobService arranged, the
     * contacts of the restored database are read, the database is made anew and they are put
     * back through applyBatch. Meanwhile every request waits, except those marked SkipWaitAccess.
     */
    private volatile CountDownLatch mAccessLatch;

    protected void startRecoveryIfNeeded() {
        final Context context = getContext();
        if (!AutoRecoveryHelper.isNeedRecovery(context)) {
            return;
        }
        mAccessLatch = new CountDownLatch(1);
        new Thread("contacts_recovery") {
            @Override
            public void run() {
                AutoRecoveryHelper.INSTANCE.addStageProtectInfo(context);
                try {
                    AutoRecoveryHelper.prepareRecoveryAllContacts(context, ContactsProvider2.this,
                            mDbHelper, AutoRecoveryHelper.DatabaseType.DB);
                    // A prepare that failed on every source has already cleared the flags.
                    if (AutoRecoveryHelper.isNeedRecovery(context)) {
                        AutoRecoveryHelper.deleteOldDbFile(context, ContactsProvider2.this,
                                mDbHelper);
                        mDb = mDbHelper.getWritableDatabase();
                        compileStatements();
                        AutoRecoveryHelper.recoveryAllContacts(context, mDbHelper,
                                ContactsProvider2.this);
                    }
                } finally {
                    releaseAccessLatch();
                    AutoRecoveryHelper.INSTANCE.removeStageProtectInfo(context);
                }
            }
        }.start();
    }

    /** Lets the requests held during a recovery go on. */
    public void releaseAccessLatch() {
        CountDownLatch latch = mAccessLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    /** Holds the request while a recovery holds the latch, unless it says SkipWaitAccess=true. */
    protected void waitAccess(Uri uri) {
        CountDownLatch latch = mAccessLatch;
        if (latch == null
                || readBooleanQueryParameter(uri, AllAccountsRawQuery.SKIP_WAIT_ACCESS, false)) {
            return;
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    protected LegacyContactImporter getLegacyContactImporter() {
        return new LegacyContactImporter(getContext(), this);
    }

    /**
     * An old contacts database found beside the app's databases is imported once: after an
     * import that goes through, its file goes.
     */
    protected void importLegacyContacts() {
        LegacyContactImporter importer = getLegacyContactImporter();
        if (importer.importContacts()) {
            getContext().deleteDatabase(LegacyContactImporter.DATABASE_NAME);
        }
    }

    protected ContactsDatabaseHelper getDatabaseHelper(final Context context) {
        return ContactsDatabaseHelper.getInstance(context);
    }

    public ContactsDatabaseHelper getDatabaseHelper() {
        return mDbHelper;
    }

    protected ContactAggregator getContactAggregator() {
        return mContactAggregator;
    }

    protected boolean isCreateReady() {
        return mIsCreateReady;
    }

    /**
     * The base runs its SQL with bind arguments in place and compiles no statement; a subclass
     * compiles its own against mDb here, once the database is open.
     */
    protected void compileStatements() {
    }

    protected void initDataRowHandlers() {
        mDataRowHandlers = new HashMap<String, DataRowHandler>();
        mDataRowHandlers.put(StructuredName.CONTENT_ITEM_TYPE, new StructuredNameDataRowHandler());
        mDataRowHandlers.put(Phone.CONTENT_ITEM_TYPE, new PhoneDataRowHandler());
        mDataRowHandlers.put(Email.CONTENT_ITEM_TYPE, new EmailDataRowHandler());
        mDataRowHandlers.put(Photo.CONTENT_ITEM_TYPE, new PhotoDataRowHandler());
        DataRowHandler ringtone = new DataRowHandlerForRingtone(getContext(), mDbHelper,
                mContactAggregator);
        mDataRowHandlers.put(ringtone.mMimetype, ringtone);
    }

    /** The handler of the mimetype; a mimetype without its own handler gets a plain one. */
    protected DataRowHandler getDataRowHandler(String mimetype) {
        DataRowHandler handler = mDataRowHandlers.get(mimetype);
        if (handler == null) {
            handler = new CustomDataRowHandler(mimetype);
            mDataRowHandlers.put(mimetype, handler);
        }
        return handler;
    }

    protected long getMimetypeIdByType(String type) {
        return mDbHelper.getMimeTypeId(type);
    }

    protected void verifyAccounts() {
        onAccountsUpdated(AccountManager.get(getContext()).getAccounts());
    }

    /**
     * Removes the raw contacts, groups and settings of every account that is not among the given
     * ones. Rows without an account stay, as do those of the device's own local account.
     */
    public void onAccountsUpdated(Account[] accounts) {
        Set<Account> present = new HashSet<Account>(Arrays.asList(accounts));
        present.add(new Account(CustomizeAccountColumns.ACCOUNT_NAME,
                CustomizeAccountColumns.ACCOUNT_TYPE));
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            mDb = db;
            Set<Account> gone = new HashSet<Account>();
            Cursor c = db.rawQuery("SELECT account_name, account_type FROM raw_contacts"
                    + " WHERE account_type IS NOT NULL"
                    + " UNION SELECT account_name, account_type FROM groups"
                    + " WHERE account_type IS NOT NULL"
                    + " UNION SELECT account_name, account_type FROM settings", null);
            try {
                while (c.moveToNext()) {
                    Account account = new Account(c.getString(0), c.getString(1));
                    if (!present.contains(account)) {
                        gone.add(account);
                    }
                }
            } finally {
                c.close();
            }
            for (Account account : gone) {
                String accountWhere = "account_name=? AND account_type=?";
                String[] accountArgs = {account.name, account.type};
                for (long rawContactId : queryIds(Tables.RAW_CONTACTS, accountWhere, accountArgs)) {
                    deleteRawContact(rawContactId, account.type, true);
                }
                for (long groupId : queryIds(Tables.GROUPS, accountWhere, accountArgs)) {
                    deleteGroup(Groups.CONTENT_URI, groupId, true);
                }
                db.delete(Tables.SETTINGS, accountWhere, accountArgs);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The account a raw contact goes to when its caller names none: the first account on the
     * device, or null, which leaves the raw contact without an account.
     */
    protected Account getDefaultAccount() {
        Account[] accounts = AccountManager.get(getContext()).getAccounts();
        return accounts.length > 0 ? accounts[0] : null;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
                return Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case DATA:
                return Data.CONTENT_TYPE;
            case DATA_ID: {
                // A data row's type is its own mimetype.
                Cursor c = mDbHelper.getReadableDatabase().query(mDbHelper.getDataView(),
                        new String[] {Data.MIMETYPE}, Data._ID + "=?",
                        new String[] {uri.getLastPathSegment()}, null, null, null);
                try {
                    return c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    c.close();
                }
            }
            case PHONE_LOOKUP:
                return PhoneLookup.CONTENT_TYPE;
            case GROUPS:
                return Groups.CONTENT_TYPE;
            case GROUPS_ID:
                return Groups.CONTENT_ITEM_TYPE;
            case RINGTONES:
                return RingtoneContract.CONTENT_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return EventLogUtil.logRequest(4, uri, projection, selection, selectionArgs, sortOrder,
                null, () -> queryLogged(uri, projection, selection, selectionArgs, sortOrder));
    }

    protected Cursor queryLogged(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        waitAccess(uri);
        if (isProfileRequest(uri)) return getProfileProvider().queryLogged(toProfileProviderUri(uri), projection, selection, selectionArgs, sortOrder);
        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case CONTACTS:
                setTablesAndProjectionMapForContacts(qb, uri, projection);
                break;
            case CONTACTS_ID:
                setTablesAndProjectionMapForContacts(qb, uri, projection);
                qb.appendWhere(Contacts._ID + "=?");
                selectionArgs = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
                break;
            case RAW_CONTACTS:
                qb.setTables(mDbHelper.getRawContactView());
                break;
            case RAW_CONTACTS_ID:
                qb.setTables(mDbHelper.getRawContactView());
                qb.appendWhere(RawContacts._ID + "=?");
                selectionArgs = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
                break;
            case DATA:
                setTablesAndProjectionMapForData(qb, uri, projection, false);
                break;
            case DATA_ID:
                setTablesAndProjectionMapForData(qb, uri, projection, false);
                qb.appendWhere(" AND " + Data._ID + "=?");
                selectionArgs = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
                break;
            case PHONES:
            case EMAILS:
                setTablesAndProjectionMapForData(qb, uri, projection, false);
                qb.appendWhere(" AND " + Data.MIMETYPE + "=?");
                selectionArgs = insertSelectionArg(selectionArgs, sUriMatcher.match(uri) == PHONES
                        ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
                break;
            case PHONE_LOOKUP: {
                // Numbers match on their last digits, as phone_lookup.min_match keeps them.
                String number = uri.getLastPathSegment();
                qb.setTables("phone_lookup"
                        + " JOIN data ON (data._id = phone_lookup.data_id)"
                        + " JOIN raw_contacts ON (raw_contacts._id = phone_lookup.raw_contact_id)"
                        + " JOIN " + getContactView(!mDbHelper.hasAccessToRestrictedData())
                        + " AS contacts ON (contacts._id = raw_contacts.contact_id)");
                qb.setProjectionMap(sPhoneLookupProjectionMap);
                qb.appendWhere("phone_lookup.min_match=? AND raw_contacts.deleted=0");
                selectionArgs = insertSelectionArg(selectionArgs,
                        PhoneNumberUtils.toCallerIDMinMatch(number));
                break;
            }
            case GROUPS:
                qb.setTables(mDbHelper.getGroupView());
                break;
            case GROUPS_ID:
                qb.setTables(mDbHelper.getGroupView());
                qb.appendWhere(Groups._ID + "=?");
                selectionArgs = insertSelectionArg(selectionArgs, uri.getLastPathSegment());
                break;
            case SYNCSTATE:
                return mDbHelper.getSyncState().query(db, projection, selection, selectionArgs,
                        sortOrder);
            case RINGTONES:
                qb.setTables(RingtoneContract.CONTENT_DIRECTORY);
                qb.setProjectionMap(RingtoneContract.sRingtonesProjectionMap);
                break;
            case SEARCH_SUGGEST_REGEX_QUERY_LOGS:
                return mSFinderSearchHelper.getFindoCursor(uri, projection, selection,
                        selectionArgs, sortOrder);
            case SEARCH_SUGGEST_REGEX_QUERY: {
                // The last segment holds the filters as the finder writes them: "[ann][&][lee]".
                String[] filters = new SFinderSearchHelper.QueryParser()
                        .regexParser(uri.getLastPathSegment());
                return mSFinderSearchHelper.addSearchSuggestionsFindoBasedOnFilter(
                        newSuggestionCursor(projection), db, projection, null,
                        filters.length == 0 ? null : filters, getLimit(uri));
            }
            case SEARCH_SUGGEST_RECOMMENDED_QUERY:
                return mSFinderSearchHelper.getFindoRecommended(newSuggestionCursor(projection),
                        db, projection, selectionArgs, getLimit(uri));
            case CONTACTS_FREQUENT_DATA_WITH_USAGE_TYPE:
                // The data of contacts that were contacted, the latest first.
                qb.setTables(mDbHelper.getDataView());
                qb.setProjectionMap(sDataUsageProjectionMap);
                qb.appendWhere("view_data.times_contacted > 0");
                if (sortOrder == null) {
                    sortOrder = "last_time_used DESC";
                }
                break;
            case SPECIAL_CONTACTS:
                qb.setTables("special_contacts LEFT JOIN special_pinyin_search"
                        + " ON (special_pinyin_search._id = special_contacts._id)");
                qb.setProjectionMap(sSpecialContactsProjectionMap);
                break;
            case SETTINGS:
                qb.setTables(Tables.SETTINGS);
                break;
            case RAW_CONTACTS_ID_DATA:
                setTablesAndProjectionMapForData(qb, uri, projection, false);
                qb.appendWhere(" AND " + Data.RAW_CONTACT_ID + "=?");
                selectionArgs = insertSelectionArg(selectionArgs, uri.getPathSegments().get(1));
                break;
            case RAW_CONTACTS_ADN:
            case RAW_CONTACTS_ADN_EMAILS:
                return querySimAdn(db, sUriMatcher.match(uri) == RAW_CONTACTS_ADN_EMAILS,
                        projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder,
                getLimit(uri));
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    private static MatrixCursor newSuggestionCursor(String[] projection) {
        return new MatrixCursor(projection != null ? projection
                : SFinderSearchHelper.SEARCH_SUGGESTIONS_COLUMNS_FOR_FINDO);
    }

    /** Whether the text is a phone number: dial characters only, with at least one digit. */
    public boolean isPhoneNumber(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        boolean hasDigit = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                hasDigit = true;
            } else if (!PhoneNumberUtils.isDialable(c) && " -().".indexOf(c) < 0) {
                return false;
            }
        }
        return hasDigit;
    }

    /**
     * The order of a sort key column in the phone book: by its index label first, then by the
     * key; any suffix (" DESC") applies to both. Other columns stay as they are.
     */
    public String getLocalizedSortOrder(String sortOrder) {
        if (sortOrder == null) {
            return null;
        }
        int space = sortOrder.indexOf(' ');
        String column = space < 0 ? sortOrder : sortOrder.substring(0, space);
        String suffix = space < 0 ? "" : sortOrder.substring(space);
        if (RawContacts.SORT_KEY_PRIMARY.equals(column)) {
            return "phonebook_label" + suffix + ", " + sortOrder;
        }
        if (RawContacts.SORT_KEY_ALTERNATIVE.equals(column)) {
            return "phonebook_label_alt" + suffix + ", " + sortOrder;
        }
        return sortOrder;
    }

    /**
     * Appends a nested query that gives the raw contacts one of whose names of the given
     * name_lookup type, spelled on a phone keypad, starts with the filter's digits.
     */
    public void appendDigitNameFilter(StringBuilder sb, String filter, int nameType) {
        String keypad = "name_lookup.normalized_name";
        String[] keys = {"abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
        for (int key = 0; key < keys.length; key++) {
            for (char letter : keys[key].toCharArray()) {
                keypad = "REPLACE(" + keypad + ",'" + letter + "','" + (key + 2) + "')";
            }
        }
        sb.append("(SELECT name_lookup.raw_contact_id FROM name_lookup WHERE name_type=")
                .append(nameType).append(" AND ").append(keypad).append(" GLOB '")
                .append(filter == null ? "" : filter.replaceAll("[^0-9]", "")).append("*')");
    }

    /** The contact view with the contact columns; it leaves no where-clause. */
    protected void setTablesAndProjectionMapForContacts(SQLiteQueryBuilder qb, Uri uri,
            String[] projection) {
        qb.setTables(getContactView(!mDbHelper.hasAccessToRestrictedData()));
        qb.setProjectionMap(sContactsProjectionMap);
    }

    /**
     * The data view, whose columns pass through as they are. It leaves an always-true
     * where-clause, which callers narrow with " AND ...".
     */
    protected void setTablesAndProjectionMapForData(SQLiteQueryBuilder qb, Uri uri,
            String[] projection, boolean distinct) {
        qb.setDistinct(distinct);
        qb.setTables(mDbHelper.getDataView());
        qb.appendWhere("1");
    }

    /**
     * The view contacts are read from. The base schema keeps no restricted contacts apart, so
     * both answers name the same view.
     */
    protected String getContactView(boolean excludeRestrictedData) {
        return mDbHelper.getContactView();
    }

    /**
     * Appends a nested query that gives the ids of the contacts with a name starting with the
     * filter, in parentheses. The filter is written into the SQL as an escaped literal.
     */
    protected void appendContactFilterAsNestedQuery(StringBuilder sb, String filterParam) {
        sb.append("(SELECT DISTINCT raw_contacts.contact_id FROM name_lookup JOIN raw_contacts"
                + " ON (raw_contacts._id = name_lookup.raw_contact_id)"
                + " WHERE raw_contacts.deleted = 0 AND normalized_name GLOB ");
        DatabaseUtils.appendEscapedSQLString(sb, NameNormalizer.normalize(filterParam) + "*");
        sb.append(")");
    }

    /** The uri's "limit" parameter when it is a whole number, else null. */
    protected String getLimit(Uri uri) {
        String limit = uri.getQueryParameter("limit");
        if (limit == null) {
            return null;
        }
        try {
            return Integer.parseInt(limit) >= 0 ? limit : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The selection arguments with arg put first, for a clause added in front of them. */
    protected static String[] insertSelectionArg(String[] selectionArgs, String arg) {
        if (selectionArgs == null) {
            return new String[] {arg};
        }
        String[] newArgs = new String[selectionArgs.length + 1];
        newArgs[0] = arg;
        System.arraycopy(selectionArgs, 0, newArgs, 1, selectionArgs.length);
        return newArgs;
    }

    /** Read as LogsProvider reads it: "0" or "false" is false, any other value true. */
    protected static boolean readBooleanQueryParameter(Uri uri, String parameter,
            boolean defaultValue) {
        return LogsProvider.readBooleanQueryParameter(uri, parameter, defaultValue);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return EventLogUtil.logRequest(1, uri, null, null, null, null, values,
                () -> insertLogged(uri, values));
    }

    protected Uri insertLogged(Uri uri, ContentValues values) {
        waitAccess(uri);
        if (isProfileRequest(uri)) return getProfileProvider().insertLogged(toProfileProviderUri(uri), values);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Uri result;
        boolean outermost = beginSIMTransaction(db);
        db.beginTransaction();
        try {
            mDb = db;
            result = insertInTransaction(uri, values);
            ProviderSimUtils.OpSIMResult refused = writeSIMTransaction(outermost);
            if (refused != null) return refused.resultUri;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChangeAfterTransaction(db);
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        waitAccess(uri);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        boolean outermost = beginSIMTransaction(db);
        db.beginTransaction();
        try {
            mDb = db;
            for (ContentValues rowValues : values) {
                insertInTransaction(uri, rowValues);
            }
            if (writeSIMTransaction(outermost) != null) return 0;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChangeAfterTransaction(db);
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return EventLogUtil.logRequest(2, uri, null, selection, selectionArgs, null, values,
                () -> updateLogged(uri, values, selection, selectionArgs));
    }

    protected int updateLogged(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        waitAccess(uri);
        if (isProfileRequest(uri)) return getProfileProvider().updateLogged(toProfileProviderUri(uri), values, selection, selectionArgs);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        boolean outermost = beginSIMTransaction(db);
        db.beginTransaction();
        try {
            mDb = db;
            count = updateInTransaction(uri, values, selection, selectionArgs);
            ProviderSimUtils.OpSIMResult refused = writeSIMTransaction(outermost);
            if (refused != null) return (int) refused.code;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChangeAfterTransaction(db);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return EventLogUtil.logRequest(3, uri, null, selection, selectionArgs, null, null,
                () -> deleteLogged(uri, selection, selectionArgs));
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        return EventLogUtil.logRequest(5, uri, null, null, null, null, null,
                () -> super.openAssetFile(uri, mode));
    }

    protected int deleteLogged(Uri uri, String selection, String[] selectionArgs) {
        waitAccess(uri);
        if (isProfileRequest(uri)) return getProfileProvider().deleteLogged(toProfileProviderUri(uri), selection, selectionArgs);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        boolean outermost = beginSIMTransaction(db);
        db.beginTransaction();
        try {
            mDb = db;
            count = deleteInTransaction(uri, selection, selectionArgs);
            ProviderSimUtils.OpSIMResult refused = writeSIMTransaction(outermost);
            if (refused != null) return (int) refused.code;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChangeAfterTransaction(db);
        return count;
    }

    /** All operations in one transaction: one failing undoes them all. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        boolean skipWait = true;
        for (ContentProviderOperation operation : operations) {
            skipWait &= readBooleanQueryParameter(operation.getUri(),
                    AllAccountsRawQuery.SKIP_WAIT_ACCESS, false);
        }
        if (!skipWait) {
            waitAccess(ContactsContract.AUTHORITY_URI);
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentProviderResult[] results;
        boolean outermost = beginSIMTransaction(db);
        db.beginTransaction();
        try {
            mDb = db;
            results = super.applyBatch(operations);
            ProviderSimUtils.OpSIMResult refused = writeSIMTransaction(outermost);
            if (refused != null) {
                throw new OperationApplicationException(String.valueOf(refused.resultUri));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChangeAfterTransaction(db);
        return results;
    }

    /** Observers hear of a change once, when the outermost transaction has ended. */
    private void notifyChangeAfterTransaction(SQLiteDatabase db) {
        if (!db.inTransaction()) {
            notifyChange();
        }
    }

    protected void notifyChange() {
        notifyChange(mSyncToNetwork);
        mSyncToNetwork = false;
    }

    protected void notifyChange(boolean syncToNetwork) {
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null,
                syncToNetwork);
    }

    /**
     * Which contacts show follows a SIM card's visibility (SimCardReceiver): lists are told to
     * query again and so build their fast-scrolling index anew. Nothing is synced to the network.
     */
    public void updateFastScrollingIndex() {
        notifyChange(false);
    }

    // SIM contacts: raw_contacts/#/data (a raw contact's data rows, which
    // RawContacts.getContactLookupUri reads), and the SIM raw contacts (is_sim) as the SIM
    // phonebook gives them, for MakeSimDBService to compare: raw_contacts/adn (name, number,
    // emails, adn_index) and raw_contacts/adn/emails (one row per address), sorted on the
    // projection's columns unless a sort order is given, as CursorJoiner needs.
    private static final int RAW_CONTACTS_ID_DATA = 2004;

    /**
     * The com.galdavik SIM overlay managers hear of SIM state changes through SimCardManager
     * (SimStateBroadcastReceiver): SIM contacts, SDN and preset contacts, each where the device's
     * features (FeatureOption) ask for it.
     */
    protected void registerSimOverlayManagers() {
        com.galdavik.providers.FeatureOption.init(getContext());
        com.galdavik.manager.SimCardManager simCardManager =
                com.galdavik.manager.SimCardManager.getInstance();
        if (com.galdavik.providers.FeatureOption.isRegisterSimContactsListener()) {
            simCardManager.registerSimStateChangeListener(
                    com.galdavik.manager.SimContactsOverlayManager.getInstance(this));
        }
        if (com.galdavik.providers.FeatureOption.isRegisterSdnContactsListener()) {
            simCardManager.registerSimStateChangeListener(
                    com.galdavik.manager.SdnOverlayManager.getInstance(this));
        }
        if (com.galdavik.providers.FeatureOption.isRegisterPresetContactsListener()) {
            simCardManager.registerSimStateChangeListener(
                    com.galdavik.manager.PresetContactsOverlayManager.getInstance(this));
        }
    }

    private static final int RAW_CONTACTS_ADN = 2901;
    private static final int RAW_CONTACTS_ADN_EMAILS = 2902;
    static {
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/adn", RAW_CONTACTS_ADN);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/adn/emails",
                RAW_CONTACTS_ADN_EMAILS);
    }

    private Cursor querySimAdn(SQLiteDatabase db, boolean emails, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        String dataOf = "SELECT %s FROM data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
                + " WHERE data.raw_contact_id = raw_contacts._id AND mimetypes.mimetype = ?";
        String table;
        String[] tableArgs;
        if (emails) {
            table = "(SELECT data.data1 AS emails, raw_contacts.sourceid AS adn_index FROM data"
                    + " JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
                    + " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)"
                    + " WHERE raw_contacts.is_sim = 1 AND raw_contacts.deleted = 0"
                    + " AND mimetypes.mimetype = ?)";
            tableArgs = new String[] {Email.CONTENT_ITEM_TYPE};
        } else {
            table = "(SELECT IFNULL((" + String.format(dataOf, "data.data2")
                    + " LIMIT 1), '') AS name, IFNULL((" + String.format(dataOf, "data.data1")
                    + " ORDER BY data._id LIMIT 1), '') AS number,"
                    + " (SELECT group_concat(data1, ',') FROM (" + String.format(dataOf, "data.data1")
                    + " ORDER BY data._id)) AS emails, raw_contacts.sourceid AS adn_index"
                    + " FROM raw_contacts WHERE raw_contacts.is_sim = 1 AND raw_contacts.deleted = 0)";
            tableArgs = new String[] {StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
                    Email.CONTENT_ITEM_TYPE};
        }
        String[] columns = projection != null ? projection : emails
                ? new String[] {"emails", "adn_index"}
                : new String[] {"name", "number", "emails", "adn_index"};
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrder = TextUtils.join(", ", columns);
        }
        String sql = SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, null,
                null, sortOrder, null);
        String[] args = selectionArgs == null ? tableArgs
                : DatabaseUtils.appendSelectionArgs(tableArgs, selectionArgs);
        Cursor c = db.rawQuery(sql, args);
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return c;
    }

    // Settings writes of the SIM account managers. An insert with a sim_slot_index also records
    // the account with its slot in the accounts table, where SdnOverlayManager finds a slot's
    // accounts; a delete clears that slot. The uri's account parameters narrow an update or a
    // delete to that account.
    private long insertSettings(Uri uri, ContentValues values) {
        mValues.clear();
        mValues.putAll(values);
        Account account = resolveAccount(uri, mValues);
        long id = mDb.insertOrThrow(Tables.SETTINGS, null, mValues);
        Integer slot = mValues.getAsInteger("sim_slot_index");
        if (account != null && slot != null) {
            // The account's row keeps its _id, which its raw contacts and groups point at.
            String[] accountArgs = {account.name, account.type};
            ContentValues accountValues = new ContentValues();
            accountValues.put("sim_slot_index", slot);
            if (mDb.update(Tables.ACCOUNTS, accountValues, "account_name=? AND account_type=?",
                    accountArgs) == 0) {
                accountValues.put("account_name", account.name);
                accountValues.put("account_type", account.type);
                mDb.insert(Tables.ACCOUNTS, null, accountValues);
            }
        }
        return id;
    }

    private int updateSettings(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        String[] account = settingsAccount(uri);
        if (account != null) {
            selection = DatabaseUtils.concatenateWhere("account_name=? AND account_type=?",
                    selection);
            selectionArgs = selectionArgs == null ? account
                    : DatabaseUtils.appendSelectionArgs(account, selectionArgs);
        }
        return mDb.update(Tables.SETTINGS, values, selection, selectionArgs);
    }

    private int deleteSettings(Uri uri, String selection, String[] selectionArgs) {
        String[] account = settingsAccount(uri);
        if (account != null) {
            selection = DatabaseUtils.concatenateWhere("account_name=? AND account_type=?",
                    selection);
            selectionArgs = selectionArgs == null ? account
                    : DatabaseUtils.appendSelectionArgs(account, selectionArgs);
        }
        Cursor c = mDb.query(Tables.SETTINGS, new String[] {"account_name", "account_type"},
                selection, selectionArgs, null, null, null);
        ContentValues noSlot = new ContentValues();
        noSlot.putNull("sim_slot_index");
        try {
            while (c.moveToNext()) {
                mDb.update(Tables.ACCOUNTS, noSlot, "account_name=? AND account_type=?",
                        new String[] {c.getString(0), c.getString(1)});
            }
        } finally {
            c.close();
        }
        return mDb.delete(Tables.SETTINGS, selection, selectionArgs);
    }

    /** The account the uri's parameters name, or null. */
    private static String[] settingsAccount(Uri uri) {
        String name = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
        String type = uri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
        return name == null || type == null ? null : new String[] {name, type};
    }

    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        boolean callerIsSyncAdapter = readBooleanQueryParameter(uri,
                ContactsContract.CALLER_IS_SYNCADAPTER, false);
        mSyncToNetwork |= !callerIsSyncAdapter;
        mSIMLocalOnly = callerIsSyncAdapter || readBooleanQueryParameter(uri,
                SIMContactsContract.PARAM_INSERT_LOCAL_ONLY,
                readBooleanQueryParameter(uri, AllAccountsRawQuery.SKIP_WAIT_ACCESS, false));
        long id;
        switch (sUriMatcher.match(uri)) {
            case RAW_CONTACTS:
                id = insertRawContact(uri, values, callerIsSyncAdapter);
                break;
            case DATA:
                id = insertData(values, callerIsSyncAdapter);
                break;
            case GROUPS:
                id = insertGroup(uri, values, callerIsSyncAdapter);
                break;
            case SPECIAL_CONTACTS:
                id = insertSpecialContact(values);
                break;
            case SYNCSTATE:
                id = mDbHelper.getSyncState().insert(mDb, values);
                break;
            case RINGTONES:
                id = RingtoneManager.getInstance().insertRingtone(mDb, uri, values,
                        callerIsSyncAdapter);
                break;
            case SETTINGS:
                id = insertSettings(uri, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    /** A raw contact without an account goes to getDefaultAccount(); it gets its own contact. */
    private long insertRawContact(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
        mValues.clear();
        mValues.putAll(values);
        mValues.remove(RawContacts.CONTACT_ID);
        if (resolveAccount(uri, mValues) == null) {
            Account account = getDefaultAccount();
            if (account != null) {
                mValues.put(RawContacts.ACCOUNT_NAME, account.name);
                mValues.put(RawContacts.ACCOUNT_TYPE, account.type);
            }
        }
        if (!callerIsSyncAdapter) {
            mValues.put(RawContacts.DIRTY, 1);
        }
        long rawContactId = mDb.insertOrThrow(Tables.RAW_CONTACTS, null, mValues);
        if (!mSIMLocalOnly && mSIMTransactionContext.get() != null
                && SIMContactsContract.isSIMOrUSIMAccountType(
                        mValues.getAsString(RawContacts.ACCOUNT_TYPE))) {
            mSIMTransactionContext.get().rawSIMContactInserted(rawContactId);
        }
        mContactAggregator.aggregateRawContact(mDb, rawContactId);
        return rawContactId;
    }

    /**
     * The account named by the uri's parameters or by the values, written into the values; null
     * when neither names one. A name without a type, or a uri and values that differ, is refused.
     */
    protected Account resolveAccount(Uri uri, ContentValues values) {
        String accountName = uri.getQueryParameter(RawContacts.ACCOUNT_NAME);
        String accountType = uri.getQueryParameter(RawContacts.ACCOUNT_TYPE);
        String valueName = values.getAsString(RawContacts.ACCOUNT_NAME);
        String valueType = values.getAsString(RawContacts.ACCOUNT_TYPE);
        if (accountName == null && accountType == null) {
            accountName = valueName;
            accountType = valueType;
        } else if ((valueName != null && !valueName.equals(accountName))
                || (valueType != null && !valueType.equals(accountType))) {
            throw new IllegalArgumentException("The uri and the values name different accounts");
        }
        if (TextUtils.isEmpty(accountName) != TextUtils.isEmpty(accountType)) {
            throw new IllegalArgumentException("account_name and account_type go together");
        }
        if (TextUtils.isEmpty(accountName)) {
            values.remove(RawContacts.ACCOUNT_NAME);
            values.remove(RawContacts.ACCOUNT_TYPE);
            return null;
        }
        values.put(RawContacts.ACCOUNT_NAME, accountName);
        values.put(RawContacts.ACCOUNT_TYPE, accountType);
        return new Account(accountName, accountType);
    }

    /** Inserts a data row through the handler of its mimetype; both keys are required. */
    protected long insertData(ContentValues values, boolean callerIsSyncAdapter) {
        Long rawContactId = values.getAsLong(Data.RAW_CONTACT_ID);
        if (rawContactId == null) {
            throw new IllegalArgumentException(Data.RAW_CONTACT_ID + " is required");
        }
        String mimetype = values.getAsString(Data.MIMETYPE);
        if (TextUtils.isEmpty(mimetype)) {
            throw new IllegalArgumentException(Data.MIMETYPE + " is required");
        }
        ContentValues rowValues = new ContentValues(values);
        rowValues.remove(Data.RAW_CONTACT_ID);
        rowValues.remove(Data.MIMETYPE);
        // skip_processing (and the uri's no_compression) ask that a photo be kept as given, which
        // this provider always does.
        rowValues.remove("skip_processing");
        recordSIMUpdate(rawContactId);
        long dataId = getDataRowHandler(mimetype).insert(mDb, rawContactId, rowValues,
                callerIsSyncAdapter);
        if (!callerIsSyncAdapter) {
            setRawContactDirty(rawContactId);
        }
        return dataId;
    }

    protected long insertGroup(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
        mValues.clear();
        mValues.putAll(values);
        resolveAccount(uri, mValues);
        if (!callerIsSyncAdapter) {
            mValues.put(Groups.DIRTY, 1);
        }
        return mDb.insertOrThrow(Tables.GROUPS, null, mValues);
    }

    protected int updateInTransaction(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        boolean callerIsSyncAdapter = readBooleanQueryParameter(uri,
                ContactsContract.CALLER_IS_SYNCADAPTER, false);
        mSyncToNetwork |= !callerIsSyncAdapter;
        mSIMLocalOnly = callerIsSyncAdapter || readBooleanQueryParameter(uri,
                SIMContactsContract.PARAM_UPDATE_LOCAL_ONLY, false);
        switch (sUriMatcher.match(uri)) {
            case RAW_CONTACTS:
                return updateRawContacts(values, selection, selectionArgs, callerIsSyncAdapter);
            case RAW_CONTACTS_ID:
                return updateRawContacts(values, DatabaseUtils.concatenateWhere(
                        RawContacts._ID + "=?", selection),
                        insertSelectionArg(selectionArgs, uri.getLastPathSegment()),
                        callerIsSyncAdapter);
            case CONTACTS_ID:
                return updateContactOptions(ContentUris.parseId(uri), values);
            case DATA:
                return updateData(values, selection, selectionArgs, callerIsSyncAdapter);
            case DATA_ID:
                return updateData(values, DatabaseUtils.concatenateWhere(Data._ID + "=?",
                        selection), insertSelectionArg(selectionArgs, uri.getLastPathSegment()),
                        callerIsSyncAdapter);
            case GROUPS:
                return updateGroups(uri, values, selection, selectionArgs, callerIsSyncAdapter);
            case GROUPS_ID:
                return updateGroups(uri, values, DatabaseUtils.concatenateWhere(Groups._ID + "=?",
                        selection), insertSelectionArg(selectionArgs, uri.getLastPathSegment()),
                        callerIsSyncAdapter);
            case SETTINGS:
                return updateSettings(uri, values, selection, selectionArgs);
            case RINGTONES:
                return RingtoneManager.getInstance().updateRingtone(mDb, values, selection,
                        selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private int updateData(ContentValues values, String selection, String[] selectionArgs,
            boolean callerIsSyncAdapter) {
        ContentValues rowValues = new ContentValues(values);
        rowValues.remove(Data._ID);
        rowValues.remove(Data.RAW_CONTACT_ID);
        rowValues.remove(Data.MIMETYPE);
        int count = 0;
        Cursor c = mDb.query(mDbHelper.getDataView(), DATA_UPDATE_COLUMNS, selection,
                selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                recordSIMUpdate(c.getLong(1));
                if (getDataRowHandler(c.getString(2)).update(mDb, rowValues, c,
                        callerIsSyncAdapter)) {
                    count++;
                    if (!callerIsSyncAdapter) {
                        setRawContactDirty(c.getLong(1));
                    }
                }
            }
        } finally {
            c.close();
        }
        return count;
    }

    /**
     * Writes the contact's options (ringtone, voicemail, times contacted, starred) to the contact
     * and to each of its raw contacts; a change of starred makes them dirty. Returns the number of
     * contacts changed.
     */
    protected int updateContactOptions(long contactId, ContentValues values) {
        mValues.clear();
        ContactsDatabaseHelper.copyStringValue(mValues, Contacts.CUSTOM_RINGTONE,
                values, Contacts.CUSTOM_RINGTONE);
        ContactsDatabaseHelper.copyLongValue(mValues, Contacts.SEND_TO_VOICEMAIL,
                values, Contacts.SEND_TO_VOICEMAIL);
        ContactsDatabaseHelper.copyLongValue(mValues, Contacts.LAST_TIME_CONTACTED,
                values, Contacts.LAST_TIME_CONTACTED);
        ContactsDatabaseHelper.copyLongValue(mValues, Contacts.TIMES_CONTACTED,
                values, Contacts.TIMES_CONTACTED);
        ContactsDatabaseHelper.copyLongValue(mValues, Contacts.STARRED,
                values, Contacts.STARRED);
        if (mValues.size() == 0) {
            return 0;
        }
        String[] args = {String.valueOf(contactId)};
        int count = mDb.update(Tables.CONTACTS, mValues, Contacts._ID + "=?", args);
        if (mValues.containsKey(Contacts.STARRED)) {
            mValues.put(RawContacts.DIRTY, 1);
        }
        mDb.update(Tables.RAW_CONTACTS, mValues, RawContacts.CONTACT_ID + "=?", args);
        return count;
    }

    /** selectionWithId names the groups; a change from outside a sync adapter makes them dirty. */
    protected int updateGroups(Uri uri, ContentValues values, String selectionWithId,
            String[] selectionArgs, boolean callerIsSyncAdapter) {
        mValues.clear();
        mValues.putAll(values);
        if (!callerIsSyncAdapter) {
            mValues.put(Groups.DIRTY, 1);
        }
        return mDb.update(Tables.GROUPS, mValues, selectionWithId, selectionArgs);
    }

    protected int deleteInTransaction(Uri uri, String selection, String[] selectionArgs) {
        boolean callerIsSyncAdapter = readBooleanQueryParameter(uri,
                ContactsContract.CALLER_IS_SYNCADAPTER, false);
        mSyncToNetwork |= !callerIsSyncAdapter;
        mSIMLocalOnly = callerIsSyncAdapter || readBooleanQueryParameter(uri,
                SIMContactsContract.PARAM_DEL_LOCAL_ONLY,
                readBooleanQueryParameter(uri, AllAccountsRawQuery.SKIP_WAIT_ACCESS, false));
        switch (sUriMatcher.match(uri)) {
            case RAW_CONTACTS:
                // The account the uri's parameters name, if any, narrows the selection.
                if (uri.getQueryParameter(RawContacts.ACCOUNT_NAME) != null) {
                    selection = DatabaseUtils.concatenateWhere(
                            RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?",
                            selection);
                    String[] account = {uri.getQueryParameter(RawContacts.ACCOUNT_NAME),
                            uri.getQueryParameter(RawContacts.ACCOUNT_TYPE)};
                    selectionArgs = selectionArgs == null ? account
                            : DatabaseUtils.appendSelectionArgs(account, selectionArgs);
                }
                return deleteRawContacts(selection, selectionArgs, callerIsSyncAdapter);
            case RAW_CONTACTS_ID:
                return deleteRawContacts(DatabaseUtils.concatenateWhere(RawContacts._ID + "=?",
                        selection), insertSelectionArg(selectionArgs, uri.getLastPathSegment()),
                        callerIsSyncAdapter);
            case DATA:
                return deleteData(selection, selectionArgs, callerIsSyncAdapter);
            case DATA_ID:
                return deleteData(DatabaseUtils.concatenateWhere(Data._ID + "=?", selection),
                        insertSelectionArg(selectionArgs, uri.getLastPathSegment()),
                        callerIsSyncAdapter);
            case GROUPS:
                return deleteGroups(uri, selection, selectionArgs, callerIsSyncAdapter);
            case GROUPS_ID:
                return deleteGroups(uri, DatabaseUtils.concatenateWhere(Groups._ID + "=?",
                        selection), insertSelectionArg(selectionArgs, uri.getLastPathSegment()),
                        callerIsSyncAdapter);
            case SPECIAL_CONTACTS:
                return deleteSpecialContacts(selection, selectionArgs);
            case CONTACTS_LOOKUP_ID:
                return deleteContactByLookup(uri, callerIsSyncAdapter);
            case SETTINGS:
                return deleteSettings(uri, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** A special number, then its search rows (for a searchable one) under the same id. */
    private long insertSpecialContact(ContentValues values) {
        long id = mDb.insertOrThrow("special_contacts", null, values);
        SpecialContactsOrdexIndexHelper.insertSpecialContact(mDb, id,
                values.getAsString("cn_name"), values.getAsString("number"),
                values.getAsString("searchable"));
        return id;
    }

    /** The matching special numbers go with their search rows. */
    private int deleteSpecialContacts(String selection, String[] selectionArgs) {
        for (long specialId : queryIds("special_contacts", selection, selectionArgs)) {
            Object[] id = {specialId};
            mDb.execSQL("DELETE FROM special_pinyin_search WHERE _id=?", id);
            mDb.execSQL("DELETE FROM customize_search WHERE _id=-?", id);
            mDb.execSQL("DELETE FROM special_number_order_index WHERE special_id=?", id);
        }
        return mDb.delete("special_contacts", selection, selectionArgs);
    }

    private int deleteRawContacts(String selection, String[] selectionArgs,
            boolean callerIsSyncAdapter) {
        int count = 0;
        Cursor c = mDb.query(Tables.RAW_CONTACTS,
                new String[] {RawContacts._ID, RawContacts.ACCOUNT_TYPE},
                selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                count += deleteRawContact(c.getLong(0), c.getString(1), callerIsSyncAdapter);
            }
        } finally {
            c.close();
        }
        return count;
    }

    /**
     * Removes the raw contact with its data at once when isImmediateDeleteContact says so;
     * otherwise marks it deleted (and dirty) for its sync adapter, which leaves its contact. The
     * contact goes once it has no raw contact left.
     */
    private int deleteRawContact(long rawContactId, String accountType,
            boolean callerIsSyncAdapter) {
        String[] args = {String.valueOf(rawContactId)};
        recordSIMDelete(rawContactId);
        if (isImmediateDeleteContact(accountType, callerIsSyncAdapter)) {
            long contactId = mDbHelper.getContactId(rawContactId);
            mDb.delete(Tables.PHONE_LOOKUP, "raw_contact_id=?", args);
            mDb.delete(Tables.NAME_LOOKUP, "raw_contact_id=?", args);
            mDb.delete(Tables.DATA, "raw_contact_id=?", args);
            mDb.delete(Tables.AGGREGATION_EXCEPTIONS, "raw_contact_id1=? OR raw_contact_id2=?",
                    new String[] {args[0], args[0]});
            int count = mDb.delete(Tables.RAW_CONTACTS, RawContacts._ID + "=?", args);
            RingtoneManager.getInstance().deleteRingtonesForRawContact(mDb, rawContactId, null,
                    null);
            if (contactId != 0) {
                mContactAggregator.updateContact(mDb, contactId);
            }
            return count;
        }
        ContentValues values = new ContentValues();
        values.put(RawContacts.DELETED, 1);
        if (!callerIsSyncAdapter) {
            values.put(RawContacts.DIRTY, 1);
        }
        int count = mDb.update(Tables.RAW_CONTACTS, values, RawContacts._ID + "=?", args);
        mContactAggregator.aggregateRawContact(mDb, rawContactId);
        return count;
    }

    /**
     * Whether a raw contact of the account goes at once: a sync adapter's delete, or a raw
     * contact without an account, which no sync adapter would ever remove.
     */
    protected boolean isImmediateDeleteContact(String accountType, boolean isSyncFromAdapter) {
        return isSyncFromAdapter || accountType == null;
    }

    private int deleteData(String selection, String[] selectionArgs,
            boolean callerIsSyncAdapter) {
        int count = 0;
        Cursor c = mDb.query(mDbHelper.getDataView(), DataDeleteQuery.COLUMNS, selection,
                selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                recordSIMUpdate(c.getLong(2));
                count += getDataRowHandler(c.getString(1)).delete(mDb, c);
                if (!callerIsSyncAdapter) {
                    setRawContactDirty(c.getLong(2));
                }
            }
        } finally {
            c.close();
        }
        return count;
    }

    private int deleteGroups(Uri uri, String selection, String[] selectionArgs,
            boolean callerIsSyncAdapter) {
        int count = 0;
        for (long groupId : queryIds(Tables.GROUPS, selection, selectionArgs)) {
            count += deleteGroup(uri, groupId, callerIsSyncAdapter);
        }
        return count;
    }

    /**
     * Removes the group's memberships, marking their raw contacts dirty unless a sync adapter
     * asks. A sync adapter's delete, or one of a group without an account, removes the group at
     * once; any other marks it deleted for its sync adapter.
     */
    protected int deleteGroup(Uri uri, long groupId, boolean callerIsSyncAdapter) {
        String[] membershipArgs = {
                String.valueOf(mDbHelper.getMimeTypeId(mDb, GroupMembership.CONTENT_ITEM_TYPE)),
                String.valueOf(groupId)};
        if (!callerIsSyncAdapter) {
            mDb.execSQL("UPDATE raw_contacts SET dirty=1 WHERE _id IN (SELECT raw_contact_id"
                    + " FROM data WHERE mimetype_id=? AND data1=?)", membershipArgs);
        }
        mDb.delete(Tables.DATA, "mimetype_id=? AND data1=?", membershipArgs);

        String[] args = {String.valueOf(groupId)};
        String accountType = null;
        Cursor c = mDb.query(Tables.GROUPS, new String[] {Groups.ACCOUNT_TYPE},
                Groups._ID + "=?", args, null, null, null);
        try {
            if (c.moveToFirst()) {
                accountType = c.getString(0);
            }
        } finally {
            c.close();
        }
        if (callerIsSyncAdapter || accountType == null) {
            return mDb.delete(Tables.GROUPS, Groups._ID + "=?", args);
        }
        ContentValues values = new ContentValues();
        values.put(Groups.DELETED, 1);
        values.put(Groups.DIRTY, 1);
        return mDb.update(Tables.GROUPS, values, Groups._ID + "=?", args);
    }

    private ArrayList<Long> queryIds(String table, String selection, String[] selectionArgs) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = mDb.query(table, new String[] {"_id"}, selection, selectionArgs, null, null,
                null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    protected void setRawContactDirty(long rawContactId) {
        mDb.execSQL("UPDATE raw_contacts SET dirty=1 WHERE _id=?", new Object[] {rawContactId});
    }

    /** The id of Google's "Starred in Android" group, or -1 when there is none. */
    protected long getStarredInAndroidGroupId() {
        Cursor c = mDbHelper.getReadableDatabase().query(Tables.GROUPS,
                new String[] {Groups._ID}, Groups.TITLE + "=? AND " + Groups.DELETED + "=0",
                new String[] {STARRED_IN_ANDROID_TITLE}, null, null, Groups._ID, "1");
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** The id of the raw contact's photo data row, or 0 when it has none. */
    protected long getPhotoIdByRawContactId(long rawContactId) {
        Cursor c = mDbHelper.getReadableDatabase().query(Tables.DATA,
                new String[] {Data._ID}, "raw_contact_id=? AND mimetype_id=?",
                new String[] {String.valueOf(rawContactId),
                        String.valueOf(mDbHelper.getMimeTypeId(Photo.CONTENT_ITEM_TYPE))},
                null, null, Data._ID, "1");
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Makes the name findable: name lookups for the whole name and, unless it is written in a CJK
     * style, for each of its words.
     */
    protected void insertNameLookupForStructuredName(long rawContactId, long dataId, String name,
            int fullNameStyle) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        Set<String> keys = new HashSet<String>();
        keys.add(NameNormalizer.normalize(name));
        if (fullNameStyle != FullNameStyle.CJK && fullNameStyle != FullNameStyle.CHINESE
                && fullNameStyle != FullNameStyle.JAPANESE
                && fullNameStyle != FullNameStyle.KOREAN) {
            for (String word : name.split("\\s+")) {
                keys.add(NameNormalizer.normalize(word));
            }
        }
        for (String key : keys) {
            insertNameLookup(rawContactId, dataId, key, NAME_LOOKUP_TYPE_NAME);
        }
    }

    /** Makes the contact findable by the part of the address before the '@'. */
    protected void insertNameLookupForEmail(long rawContactId, long dataId, String email) {
        if (TextUtils.isEmpty(email)) {
            return;
        }
        int at = email.indexOf('@');
        insertNameLookup(rawContactId, dataId,
                NameNormalizer.normalize(at < 0 ? email : email.substring(0, at)),
                NAME_LOOKUP_TYPE_EMAIL);
    }

    private void insertNameLookup(long rawContactId, long dataId, String normalizedName,
            int nameType) {
        if (normalizedName.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawContactId);
        values.put("data_id", dataId);
        values.put("normalized_name", normalizedName);
        values.put("name_type", nameType);
        mDbHelper.getWritableDatabase().insert(Tables.NAME_LOOKUP, null, values);
    }

    // Contact ringtones (RingtoneContract), kept by RingtoneManager in the ringtones table.
    private static final int RINGTONES = 16000;
    static {
        sUriMatcher.addURI(ContactsContract.AUTHORITY, RingtoneContract.CONTENT_DIRECTORY,
                RINGTONES);
    }

    // The user's profile: content://com.android.contacts/profile (its contact) and
    // profile/raw_contacts are served by a ProfileProvider over profile.db, whose ids start at
    // Profile.MIN_ID; contacts/lookup/<key>/<id> goes there when the id is such a profile id.
    private static final int PROFILE = 19000;
    private static final int PROFILE_RAW_CONTACTS = 19005;
    private static final int CONTACTS_LOOKUP_ID = 1004;
    static {
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "profile", PROFILE);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "profile/raw_contacts", PROFILE_RAW_CONTACTS);
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
    }

    /**
     * A raw contact with its account, over raw_contacts joined with accounts (as
     * CheckSyncFieldHelper reads it): 0 deleted, 1 the account's id, 2 its type, 3 its name.
     */
    public interface RawContactsQuery {
        String[] COLUMNS = {"raw_contacts.deleted", "raw_contacts.account_id",
                "accounts.account_type", "accounts.account_name"};
    }

    /** The database of this thread's transaction, as CheckSyncFieldHelper reads it. */
    private final ThreadLocal<SQLiteDatabase> mActiveDb = new ThreadLocal<SQLiteDatabase>();

    /** A sourceid from a caller outside the sync apps is checked first (CheckSyncFieldHelper). */
    private int updateRawContacts(ContentValues values, String selection, String[] selectionArgs,
            boolean callerIsSyncAdapter) {
        int count = 0;
        mActiveDb.set(mDb);
        for (long rawContactId : queryIds(Tables.RAW_CONTACTS, selection, selectionArgs)) {
            mValues.clear();
            mValues.putAll(values);
            CheckSyncFieldHelper.check(getContext(), mActiveDb, rawContactId, mValues);
            if (!callerIsSyncAdapter) {
                mValues.put(RawContacts.DIRTY, 1);
            }
            if (mValues.size() > 0) {
                count += mDb.update(Tables.RAW_CONTACTS, mValues, RawContacts._ID + "=?",
                        new String[] {String.valueOf(rawContactId)});
                mContactAggregator.aggregateRawContact(mDb, rawContactId);
            }
        }
        return count;
    }

    /**
     * Raw contacts of the SIM accounts inserted, updated (their data) and deleted in this thread's
     * transaction; at its end they go to their card, unless the request said *_local_only, comes
     * from the sync adapter (whose changes mirror the card) or is the recovery's put-back
     * (SkipWaitAccess) of rows the card still holds.
     */
    private final ThreadLocal<SIMTransactionContext> mSIMTransactionContext =
            new ThreadLocal<SIMTransactionContext>();
    private boolean mSIMLocalOnly;
    private SIMOperationHelper mSIMOperationHelper;

    /** Whether db is outside any transaction of this thread; then a SIM transaction begins. */
    private boolean beginSIMTransaction(SQLiteDatabase db) {
        if (db.inTransaction()) {
            return false;
        }
        mSIMTransactionContext.set(new SIMTransactionContext());
        return true;
    }

    private String getSourceId(long rawContactId) {
        return DatabaseUtils.stringForQuery(mDb, "SELECT sourceid FROM raw_contacts WHERE _id=?",
                new String[] {String.valueOf(rawContactId)});
    }

    /** A data change of a SIM raw contact already on its card; the card's values kept first. */
    private void recordSIMUpdate(long rawContactId) {
        SIMTransactionContext sim = mSIMTransactionContext.get();
        if (sim == null || mSIMLocalOnly || !sim.isNewInsertedSIMRawContact(rawContactId)
                || !ProviderSimUtils.isBelongToSIM(mDb, rawContactId)) {
            return;
        }
        if (SIMTransactionContext.isSupportSrceId()) {
            String sourceId = getSourceId(rawContactId);
            if (sourceId != null) {
                sim.rawSIMContactUpdated(rawContactId, sourceId);
            }
        } else if (sim.isNewUpdatedSIMRawContact2(rawContactId)) {
            sim.rawSIMContactUpdated2(rawContactId,
                    getSIMOperationHelper().getCurrentSimContact(rawContactId));
        }
    }

    /** A SIM raw contact deleted: one not yet on the card is only left out of the insert. */
    private void recordSIMDelete(long rawContactId) {
        SIMTransactionContext sim = mSIMTransactionContext.get();
        if (sim == null || sim.getInsertedSIMRawContactIds().remove(rawContactId) || mSIMLocalOnly
                || !ProviderSimUtils.isBelongToSIM(mDb, rawContactId)) {
            return;
        }
        if (SIMTransactionContext.isSupportSrceId()) {
            String sourceId = getSourceId(rawContactId);
            if (sourceId != null) {
                sim.getUpdatedSIMSrecid().remove(sourceId);
                sim.rawSIMContactDeleted(rawContactId, sourceId);
            }
        } else {
            SIMTransactionContext.SimContact onCard = sim.getUpdatedSIMContactByRawid(rawContactId);
            sim.getUpdatedSIMRawid().remove(rawContactId);
            sim.rawSIMContactDeleted2(rawContactId, onCard != null ? onCard
                    : getSIMOperationHelper().getCurrentSimContact(rawContactId));
        }
    }

    private SIMOperationHelper getSIMOperationHelper() {
        if (mSIMOperationHelper == null) {
            mSIMOperationHelper = new SIMOperationHelper(this, mDbHelper);
        }
        return mSIMOperationHelper;
    }

    /**
     * At the end of the outermost transaction its SIM changes go to the card; the first one the
     * card refuses is answered (and the transaction is not kept, so the records it put on the
     * card come off again), else null.
     */
    private ProviderSimUtils.OpSIMResult writeSIMTransaction(boolean outermost) {
        SIMTransactionContext sim = mSIMTransactionContext.get();
        if (!outermost || sim == null) {
            return null;
        }
        mSIMTransactionContext.remove();
        Map<String, Long> inserted = new HashMap<String, Long>();
        ProviderSimUtils.OpSIMResult refused = writeSIMChanges(sim, inserted);
        if (refused != null) {
            for (Map.Entry<String, Long> e : inserted.entrySet()) {
                getSIMOperationHelper().deleteSIMCard(e.getKey(), e.getValue());
            }
        }
        return refused;
    }

    /** Writes the transaction's SIM changes; inserted gets each new record's id. */
    private ProviderSimUtils.OpSIMResult writeSIMChanges(SIMTransactionContext sim,
            Map<String, Long> inserted) {
        ProviderSimUtils.OpSIMResult result;
        for (long rawContactId : sim.getInsertedSIMRawContactIds()) {
            result = getSIMOperationHelper().insertSIMCard(rawContactId);
            if (result.code != ProviderSimUtils.SIM_INSERT_SUCCESS) {
                return result;
            }
            if (!TextUtils.isEmpty(result.srecid)) {
                inserted.put(result.srecid, rawContactId);
            }
        }
        if (SIMTransactionContext.isSupportSrceId()) {
            for (Map.Entry<String, Long> e : sim.getUpdatedSIMRawContactIds().entrySet()) {
                result = getSIMOperationHelper().updateSIMCard(e.getKey(), e.getValue());
                if (result.code != ProviderSimUtils.SIM_UPDATE_SUCCESS) {
                    return result;
                }
            }
            for (Map.Entry<String, Long> e : sim.getDeletedSIMRawContactIds().entrySet()) {
                result = getSIMOperationHelper().deleteSIMCard(e.getKey(), e.getValue());
                if (result.code != ProviderSimUtils.SIM_DELETE_SUCCESS) {
                    return result;
                }
            }
            return null;
        }
        for (long rawContactId : sim.getUpdatedSIMRawid()) {
            result = getSIMOperationHelper().updateSIMCard2(rawContactId,
                    sim.getUpdatedSIMContactByRawid(rawContactId));
            if (result.code != ProviderSimUtils.SIM_UPDATE_SUCCESS) {
                return result;
            }
        }
        for (long rawContactId : sim.getDeletedSIMRawid()) {
            result = getSIMOperationHelper().deleteSIMCard2(rawContactId,
                    sim.getDeletedSIMContactByRawid(rawContactId));
            if (result.code != ProviderSimUtils.SIM_DELETE_SUCCESS) {
                return result;
            }
        }
        return null;
    }

    // The settings of each account (ContactsContract.Settings), read by SnsPhotoService.
    private static final int SETTINGS = 15000;
    static {
        sUriMatcher.addURI(ContactsContract.AUTHORITY, "settings", SETTINGS);
    }

    private ProfileProvider mProfileProvider;

    /** The provider of profile.db, made on the first profile request. */
    protected synchronized ProfileProvider getProfileProvider() {
        if (mProfileProvider == null) {
            ProfileProvider provider = new ProfileProvider();
            provider.attachInfo(getContext(), null);
            mProfileProvider = provider;
        }
        return mProfileProvider;
    }

    /** Whether the uri names the profile, which goes to the ProfileProvider. */
    protected boolean isProfileRequest(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case PROFILE:
            case PROFILE_RAW_CONTACTS:
                return true;
            case CONTACTS_LOOKUP_ID:
                return ContactsContract.isProfileId(ContentUris.parseId(uri));
            default:
                return false;
        }
    }

    /** The profile uri as the ProfileProvider serves it: profile/x becomes x, profile contacts. */
    private static Uri toProfileProviderUri(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case PROFILE:
                return uri.buildUpon().path("contacts").build();
            case PROFILE_RAW_CONTACTS:
                return uri.buildUpon().path("raw_contacts").build();
            default:
                return uri;
        }
    }

    /**
     * Deletes the raw contacts of the contact that contacts/lookup/<key>/<id> names: the contact
     * with that id when its lookup key is the given one, else the one with that lookup key.
     */
    private int deleteContactByLookup(Uri uri, boolean callerIsSyncAdapter) {
        String lookupKey = uri.getPathSegments().get(2);
        String contactId = uri.getLastPathSegment();
        ArrayList<Long> ids = queryIds(Tables.CONTACTS,
                Contacts._ID + "=? AND " + Contacts.LOOKUP_KEY + "=?",
                new String[] {contactId, lookupKey});
        if (ids.isEmpty()) {
            ids = queryIds(Tables.CONTACTS, Contacts.LOOKUP_KEY + "=?", new String[] {lookupKey});
        }
        if (ids.isEmpty()) {
            return 0;
        }
        deleteRawContacts(RawContacts.CONTACT_ID + "=?",
                new String[] {String.valueOf(ids.get(0))}, callerIsSyncAdapter);
        return 1;
    }

    /**
     * Writes a data row of one mimetype, with what goes with it; a change that needs it brings
     * the raw contact's contact up to date.
     */
    public abstract static class DataRowHandler {
        protected final ContactsDatabaseHelper mDbHelper;
        protected final ContactAggregator mContactAggregator;
        protected final String mMimetype;

        public DataRowHandler(Context context, ContactsDatabaseHelper dbHelper,
                ContactAggregator aggregator, String mimetype) {
            mDbHelper = dbHelper;
            mContactAggregator = aggregator;
            mMimetype = mimetype;
        }

        /** Whether a change of such a row bears on the contact (its name, flags, photo). */
        public boolean isAggregationRequired() {
            return true;
        }

        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values,
                boolean callerIsSyncAdapter) {
            return insert(db, new TransactionContext(), rawContactId, values);
        }

        /**
         * The raw contacts are aggregated as they are inserted (insertRawContact), so no raw
         * contact of the transaction waits for its end: txContext holds none.
         */
        public long insert(SQLiteDatabase db, TransactionContext txContext, long rawContactId,
                ContentValues values) {
            ContentValues rowValues = new ContentValues(values);
            rowValues.remove(Data.MIMETYPE);
            rowValues.put("mimetype_id", mDbHelper.getMimeTypeId(db, mMimetype));
            rowValues.put(Data.RAW_CONTACT_ID, rawContactId);
            long dataId = db.insertOrThrow(Tables.DATA, null, rowValues);
            if (isAggregationRequired()) {
                mContactAggregator.aggregateRawContact(db, rawContactId);
            }
            return dataId;
        }

        /** c holds the row: column 0 its id, column 1 its raw contact. */
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c,
                boolean callerIsSyncAdapter) {
            return update(db, new TransactionContext(), values, c, callerIsSyncAdapter);
        }

        public boolean update(SQLiteDatabase db, TransactionContext txContext,
                ContentValues values, Cursor c, boolean callerIsSyncAdapter) {
            if (values.size() > 0) {
                db.update(Tables.DATA, values, Data._ID + "=?",
                        new String[] {String.valueOf(c.getLong(0))});
            }
            if (isAggregationRequired()) {
                mContactAggregator.aggregateRawContact(db, c.getLong(1));
            }
            return true;
        }

        /** c holds the row as DataDeleteQuery.COLUMNS: 0 its id, 2 its raw contact. */
        public int delete(SQLiteDatabase db, Cursor c) {
            return delete(db, new TransactionContext(), c);
        }

        public int delete(SQLiteDatabase db, TransactionContext txContext, Cursor c) {
            String[] args = {String.valueOf(c.getLong(0))};
            db.delete(Tables.PHONE_LOOKUP, "data_id=?", args);
            db.delete(Tables.NAME_LOOKUP, "data_id=?", args);
            int count = db.delete(Tables.DATA, Data._ID + "=?", args);
            if (isAggregationRequired()) {
                mContactAggregator.aggregateRawContact(db, c.getLong(2));
            }
            return count;
        }
    }

    /** A mimetype with nothing beyond its data row. */
    public class CustomDataRowHandler extends DataRowHandler {
        public CustomDataRowHandler(String mimetype) {
            super(getContext(), getDatabaseHelper(), getContactAggregator(), mimetype);
        }
    }

    /** The contact shows the photo of its raw contact (see ContactAggregator). */
    public class PhotoDataRowHandler extends DataRowHandler {
        public PhotoDataRowHandler() {
            super(getContext(), getDatabaseHelper(), getContactAggregator(),
                    Photo.CONTENT_ITEM_TYPE);
        }
    }

    /** Keeps the number's phone_lookup row, by which PhoneLookup finds it. */
    public class PhoneDataRowHandler extends DataRowHandler {
        public PhoneDataRowHandler() {
            super(getContext(), getDatabaseHelper(), getContactAggregator(),
                    Phone.CONTENT_ITEM_TYPE);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values,
                boolean callerIsSyncAdapter) {
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            insertPhoneLookup(db, rawContactId, dataId, values.getAsString(Phone.NUMBER));
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c,
                boolean callerIsSyncAdapter) {
            boolean result = super.update(db, values, c, callerIsSyncAdapter);
            if (values.containsKey(Phone.NUMBER)) {
                db.delete(Tables.PHONE_LOOKUP, "data_id=?",
                        new String[] {String.valueOf(c.getLong(0))});
                insertPhoneLookup(db, c.getLong(1), c.getLong(0),
                        values.getAsString(Phone.NUMBER));
            }
            return result;
        }

        private void insertPhoneLookup(SQLiteDatabase db, long rawContactId, long dataId,
                String number) {
            String normalized = number == null ? null : PhoneNumberUtils.normalizeNumber(number);
            if (TextUtils.isEmpty(normalized)) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put("raw_contact_id", rawContactId);
            values.put("data_id", dataId);
            values.put("normalized_number", normalized);
            values.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(normalized));
            db.insert(Tables.PHONE_LOOKUP, null, values);
        }
    }

    /** Keeps the address's name lookup. */
    public class EmailDataRowHandler extends DataRowHandler {
        public EmailDataRowHandler() {
            super(getContext(), getDatabaseHelper(), getContactAggregator(),
                    Email.CONTENT_ITEM_TYPE);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values,
                boolean callerIsSyncAdapter) {
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            insertNameLookupForEmail(rawContactId, dataId, values.getAsString(Email.ADDRESS));
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c,
                boolean callerIsSyncAdapter) {
            boolean result = super.update(db, values, c, callerIsSyncAdapter);
            if (values.containsKey(Email.ADDRESS)) {
                db.delete(Tables.NAME_LOOKUP, "data_id=?",
                        new String[] {String.valueOf(c.getLong(0))});
                insertNameLookupForEmail(c.getLong(1), c.getLong(0),
                        values.getAsString(Email.ADDRESS));
            }
            return result;
        }
    }

    /**
     * Fills the display name (data1) from the name's parts when the caller gives parts alone, and
     * keeps the name's lookups.
     */
    private class StructuredNameDataRowHandler extends DataRowHandler {
        private final String[] mParts = {StructuredName.PREFIX, StructuredName.GIVEN_NAME,
                StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX};

        StructuredNameDataRowHandler() {
            super(getContext(), getDatabaseHelper(), getContactAggregator(),
                    StructuredName.CONTENT_ITEM_TYPE);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values,
                boolean callerIsSyncAdapter) {
            ContentValues nameValues = new ContentValues(values);
            if (TextUtils.isEmpty(nameValues.getAsString(StructuredName.DISPLAY_NAME))) {
                nameValues.put(StructuredName.DISPLAY_NAME, joinParts(nameValues));
            }
            long dataId = super.insert(db, rawContactId, nameValues, callerIsSyncAdapter);
            insertNameLookupForStructuredName(rawContactId, dataId,
                    nameValues.getAsString(StructuredName.DISPLAY_NAME),
                    fullNameStyle(nameValues));
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c,
                boolean callerIsSyncAdapter) {
            long dataId = c.getLong(0);
            if (!values.containsKey(StructuredName.DISPLAY_NAME) && hasParts(values)) {
                // The parts not changed come from the row.
                ContentValues parts = new ContentValues();
                Cursor row = db.query(Tables.DATA, mParts, Data._ID + "=?",
                        new String[] {String.valueOf(dataId)}, null, null, null);
                try {
                    if (row.moveToFirst()) {
                        for (int i = 0; i < mParts.length; i++) {
                            parts.put(mParts[i], row.getString(i));
                        }
                    }
                } finally {
                    row.close();
                }
                for (String part : mParts) {
                    ContactsDatabaseHelper.copyStringValue(parts, part, values, part);
                }
                values.put(StructuredName.DISPLAY_NAME, joinParts(parts));
            }
            boolean result = super.update(db, values, c, callerIsSyncAdapter);
            if (values.containsKey(StructuredName.DISPLAY_NAME)) {
                db.delete(Tables.NAME_LOOKUP, "data_id=?", new String[] {String.valueOf(dataId)});
                insertNameLookupForStructuredName(c.getLong(1), dataId,
                        values.getAsString(StructuredName.DISPLAY_NAME), fullNameStyle(values));
            }
            return result;
        }

        private boolean hasParts(ContentValues values) {
            for (String part : mParts) {
                if (values.containsKey(part)) {
                    return true;
                }
            }
            return false;
        }

        /** The non-empty parts in order, joined by spaces; null when there is none. */
        private String joinParts(ContentValues values) {
            StringBuilder sb = new StringBuilder();
            for (String part : mParts) {
                String value = values.getAsString(part);
                if (!TextUtils.isEmpty(value)) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(value);
                }
            }
            return sb.length() > 0 ? sb.toString() : null;
        }

        private int fullNameStyle(ContentValues values) {
            Integer style = values.getAsInteger(StructuredName.FULL_NAME_STYLE);
            return style == null ? FullNameStyle.UNDEFINED : style;
        }
    }

    /** The value of a uri's query parameter, or null when the uri has none. */
    public static String getQueryParameter(Uri uri, String parameter) {
        return uri.getQueryParameter(parameter);
    }
}
