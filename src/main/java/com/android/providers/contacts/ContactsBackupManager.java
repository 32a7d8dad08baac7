/*
 * Restores and backs up the contacts database as whole-file copies kept in a "bcdb" folder under
 * the app's files directory. A broadcast whose data string is "restore:start" starts a worker
 * thread; it clears custom ringtones inside the backup copy, copies that copy over the live
 * database, and then broadcasts "restore:success". backupExcute copies the live database into the
 * folder, but only when the contact count has grown by at least ten since the count recorded in a
 * small info file. The static mBackupInProgress flag lets only one restore run at a time.
 */
package com.android.providers.contacts;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ContactsBackupManager extends BroadcastReceiver {
    /**
     * Set before the worker starts and cleared on every exit path of both onReceive and the
     * worker, so a second "restore:start" that arrives mid-restore is ignored.
     */
    static boolean mBackupInProgress = false;
    @Override
    public void onReceive(final Context mContext, Intent intent) {
        if(intent == null) return;
        if(intent.getDataString() == null) return;
        if(intent.getDataString().equals("restore:start")){
            Log.d("ContactsBackupManager", "[Contacts] "+intent.getDataString());
            // A restore is already running, so this request is dropped rather than queued.
            if(mBackupInProgress) return;
            mBackupInProgress = true;
            final String srcDir = mContext.getFilesDir().getPath()+"/bcdb";
            // No backup folder means nothing to restore; the flag must be reset here because the
            // worker that would normally clear it never starts.
            if(!new File(srcDir).exists()) {
                mBackupInProgress = false;
                return;
            }
            Thread t = new Thread("ContactDbRecover") {
                public void run() {
                    // Clear custom ringtones in the backup before restoring it
                    Log.d("ContactsBackupManager", "[Contacts] clear bell ("+srcDir+"/contacts2.db thread run)");
                    // Putting null makes both updates below set custom_ringtone to NULL in every
                    // row, since neither passes a where clause.
                    ContentValues cv = new ContentValues();
                    cv.put("custom_ringtone", (String) null);
                    SQLiteDatabase tmpDB = null;
                    try {
                        // A flags value of 0 is SQLiteDatabase.OPEN_READWRITE, which the updates
                        // need. The change is written into the backup file itself, so it persists
                        // for later restores too.
                        tmpDB = SQLiteDatabase.openDatabase(srcDir+"/contacts2.db", null, 0);
                        tmpDB.update("contacts", cv, null, null);
                        tmpDB.update("raw_contacts", cv, null, null);
                    } catch (Exception e) {
                        Log.d("ContactsBackupManager", "[Contacts] open backup exception : "+e.getMessage());
                        // If the backup cannot be opened or updated, the live database is left
                        // untouched.
                        mBackupInProgress = false;
                        return;
                    } finally {
                        if (tmpDB != null) tmpDB.close();
                    }
                    cv.clear();
                    // The destination is the folder holding the live contacts2.db, so the same
                    // file name overwrites it.
                    if(restoreExcute(srcDir, mContext.getDatabasePath("contacts2.db").getParent(), "contacts2.db")) {
                        Intent rIntent = new Intent("android.sky.intent.action.CONTACTS_BACKUP", Uri.parse("restore:success"));
                        mContext.sendBroadcast(rIntent);
                    }
                    mBackupInProgress = false;
                }
            };
            t.start();
        }
    }

    /**
     * Returns true only when a positive byte count is transferred and neither the -shm nor the
     * -wal file fails to delete. Open or copy errors are logged and give false.
     */
    private boolean restoreExcute(String srcDir, String destDir, String fName) {
        boolean result = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel srcChannel = null;
        FileChannel destChannel = null;

        try{
            fis = new FileInputStream(srcDir+"/"+fName);
            fos = new FileOutputStream(destDir+"/"+fName);
            srcChannel = fis.getChannel();
            destChannel = fos.getChannel();

            if(srcChannel.transferTo(0, srcChannel.size(), destChannel) > 0){
                // delete shm, wal
                File tmpF1 = new File(destDir+"/"+fName.substring(0,fName.lastIndexOf("db"))+"db-shm");
                File tmpF2 = new File(destDir+"/"+fName.substring(0,fName.lastIndexOf("db"))+"db-wal");
                // If the -shm file cannot be deleted, deleting the -wal file is not attempted and
                // the result stays false.
                if((tmpF1.exists() && !tmpF1.delete()) ) {
                    Log.d("ContactsBackupManager", "[Contacts] FAIL to delete shm");
                }else if((tmpF2.exists() && !tmpF2.delete())){
                    Log.d("ContactsBackupManager", "[Contacts] FAIL to delete wal");
                }else result = true;
            }
        }catch(Exception e){
            e.printStackTrace();
            Log.d("ContactsBackupManager", "[Contacts] exception : "+e.getMessage());
        }finally{
            if(destChannel!=null) try{ destChannel.close(); }catch(IOException e){}
            if(srcChannel!=null) try{ srcChannel.close(); }catch(IOException e){}
            if(fos!=null) try{ fos.close(); }catch(IOException e){}
            if(fis!=null) try{ fis.close(); }catch(IOException e){}
        }

        Log.d("ContactsBackupManager", "[Contacts] Restore "+(result?"SUCCESS":"FAIL"));

        return result;
    }

    /**
     * Decides through isBackupDBNeeded, which also creates the folder and records the new count
     * before any copying, so a copy that fails still advances the stored count.
     */
    public static void backupExcute(long dbContactsCount) {
        String srcF = ContactsProviderApp.getApplication().getDatabasePath("contacts2.db").getPath();
        String destD = ContactsProviderApp.getApplication().getFilesDir().getPath()+"/bcdb";
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel srcChannel = null;
        FileChannel destChannel = null;

        if(!isBackupDBNeeded(destD, dbContactsCount)) return;

        try{
            // Takes the text after the last "/", i.e. "contacts2.db", so the backup keeps the live
            // file's name.
            String fName = srcF.substring(srcF.lastIndexOf("/")+1);
            String destF = destD+"/"+fName;

            fis = new FileInputStream(srcF);
            fos = new FileOutputStream(destF);
            srcChannel = fis.getChannel();
            destChannel = fos.getChannel();

            if(srcChannel.transferTo(0, srcChannel.size(), destChannel) > 0)
                Log.d("ContactsBackupManager", "[Contacts] Backup SUCCESS");
            else
                Log.d("ContactsBackupManager", "[Contacts] Backup FAIL");            
        }catch(Exception e){
            e.printStackTrace();
            Log.d("ContactsBackupManager", "[Contacts] exception : "+e.getMessage());
        }finally{
            if(destChannel!=null) try{ destChannel.close(); }catch(IOException e){}
            if(srcChannel!=null) try{ srcChannel.close(); }catch(IOException e){}
            if(fos!=null) try{ fos.close(); }catch(IOException e){}
            if(fis!=null) try{ fis.close(); }catch(IOException e){}
        }

    }

    /**
     * The info file holds text such as "BCDBCNT:120/". It is rewritten with the current count only
     * when a backup is due.
     */
    private static boolean isBackupDBNeeded(String destD, long currCnt) {
        boolean result = false;
        File inf;
        FileOutputStream outs = null;
        FileInputStream ins = null;
        String cntStr = new String("BCDBCNT:");
        long lastCnt = 0;

        File destDir = new File(destD);
        if(!destDir.exists()) {destDir.mkdirs(); }
        // For ".../files/bcdb", the part from the last "/" is "/bcdb", giving
        // ".../files/bcdb/bcdb.info".
        inf = new File(destDir+destD.substring(destD.lastIndexOf("/"))+".info");

        try{
            if(inf.exists()){
                ins = new FileInputStream(inf);
                byte[] temp = new byte[ins.available()];
                ins.read(temp);
                String tmp2 = new String(temp);
                if(!TextUtils.isEmpty(tmp2) && tmp2.substring(0, cntStr.length()).equals(cntStr))
                    lastCnt = Long.parseLong(tmp2.substring(cntStr.length(), tmp2.indexOf("/")));
            }
            // With 120 recorded, a count of 125 gives 5 and no backup, while 130 gives 10 and a
            // backup. Without an info file, lastCnt is 0, so at least 10 contacts are needed. A
            // count that has dropped gives a negative difference and no backup.
            if(currCnt-lastCnt < 10) {
                return result;
            }

            String infoStr = cntStr+currCnt+"/";
            outs = new FileOutputStream(inf);
            outs.write(infoStr.getBytes());
            result = true;
            Log.d("ContactsBackupManager", "[Contacts] Backup (last : "+lastCnt+" / curr : "+currCnt+")");            
        }catch(Exception e){
            e.printStackTrace();
            Log.d("ContactsBackupManager", "[Contacts] info exception : "+e.getMessage());
        }finally{
            if(outs!=null) try{ outs.close(); }catch(IOException e){}
            if(ins!=null) try{ ins.close(); }catch(IOException e){}
        }
        return result;
    }
}
