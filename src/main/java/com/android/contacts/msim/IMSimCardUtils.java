/*
 * Declares accessors for a SIM slot key and the numeric slot identifiers.
 */
package com.android.contacts.msim;

public interface IMSimCardUtils {
    String getSimSlotKey();
    int getSimSlotIdNone();
    int getSimSlotId();
    int getSimSlotId1();
    int getSimSlotId2();
}
