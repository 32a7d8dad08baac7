/*
 * Hands out query objects for recovery; both methods ignore the database argument and return a new
 * instance on every call.
 */
package com.galdavik.recovery.query;

import android.database.sqlite.SQLiteDatabase;

import com.galdavik.recovery.IRawQuery;
import com.galdavik.recovery.RawQuery;

public class RawQueryFactory {
    public static RawQuery createRawQuery(SQLiteDatabase db) {
        return new RecoverRawQuery();
    }

    public static IRawQuery createAllAccoutsRawQuery(SQLiteDatabase db) {
        return new AllAccountsRawQuery();
    }
}
