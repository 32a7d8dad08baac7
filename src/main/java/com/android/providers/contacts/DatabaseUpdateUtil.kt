/*
 * Extension helpers on SQLiteDatabase for schema upgrades; each one builds a single SQL statement
 * by string interpolation and runs it with execSQL. Failures are logged and swallowed, unless
 * needToThrowException is true, in which case the caught exception is rethrown.
 * copyTableToTempTable chains several of them and always lets failures propagate.
 */
package com.android.providers.contacts

import android.database.sqlite.SQLiteDatabase
import android.util.Log

private const val TAG = "DatabaseUpdateUtil"

/**
 * 对表修改名字
 */
fun SQLiteDatabase.renameTable(
    oldName: String, newName: String,
    needToThrowException: Boolean = false
) {
    try {
        // Table names are inserted unquoted, so they must be valid SQL identifiers.
        execSQL("ALTER TABLE $oldName RENAME TO $newName")
    } catch (e: Throwable) {
        Log.e(TAG, "$oldName renameTable  to $newName fail")
        if (needToThrowException) {
            throw e
        }
    }
}

/**
 * 对列名修改
 */
fun SQLiteDatabase.renameColumn(
    tableName: String, oldColumnName: String, newColumnName: String,
    needToThrowException: Boolean = false
) {
    try {
        execSQL("ALTER TABLE $tableName RENAME COLUMN $oldColumnName TO $newColumnName")
    } catch (e: Throwable) {
        Log.e(TAG, "$tableName renameColumn $oldColumnName to $newColumnName fail")
        if (needToThrowException) {
            throw e
        }
    }
}

/**
 * 删除view
 */
fun SQLiteDatabase.dropView(
    name: String,
    needToThrowException: Boolean = false
) {
    try {
        // IF EXISTS makes dropping a missing object a no-op, so only other errors reach the catch
        // block. The same holds for the table, index and trigger helpers below.
        execSQL("DROP VIEW IF EXISTS $name;")
    } catch (e: Throwable) {
        Log.e(TAG, "drop view $name fail")
        if (needToThrowException) {
            throw e
        }
    }
}

/**
 * 删除表
 */
fun SQLiteDatabase.dropTable(
    name: String,
    needToThrowException: Boolean = false
) {
    try {
        execSQL("DROP TABLE IF EXISTS $name;")
    } catch (e: Throwable) {
        Log.e(TAG, "drop table $name fail")
        if (needToThrowException) {
            throw e
        }
    }
}

/**
 * 删除索引
 */
fun SQLiteDatabase.dropIndex(
    name: String,
    needToThrowException: Boolean = false
) {
    try {
        execSQL("DROP INDEX IF EXISTS $name;")
    } catch (e: Throwable) {
        Log.e(TAG, "drop index $name fail")
        if (needToThrowException) {
            throw e
        }
    }
}

/**
 * 删除触发器
 */
fun SQLiteDatabase.dropTrigger(
    name: String,
    needToThrowException: Boolean = false
) {
    try {
        execSQL("DROP TRIGGER IF EXISTS $name")
    } catch (e: Throwable) {
        Log.e(TAG, "drop trigger $name fail")
        if (needToThrowException) {
            throw e
        }
    }
}

/**
 * 修改列的某个值
 */
fun SQLiteDatabase.changeColumnValue(
    tableName: String,
    columnName: String,
    oldValue: String,
    newValue: String,
    needToThrowException: Boolean = false
) {
    try {
        // Only rows whose column equals oldValue change. For example, oldValue 'a' and newValue
        // 'b' turn every 'a' into 'b'. No matching rows means nothing changes, and no error is
        // raised.
        execSQL("UPDATE $tableName SET $columnName = '$newValue' WHERE $columnName = '$oldValue'")
    } catch (e: Throwable) {
        Log.e(TAG, "change $tableName 's $columnName $oldValue to $newValue fail")
        if (needToThrowException) {
            throw e
        }
    }
}

/**
 * 修改两列的值
 */
fun SQLiteDatabase.changeTwoColumnValue(
    tableName: String,
    columnName1: String,
    oldValue1: String,
    newValue1: String,
    columnName2: String,
    oldValue2: String,
    newValue2: String,
    needToThrowException: Boolean = false
) {
    try {
        // A row changes only if both columns match their old values. Both columns are then set in
        // the same statement.
        execSQL("UPDATE $tableName SET $columnName1 = '$newValue1',  $columnName2 = '$newValue2'" +
                " WHERE $columnName1 = '$oldValue1' AND $columnName2 = '$oldValue2'")
    } catch (e: Throwable) {
        Log.e(TAG, "change $tableName 's $columnName1 $columnName2 fail")
        if (needToThrowException) {
            throw e
        }
    }
}


/**
 * 拷贝数据表
 */
fun SQLiteDatabase.copyTableToTempTable(
    targetTable: String,
    tempTableName: String,
    valueSection: String,
    selectedColumns: String
) {
    // The temp table always gets the calls schema from CallLogDatabaseHelper, whatever targetTable
    // is. The order of steps matters: copy first, then drop the target to free its name, then
    // rename the temp table into place.
    execSQL(CallLogDatabaseHelper.buildCallsTableBeforeVersion200(tempTableName))

    // valueSection lists the temp table's columns. selectedColumns must be a full SELECT whose
    // result columns line up with that list.
    execSQL(
        "INSERT INTO $tempTableName ($valueSection) $selectedColumns;"
    )

    dropTable(targetTable, true)
    renameTable(tempTableName, targetTable, true)
}

/**
 *
 * update xx
 * set xx = replace(xx,'old','new')
 */
fun SQLiteDatabase.changeColumnPartialValue(
    tableName: String,
    columnName: String,
    oldPartialValue: String,
    newPartialValue: String,
    needToThrowException: Boolean = false
) {
    try {
        // With no WHERE clause, every occurrence in every row is rewritten. For example, old 'x'
        // and new 'y' turn 'axbx' into 'ayby'.
        execSQL(
            "UPDATE $tableName SET $columnName = REPLACE (" +
                    "$columnName,'$oldPartialValue','$newPartialValue')"
        )
    } catch (e: Throwable) {
        Log.e(
            TAG,
            "change $tableName 's $columnName $oldPartialValue to $newPartialValue fail"
        )
        if (needToThrowException) {
            throw e
        }
    }
}

/**
 * 修改数据
 */
fun SQLiteDatabase.changePartialColumnValue(
    tableName: String,
    columnName: String,
    partialValue: String,
    needToThrowException: Boolean = false
) {
    try {
        // The trailing % matches any value that starts with partialValue. SQLite's LIKE ignores
        // ASCII case by default, so 'tmp' nulls both 'tmp1' and 'TMP2'.
        execSQL(
            "UPDATE $tableName SET $columnName = null WHERE " +
                    "$columnName LIKE '$partialValue%'"
        )
    } catch (e: Throwable) {
        Log.e(TAG, "change $tableName 's $columnName $partialValue to null fail")
        if (needToThrowException) {
            throw e
        }
    }
}
