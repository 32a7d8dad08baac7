/*
 * Minimal data row contract: an insert operation plus its raw and data ids.
 */
package com.galdavik.recovery;

import android.content.ContentProviderOperation;

public interface IDataItem {
    ContentProviderOperation buildInsertOperation(boolean byBackRef, long id);

    long getRawId();

    long getDataId();
}
