/*
 * A read-only content provider that lets exactly one calling package query contacts phone lookups,
 * special contacts and call log tables, under two authorities. query first checks the caller, then
 * maps the matched URI code to the contacts or call log authority. queryInternal swaps that
 * authority into the URI string and runs the query directly on the real provider object, but only
 * when that provider is a local ContactsProvider2 or CallLogProvider. delete, insert, update and
 * getType do nothing and return 0 or null.
 */
package com.galdavik.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.CallLogProvider;
import com.android.providers.contacts.ContactsProvider2;

public class BlacklistContactsProvider extends ContentProvider {

    public static final String TAG = "BlacklistContactsProvider";
    private static final int CUSTOMIZE_CALLS = 4;
    private static final int CUSTOMIZE_DUAL_CALLS = 5;
    public static final String AUTHORITY = "com.oplus.contacts.blacklistcontactsprovider";
    public static final String OPPO_AUTHORITY = "com.oppo.contacts.blacklistcontactsprovider";
    public static final int PHONE_LOOKUP = 4000;
    public static final int PHONE_LOOKUP_CONTACT_ID = 4003;
    public static final int PHONE_LOOKUP_ENTERPRISE = 4001;
    private static final int SPECIALNUMBER = 17021;
    private static final int CALLS = 1;

    private static final UriMatcher sUriMatcher;

    static {
        // -1 is the code returned for unmatched URIs, and query turns that code into a null
        // result.
        sUriMatcher = new UriMatcher(-1);
        sUriMatcher.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        sUriMatcher.addURI(AUTHORITY, "phone_lookup_enterprise/*", PHONE_LOOKUP_ENTERPRISE);
        // "#" matches only a numeric segment, so phone_lookup/<number>/<id> gets the contact-id
        // code while phone_lookup/<number> falls to the "*" pattern.
        sUriMatcher.addURI(AUTHORITY, "phone_lookup/*/#", PHONE_LOOKUP_CONTACT_ID);
        sUriMatcher.addURI(AUTHORITY, "special_contacts", SPECIALNUMBER);
        sUriMatcher.addURI(AUTHORITY, "calls", CALLS);
        sUriMatcher.addURI(AUTHORITY, "customize_calls", CUSTOMIZE_CALLS);
        sUriMatcher.addURI(AUTHORITY, "customize_dual_calls", CUSTOMIZE_DUAL_CALLS);

        sUriMatcher.addURI(OPPO_AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        sUriMatcher.addURI(OPPO_AUTHORITY, "phone_lookup_enterprise/*", PHONE_LOOKUP_ENTERPRISE);
        sUriMatcher.addURI(OPPO_AUTHORITY, "phone_lookup/*/#", PHONE_LOOKUP_CONTACT_ID);
        sUriMatcher.addURI(OPPO_AUTHORITY, "special_contacts", SPECIALNUMBER);
        sUriMatcher.addURI(OPPO_AUTHORITY, "calls", CALLS);
        // the legacy authority keeps its older path names for the customized call tables
        sUriMatcher.addURI(OPPO_AUTHORITY, "oppo_calls", CUSTOMIZE_CALLS);
        sUriMatcher.addURI(OPPO_AUTHORITY, "color_calls", CUSTOMIZE_DUAL_CALLS);

    }

    /**
     * Writes are not supported through this provider: delete and update report 0 rows and insert
     * returns null.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Any other caller, including a null calling package, gets null before the URI is even
        // matched.
        if (!this.callingIsBlacklist(getCallingPackage())) {
            return null;
        }
        // CALLS, CUSTOMIZE_CALLS and CUSTOMIZE_DUAL_CALLS are sent to the call log authority.
        // PHONE_LOOKUP, PHONE_LOOKUP_ENTERPRISE, PHONE_LOOKUP_CONTACT_ID and SPECIALNUMBER go to
        // the contacts authority, and anything else returns null.
        int match = sUriMatcher.match(uri);
        if (match != CALLS) {
            if (match != PHONE_LOOKUP_CONTACT_ID && match != SPECIALNUMBER) {
                if (match != CUSTOMIZE_CALLS && match != CUSTOMIZE_DUAL_CALLS) {
                    if (match != PHONE_LOOKUP && match != PHONE_LOOKUP_ENTERPRISE) {
                        return null;
                    }
                    return queryInternal(uri, projection, selection, selectionArgs, sortOrder,
                            ContactsContract.AUTHORITY);
                }
                return queryInternal(uri, projection, selection, selectionArgs, sortOrder,
                        CallLog.AUTHORITY);
            }
            return queryInternal(uri, projection, selection, selectionArgs, sortOrder,
                    ContactsContract.AUTHORITY);
        }
        return this.queryInternal(uri, projection, selection, selectionArgs, sortOrder,
                CallLog.AUTHORITY);
    }

    private Cursor queryInternal(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, String authority) {
        // rewrite the request to the real provider's authority and forward it in-process
        String url = uri.toString();
        String packageName = uri.getAuthority();
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        String blacklist = url.replace(packageName, authority);
        Uri newUri = Uri.parse(blacklist);
        IContentProvider provider = null;
        try {
            // The acquired reference is released in the finally block on every path, including the
            // returns inside try.
            provider = this.getContext().getContentResolver().acquireProvider(authority);
            // A local instance is obtained only when the provider runs in this process; otherwise
            // the instanceof checks fail and the method falls through to null.
            ContentProvider contentProvider = ContentProvider
                    .coerceToLocalContentProvider(provider);
            if (contentProvider instanceof ContactsProvider2) {
                return contentProvider.query(newUri, projection, selection, selectionArgs,
                        sortOrder);
            }
            if (contentProvider instanceof CallLogProvider) {
                return contentProvider.query(newUri, projection, selection, selectionArgs,
                        sortOrder);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller sees the same null as for a
            // rejected request.
            Log.e("BlacklistContactsProvider", "e = " + e);
        } finally {
            if (provider != null) {
                this.getContext().getContentResolver().releaseProvider(provider);
            }
        }
        return null;
    }

    private boolean callingIsBlacklist(String callingPackage) {
        // An exact, case-sensitive match against one package name; a null argument yields false.
        return "com.oplus.blacklistapp".equals(callingPackage);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
