package com.android.providers.contacts;

import java.io.File;

/**
 * Photo files kept in one folder, each under its photo file id, as AvatarBuilder reads them.
 */
public class PhotoStore {
    private final File mStorePath;

    public PhotoStore(File storePath) {
        mStorePath = storePath;
    }

    /** The entry of the id; its path is null when the store has no such file. */
    public Entry get(long key) {
        File file = new File(mStorePath, String.valueOf(key));
        return new Entry(file.isFile() ? file.getAbsolutePath() : null);
    }

    public static class Entry {
        public final String path;

        public Entry(String path) {
            this.path = path;
        }
    }
}
