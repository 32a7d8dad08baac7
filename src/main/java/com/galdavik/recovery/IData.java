/*
 * Contract for one recoverable data row: rebuilt from a recovery cursor, it yields insert, update
 * or delete provider operations and reports its ids.
 */
package com.galdavik.recovery;

import android.content.ContentProviderOperation;
import android.database.Cursor;

public interface IData {

    ContentProviderOperation buildInsertOperation(boolean byBackRef, long id);

    IData buildFromCursor(Cursor cursor, RawQuery queryHelper);

    ContentProviderOperation buildUpdateOperation(long id);

    long getRawId();

    long getDataId();

    ContentProviderOperation buildDeleteOperation();
}
