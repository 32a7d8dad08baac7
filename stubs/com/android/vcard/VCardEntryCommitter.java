// Stands in for the vCard library's committer of parsed entries: the base of the project's BaseContactEntry, which commits its entries through its own resolver.
package com.android.vcard;

import android.content.ContentResolver;

public class VCardEntryCommitter {
    public VCardEntryCommitter(ContentResolver resolver) {
    }
}
