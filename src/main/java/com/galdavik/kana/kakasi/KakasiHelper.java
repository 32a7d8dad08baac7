/*
 * Copies a dictionary asset into the app's data directory on a background task, and only when the
 * copy is missing or older than the asset. Both the asset and the copied file begin with a
 * four-byte big-endian version number. The routine reads both headers and also compares the asset
 * against the version saved in shared preferences after the last copy. copyDictFile resets
 * DICTIONARY_PATH before any check, so the other methods read and write the app-private location
 * only after it has run. Every method that touches the file holds the class lock.
 */
package com.galdavik.kana.kakasi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.galdavik.ext.ContactLogUtil;
import com.galdavik.providers.FeatureOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class KakasiHelper {

	public static String TAG = "Kana";
	public static String DICTIONARY_ACCESS = "kanwadict";
	
	/**
	 * Default location; copyDictFile replaces it with the parent of the files directory plus
	 * "/kanwadict".
	 */
	public static String DICTIONARY_PATH = "/data/data/com.android.providers.contacts/kanwadict";
    
    /**
     * Chunk size for the copy loop: 100*1024 = 102400 bytes per read.
     */
    public static int BUFFER_SIZE = 100*1024;
    /**
     * Length of the version header read from the asset.
     */
    public static int INT_SIZE = 4;

    public static String DICT_VERSION_PREFERENCES = "kanwadict_version";
	public static String KEY_NEW_VERSION_CODE = "key_new_version_code";
    
    public static boolean DEBUG = ContactLogUtil.DEBUG;

    /**
     * Runs copyDictFile off the calling thread and keeps the context until the task has run.
     */
    private static class DelayedInitializer extends AsyncTask<Void, Void, Void> {
        private Context mContext;

        public DelayedInitializer(Context context) {
            mContext = context;
        }
        
        @Override
        protected Void doInBackground(Void... voids) {
            KakasiHelper.copyDictFile(mContext);
            return null;
        }

        public void execute() {
            // SERIAL_EXECUTOR runs queued tasks one at a time in submission order, so repeated
            // initializations queue their copies instead of running them side by side.
            executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
        }
    }

    /**
     * Only schedules the copy and returns before it happens; an exception while creating or
     * scheduling the task is logged and dropped.
     */
    public static synchronized void initDictFile(Context context) {
        try {
            new DelayedInitializer(context).execute();
        } catch (Exception e) {
            Log.e(TAG, "e = " + e);
        }
    }
    
	public static synchronized void copyDictFile(Context context) {

        if (FeatureOption.VERSION_CN) {
            return;
        }
        boolean isCopySuccess;
        try {
        	// Reassigned on every call, so later reads and writes use the app's own data
        	// directory.
        	DICTIONARY_PATH = context.getFilesDir().getParent() + "/kanwadict";
            boolean isUpdate = isNeedUpate(context);

            Log.d(TAG, " isCopySuccess ");
            if (isUpdate) {
                // The opened asset stream is handed over to copyFileToData, which closes it.
                isCopySuccess = copyFileToData(context.getAssets().open(DICTIONARY_ACCESS), context);
                Log.d(TAG, " isCopySuccess "+isCopySuccess);
            } else {
                Log.d(TAG, "No need update dictionary");
            }
        } catch (Exception e) {
        	// A failure, such as a missing asset, is only logged; nothing retries the copy.
        	Log.e(TAG, "e = " + e);
        }
    }

	/**
	 * Copy file
	 */
	public static synchronized boolean copyFileToData(InputStream is, Context context) {
        // Truncates and overwrites the target, then closes both streams in finally, whether the
        // copy succeeds or fails.
        FileOutputStream os = null;
        try {
            File file = new File(DICTIONARY_PATH);

            os = new FileOutputStream(file);

            byte[] buffer = new byte[BUFFER_SIZE];
            int len = -1;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();

            SharedPreferences prefs = context.getSharedPreferences(DICT_VERSION_PREFERENCES,
                    Context.MODE_PRIVATE);
            // The version is read back from the written file rather than the asset. A file shorter
            // than four bytes gives -1, so nothing is stored and the saved version stays as it
            // was.
            int version = getDictVersion();
            if (version > 0) {
                prefs.edit().putInt(KEY_NEW_VERSION_CODE, version).apply();
                Log.i(TAG, "New version code " + version);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "e = " + e);
            // On failure the saved version in preferences is left untouched.
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "e1 = " + e);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(TAG, "e1 = " + e);
                }
            }
        }
        return true;
    }
	
    /**
     * Checks three cases in order: the file is missing, the asset header is newer than the file
     * header, or the asset header is newer than the saved version. Example: file 4, asset 4,
     * nothing saved yet (0) gives true; once a copy saves 4, it gives false. If the asset can't be
     * read, wanted is 0 and only a missing file triggers a copy.
     */
    private static synchronized boolean isNeedUpate(Context context) {
        File file = new File(DICTIONARY_PATH);
        if(!file.exists())
        	return true;
        int dictVersion = getDictVersion();
        int wanted = getDictAccessVersion(context);
        if (DEBUG) {
            Log.d(TAG, "dictVersion = " + dictVersion + " dictAccessVersion = " + wanted);
        }

        if (wanted > dictVersion) {
        	return true;
        }

        int savedDicrVerson = getSavedDictVersion(context);
        Log.d(TAG, "savedDicrVerson = " + savedDicrVerson);
        if (wanted > savedDicrVerson) {
            return true;
        }
        
        return false;
    }

    /**
     * Uses RandomAccessFile.readInt on the first four bytes. It returns -1 if the file is missing
     * or the read throws, which includes a file shorter than four bytes.
     */
    private static synchronized int getDictVersion() {
        File file = new File(DICTIONARY_PATH);
        if (!file.exists())
            return -1;
        
        int dictVersion = -1;
        RandomAccessFile filePointer = null;

        try {
            filePointer = new RandomAccessFile(file, "r");
            dictVersion = filePointer.readInt();
        } catch (Exception e) {
            Log.e(TAG, "e = " + e);
            dictVersion = -1;
        } 
        finally {
            try {
                filePointer.close();
            } catch (Exception e) {
                Log.e(TAG, "e = " + e);
            }
        }
        return dictVersion;
    }

    private static synchronized int getSavedDictVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DICT_VERSION_PREFERENCES,
                Context.MODE_PRIVATE);
        // Defaults to 0 when no copy has ever saved a version.
        return prefs.getInt(KEY_NEW_VERSION_CODE, 0);
    }
    
	/**
	 * Get target file version
	 */
	private static synchronized int getDictAccessVersion(Context context) {
		InputStream is = null;
        byte[] buffer = new byte[INT_SIZE];
        int dictAccessVersion = 0;
		try {
		    is = context.getAssets().open(DICTIONARY_ACCESS);
            if (is.read(buffer) == INT_SIZE) {
                dictAccessVersion = readInt(buffer);
            }
        } catch (Exception e) {
            Log.e(TAG, "e = " + e);
            dictAccessVersion = 0;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "e = " + e);
                }
            }
        }
		return dictAccessVersion;
	}

	/**
	 * Assembles a big-endian int in the same byte order as RandomAccessFile.readInt, so the asset
	 * and file versions compare directly. Masking with 0xff stops bytes of 0x80 and above from
	 * sign-extending. Example: 00 00 01 02 gives 258.
	 */
	private static int readInt(byte[] buffer) {
        return ((buffer[0] & 0xff) << 24) + ((buffer[1] & 0xff) << 16)
                + ((buffer[2] & 0xff) << 8) + ((buffer[3] & 0xff) << 0);
    }
}
