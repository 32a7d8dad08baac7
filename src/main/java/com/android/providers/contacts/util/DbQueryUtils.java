package com.android.providers.contacts.util;

/**
 * Pieces of SQL where-clauses.
 */
public class DbQueryUtils {

    /** "(field != value)", the value being SQL as given. */
    public static String getInequalityClause(String field, String value) {
        return "(" + field + " != " + value + ")";
    }
}
