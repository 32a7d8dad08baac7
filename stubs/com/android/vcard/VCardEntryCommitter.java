// Stands in for the vCard library's committer of parsed entries; it keeps the resolver the entries go to.
package com.android.vcard;

import android.content.ContentResolver;

public class VCardEntryCommitter {
    private final ContentResolver mContentResolver;

    public VCardEntryCommitter(ContentResolver resolver) {
        mContentResolver = resolver;
    }
}
