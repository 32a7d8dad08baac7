/*
 * On any broadcast it receives, deletes the profile contact on a background AsyncTask. The task
 * reads the profile's id and lookup key and, if a row exists, deletes it through the lookup URI
 * built from them; with no row, nothing is deleted.
 */
package com.android.providers.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;

/**
 * Listen for user de-registration and delete the profile.
 */
public class UserDeregisteredReceiver extends BroadcastReceiver {
	
	public static final String TAG = "UserDeregisteredReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		DeleteProfileTask deleteTask = new DeleteProfileTask();
		// Must be set before execute, because doInBackground reads the context from this field.
		deleteTask.context = context;
		deleteTask.execute();
	}
	
	public static class DeleteProfileTask extends AsyncTask<Void, Void, Void> {
		public Context context;
		
		@Override
		protected Void doInBackground(Void... params) {
			long contactId = -1;
			String lookupKey = "";
			boolean deleteProfile = false;
			
			Cursor cursor = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
					new String[] {ContactsContract.Profile._ID, ContactsContract.Profile.LOOKUP_KEY}, null, null, null);
			
			try {
				if (cursor.moveToFirst()) {
					contactId = cursor.getLong(0);
					lookupKey = cursor.getString(1);
					deleteProfile = true;
				}
			} finally {
				// Closed in finally, before the delete, so the cursor is released even if reading
				// a column throws.
				cursor.close();
			}
			
			if (deleteProfile) {
				Uri lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
				context.getContentResolver().delete(lookupUri, null, null);
			}
			
			return null;
		}

	}

}
