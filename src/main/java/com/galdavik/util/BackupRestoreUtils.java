/*
 * Deletes a file, or a directory tree depth first, and returns whether that succeeded; a path that
 * does not exist counts as success.
 */
package com.galdavik.util;

import android.util.Log;

import java.io.File;

public class BackupRestoreUtils {
    private static final String TAG = "BackupRestoreUtils";

    public static boolean deleteFileOrFolder(File file) {
        boolean result = false;
        if (file == null) {
            return false;
        }
        try {
            if (!file.exists()) {
                return true;
            }
            if (file.isFile()) {
                return file.delete();
            } else if (file.isDirectory()) {
                // A failed child does not stop the loop, so as much as possible is removed. The
                // directory's own delete then fails if anything is left, and either failure makes
                // the result false.
                boolean deletedAllOfSubFolder = true;
                File[] files = file.listFiles();
                if (files != null) {
                    for (File sonFile : files) {
                        if (!deleteFileOrFolder(sonFile)) {
                            deletedAllOfSubFolder = false;
                        }
                    }
                }
                if (file.delete()) {
                    return deletedAllOfSubFolder;
                } else {
                    return result;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "deleteFileOrFolder exception");
            return false;
        }
        return true;
    }
}
