/*
 * Receives import progress and imported counts for display.
 */
package com.galdavik.importcontact;

public interface UpdateUiListener {
    /**
     * send the progress information
     */
    void onProgressMsg(String currentAccount, int importedCount);

    void onIncreaseImportedCountMsg(int importedCount);
}
