/*
 * Backs up and restores the profile database file through a FileBackupHelper registered under one
 * key in onCreate. Backup and restore both hold ProfileProvider.PROFILE_LOCK while the helper
 * copies the file, so neither overlaps other code that synchronizes on that lock.
 */
package com.android.providers.contacts;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class ProfileBackupAgent extends BackupAgentHelper {

	private static final String TAG = ProfileBackupAgent.class.getName();

	private static final String LOCAL_PROFILE_BACKUP_KEY = "local_profile";

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate called");
		// FileBackupHelper paths are relative to the app's files directory, so this points at
		// profile.db in the sibling databases directory.
		FileBackupHelper helper = new FileBackupHelper(this, 
				"../databases/profile.db");
		addHelper(LOCAL_PROFILE_BACKUP_KEY, helper);
	}

	/**
	 * We need to protect this process of taking the database file from the creating
	 * the profile file during the backup process.
	 */
	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		Log.d(TAG, "onBackup called");
		synchronized (ProfileProvider.PROFILE_LOCK) {
		    super.onBackup(oldState, data, newState);
		}
	}

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
    		ParcelFileDescriptor newState) throws IOException {
	   Log.d(TAG, "onRestore called");
       synchronized (ProfileProvider.PROFILE_LOCK) {
           super.onRestore(data, appVersionCode, newState);
       }
    }

}
