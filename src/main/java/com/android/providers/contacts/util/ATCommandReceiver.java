/*
 * Answers an incoming broadcast that carries an AT-style command string by broadcasting a reply
 * intent. onReceive stores the context, reads the "command" extra and, only for the size command,
 * calls sendResponse. sendResponse fills the "response" extra from getContactsDBSize and
 * broadcasts the intent. mContext must be set by onReceive before the other two methods run. The
 * reported size is the total length of the regular files in the directory holding contacts2.db, in
 * whole kilobytes.
 */
package com.android.providers.contacts.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.secutil.Log;

import java.io.File;

public class ATCommandReceiver extends BroadcastReceiver {

    private static final String TAG = "ATCommandReceiver";

    private static final String ACTION_BCS_RESPONSE = "com.samsung.intent.action.BCS_RESPONSE";

    private static final String PARAM_AT_COMMAND = "command";
    private static final String PARAM_AT_RESPONSE = "response";

    private static final String COMMAND_SIZE = "AT+CTACT=SZ";

    private static final int REQ_SIZE = 1;

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.secD(TAG, "Received BCS_REQUEST");
        // Saved for sendResponse and getContactsDBSize, which read this field instead of taking
        // the context as a parameter.
        mContext = context;

        Bundle extras = intent.getExtras();
        if (extras == null) {
            Log.secD(TAG, "There is no extras");
            return;
        }

        String request = extras.getString(PARAM_AT_COMMAND);
        Log.secD(TAG, "BCS_REQUEST : " + request);

        // Exact, case-sensitive match; a missing extra or any other command is only logged and
        // gets no reply at all.
        if (COMMAND_SIZE.equals(request)) {
            sendResponse(REQ_SIZE);
        } else {
            Log.secD(TAG, "Invaild Command & Param: " + request);
        }
    }

    /**
     * Broadcasts the response intent for the given request.
     * @param request
     *           REQ_SIZE : responds with the contacts database size in kilobytes
     */
    private void sendResponse(int request) {
        Log.secD(TAG, "sendResponse() request = " + request);
        Intent mResponseIntent = new Intent(ACTION_BCS_RESPONSE);

        // An unknown request code still broadcasts the intent, just without a response extra.
        switch (request) {
            case REQ_SIZE:
            {
                Log.secD(TAG, "sendResponse() - getContactsDBSize()");
                String retSize = getContactsDBSize();
                mResponseIntent.putExtra(PARAM_AT_RESPONSE,retSize);
                break;
            }
            default:
                break;
        }
        mContext.sendBroadcast(mResponseIntent);
    }

    private String getContactsDBSize() {
        File dir = null;
        File[] fileList = null;
        int fileCount = 0;
        long size = 0;

        // Measures every regular file in the directory that holds contacts2.db, not only that one
        // file.
        dir = mContext.getDatabasePath("contacts2.db").getParentFile();
        fileList = dir.listFiles();
        // listFiles returns null when the directory is missing or cannot be listed; that case
        // reports a size of 0.
        fileCount = (fileList == null) ? 0 : fileList.length;

        Log.secI(TAG, "getContactsDBSize() fileCount = " + fileCount);
        if (fileList != null) {
            for (int i = 0; i < fileCount; i++) {
                // Subdirectories are skipped, not recursed into.
                if (fileList[i].isFile()) {
                    Log.secI(TAG, "getContactsDBSize() DBFiles = " + fileList[i].getPath());
                    Log.secI(TAG, "getContactsDBSize() size = " + fileList[i].length());
                    size += fileList[i].length();
                }
            }
        }
        // Integer division truncates: 1536 bytes in total gives "1", and anything under 1024 bytes
        // gives "0".
        size /= 1024;
        Log.secD(TAG, "getContactsDBSize() size(TOTAL) = " + size);
        return String.valueOf(size);
    }
}
