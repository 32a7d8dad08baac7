package com.android.providers.contacts.demo;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * An AsyncTask for resetting the contents of the contacts database to the
 * state of the demo content
 * Must only be run in demo mode.
 */
public class DemoResetTask extends AsyncTask<Context, Void, Void> {

    private static final String TAG = DemoResetTask.class.getName();

    private static final String DEMO_FILE = "demo.xml";

    @Override
    /**
     * @param params the param array should contain a Context at index 0
     */
    public Void doInBackground(Context... params) {
        Context context = params[0];
        // Checked again here, so this task never clears contacts outside demo mode, whoever starts
        // it.
        if (DemoHelper.getDemoManager(context).isDemo()) {
            Log.d(TAG, "Removing existing contacts");
            ContentResolver resolver = context.getContentResolver();
            // Contacts are deleted before parsing, so a failed parse leaves none or only some of
            // the demo contacts.
            Contact.removeAll(resolver);
            Log.d(TAG, "Parsing Demo content");
            Parser parser = new Parser();
            parser.parse(context.getResources(), DEMO_FILE);
            Log.d(TAG, "Inserting Demo contacts");
            for (Contact c : parser.getContacts()) {
                c.store(context);
            }
        } else {
            Log.w(TAG, "Attempted to start DemoResetTask when not in Demo mode");
        }
        return null;
    }
}
