/*
 * Reacts to the blacklist data change broadcast by reading three boolean flags from the intent and
 * passing them, with the intent's number list, to the call log provider running in this process.
 * The provider is reached through a client acquired for the call_log authority. Its update runs on
 * a new thread, so onReceive returns without waiting for it. The client is closed on every path
 * that acquired one.
 */
package com.android.providers.contacts.util;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.CallLogProvider;
import com.galdavik.util.IntentUtils;

public class BlacklistUpdateReceiver extends BroadcastReceiver {
    private static final String ACTION_BLACKLIST_DATA_CHANGE = "oplus.intent.action.BLACKLIST_DATA_CHANGE";
    private static final String TAG = "BlacklistUpdateReceiver";

    @Override
    public void onReceive(Context context, final Intent intent) {
        Log.i(TAG, "intent.getAction() = " + intent.getAction());
        // Any other action is only logged above and otherwise ignored.
        if (TextUtils.equals(intent.getAction(), ACTION_BLACKLIST_DATA_CHANGE)) {
            boolean insertBlacklist = false;
            boolean restoreInterceptRecord = false;
            boolean restoreNumberRecord = false;
            // If reading an extra throws, the flags read before it keep their values, the rest
            // stay false, and the failure is swallowed.
            try {
                insertBlacklist = IntentUtils.getBooleanExtra(intent, "is_insert_blacklist", false);
                restoreInterceptRecord = IntentUtils.getBooleanExtra(intent, "need_restore_intercept_record", false);
                restoreNumberRecord = IntentUtils.getBooleanExtra(intent, "restore_blacklist_number_record", false);
            } catch (Throwable ignored) {
            }
            // Final copies are needed because the anonymous thread below captures them.
            final boolean isInsertBlacklist = insertBlacklist;
            final boolean needRestoreInterceptRecord = restoreInterceptRecord;
            final boolean restoreBlacklistNumberRecord = restoreNumberRecord;
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                return;
            }
            ContentProviderClient contentProviderClient = null;
            try {
                // The client is null when no provider can be found for that authority, and then
                // nothing is updated.
                contentProviderClient = contentResolver.acquireContentProviderClient("call_log");
                if (contentProviderClient == null) {
                    return;
                }
                ContentProvider localContentProvider = contentProviderClient.getLocalContentProvider();
                // getLocalContentProvider returns null for a provider in another process, so the
                // update happens only when the call log provider runs in this one.
                if (localContentProvider instanceof CallLogProvider) {
                    final ContentProvider provider = localContentProvider;
                    // The number list is read from the intent only when the thread runs, not when
                    // onReceive does.
                    new Thread() {
                        @Override
                        public void run() {
                            ((CallLogProvider) provider).updateCallLogDB(isInsertBlacklist, needRestoreInterceptRecord,
                                    restoreBlacklistNumberRecord,
                                    IntentUtils.getStringArrayListExtra(intent, "number_list"));
                        }
                    }.start();
                }
                if (contentProviderClient != null) {
                    contentProviderClient.close();
                }
            } catch (Exception e) {
                // Exceptions from acquiring or using the client are logged, not rethrown.
                Log.e(TAG, "e = " + e);
                if (contentProviderClient != null) {
                    contentProviderClient.close();
                }
            } catch (Throwable t) {
                if (contentProviderClient != null) {
                    contentProviderClient.close();
                }
                throw t;
            }
        }
    }
}
