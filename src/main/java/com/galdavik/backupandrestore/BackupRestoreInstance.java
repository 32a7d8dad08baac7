/*
 * Process-wide holder for one shared Message. The message lives in a static field, so every caller
 * sees the last value set. getInstance creates the single instance lazily.
 */
package com.galdavik.backupandrestore;

import android.os.Message;

public class BackupRestoreInstance {
    private static Message sMessage = null;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile BackupRestoreInstance sBackupRestoreInstance = null;

    public Message getBackupRestoreMsg() {
        return sMessage;
    }

    public void setBackupRestoreMsg(Message message) {
        sMessage = message;
    }

    public static BackupRestoreInstance getInstance() {
        if (sBackupRestoreInstance == null) {
            synchronized (BackupRestoreInstance.class) {
                if (sBackupRestoreInstance == null) {
                    sBackupRestoreInstance = new BackupRestoreInstance();
                }
            }
        }
        return sBackupRestoreInstance;
    }
}
