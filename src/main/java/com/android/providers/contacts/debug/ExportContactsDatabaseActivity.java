/*
 * Lets a user copy an exported contacts data file into shared storage, but only if the launching
 * intent carries a key that passes secCheck. A button tap starts an AsyncTask that asks
 * DataExporter for the export file name, then asks MediaStore for a new entry under
 * Documents/conn_log, then copies the exported file into that entry through encryptFile. The
 * static sExporting flag rejects a second tap until the current task finishes. A non-cancelable
 * progress dialog covers the work. ExportContactsHandler sends the elapsed time of each phase back
 * to the UI thread as an alert.
 */
package com.android.providers.contacts.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.providers.contacts.R;
import com.galdavik.ext.ContactLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ExportContactsDatabaseActivity extends Activity {
    private static final String TAG = "ExportContactsDatabaseActivity";

    private Button mBtnExportDb;
    /**
     * Static, so it is shared by every instance of this activity; it is set on the UI thread when
     * a tap is accepted and cleared in onPostExecute.
     */
    private static boolean sExporting = false;
    private Toast mToast = null;

    /**
     * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    private static final int OPERATING_DIALOG = 0;

    /**
     * Value that the decrypted intent key must equal, after trimming, for the screen to stay open.
     */
    private static final String  RIGHT_KEY = "connLog";
    /**
     * MediaStore relative path, so the inserted entry is placed in that folder of shared storage.
     */
    private static final String EXPORT_FILE_PATH = "Documents/conn_log";
    /**
     * Path segment added to the external Files content URI when building the target name.
     */
    private static final String  sMyBackup = "conn_log";

    /**
     * Wildcard MIME type stored with the MediaStore entry.
     */
    private static final String CONTENT_LOG_TYPE = "*/*";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = null;
        // A failure while reading the extra leaves key null, which secCheck rejects.
        try {
            key = getIntent().getStringExtra("key");
        } catch (Exception e) {
            // do nothing
        }
        // A rejected key shows a toast and finishes the activity.
        if (!secCheck(key)) {
            Toast.makeText(this, R.string.export_db_check_failed, Toast.LENGTH_SHORT).show();
            finish();
        }
        setContentView(R.layout.contacts_exportdb);
        mBtnExportDb = (Button) findViewById(R.id.export_contactdb);

        // Created on the UI thread, so the timing messages sent from the background task are
        // handled on that thread.
        Handler handler = new ExportContactsHandler(this);

        mBtnExportDb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A second tap while a task is running only shows a toast, so only one export runs
                // per process.
                if (sExporting) {
                    showToast(ExportContactsDatabaseActivity.this, R.string.exporting_db);
                    return;
                } else {
                    sExporting = true;
                }
                showDialog(OPERATING_DIALOG);
                new AsyncTask<Void, Void, Boolean>() {
                    @Override protected Boolean doInBackground(Void... params) {
                        try {
                            long compressStartTime = System.currentTimeMillis();

                            // The returned name is passed to encryptFile, which resolves it with
                            // DataExporter.getOutputFile.
                            String outputStr = DataExporter.exportDataFilename(
                                    getApplicationContext());

                            long encryptStartTime = System.currentTimeMillis();
                            Message msg = handler.obtainMessage();
                            msg.obj = "Compression";
                            // Elapsed milliseconds are cast to int to fit arg1; the handler turns
                            // them into an alert on the UI thread.
                            msg.arg1 = (int)(encryptStartTime - compressStartTime);
                            handler.sendMessage(msg);

                            String dataFileName = getEncryptDataFileFullName();

                            File dataFile = new File(dataFileName);
                            if (!dataFile.exists()) {
                                dataFile.mkdir();
                            }
                            // Only the last path segment of this URI, "conn-<millis>.log", is
                            // used, as the title and display name of the MediaStore entry.
                            Uri dataUri = Uri.fromFile(dataFile);

                            // A null result from insertMediaDb makes encryptFile throw, so the
                            // task returns false.
                            dataUri = insertMediaDb(getApplicationContext(), dataUri);
                            encryptFile(getApplicationContext(), outputStr, dataUri);

                            long endEncryptTime = System.currentTimeMillis();
                            Message msg1 = handler.obtainMessage();
                            msg1.obj = "Encryption";
                            msg1.arg1 = (int)(endEncryptTime - encryptStartTime);
                            handler.sendMessage(msg1);
                            return true;
                        } catch (Exception e) {
                             Log.e(TAG, "Export db error " + e);
                             return false;
                         }
                    }
                    @Override protected void onPostExecute(Boolean success) {
                        // The flag is cleared before the toast, so a new tap is accepted as soon
                        // as the result is shown.
                        sExporting = false;
                        dismissDialog(OPERATING_DIALOG);
                        if (success != null && success) {
                            showToast(ExportContactsDatabaseActivity.this,
                                    R.string.btn_export_success);
                        } else {
                            showToast(ExportContactsDatabaseActivity.this,
                                    R.string.btn_export_failed);
                        }
                    }
                }.execute();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Non-cancelable, so the user cannot dismiss it while the task runs; onPostExecute
            // dismisses it.
            case OPERATING_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getText(R.string.exporting_db));
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Holds the activity weakly; if the activity has been collected, the message is dropped.
     */
    private static class ExportContactsHandler extends Handler {
        private final WeakReference<ExportContactsDatabaseActivity>
                mExportContactsDatabaseActivityWeakReference;

        public ExportContactsHandler(ExportContactsDatabaseActivity activity) {
            mExportContactsDatabaseActivityWeakReference =
                    new WeakReference<ExportContactsDatabaseActivity>(activity);
        }

        @Override public void handleMessage(Message msg) {
            ExportContactsDatabaseActivity activity =
                    mExportContactsDatabaseActivityWeakReference.get();
            if (activity == null) {
                return;
            }

            // msg.obj is the phase name and arg1 is its duration in ms, for example "Compression"
            // with 1200 becomes "Compression time-consuming = 1200".
            activity.showCostTime(activity, (String)msg.obj, msg.arg1);
        }
    }

    private void showCostTime(Context context, String text, long costTime) {
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context).setMessage(text + " time-consuming = " + costTime)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * One Toast is reused, so repeated calls replace the text shown instead of stacking toasts.
     */
    private void showToast(Context context, int msgNo) {
        if (mToast == null) {
            mToast = Toast.makeText(context, msgNo, Toast.LENGTH_SHORT);
        }
        mToast.setText(msgNo);
        mToast.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true only when the key is non-empty, decrypts without an exception to a non-empty
     * string, and that string trimmed equals RIGHT_KEY.
     */
    private boolean secCheck(String key) {
        if (TextUtils.isEmpty(key)) {
            if (ContactLogUtil.DEBUG) Log.d(TAG, "empty key, return false");
            return false;
        }
        String afterDecryptKey = null;
        String tmpKey = key;
        init(tmpKey);
        try {
            byte[] decryptKey = decrypt(key);
            if (decryptKey != null) {
                afterDecryptKey = new String(decryptKey);
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception " + e);
            return false;
        }
        if (TextUtils.isEmpty(afterDecryptKey)) {
            if (ContactLogUtil.DEBUG) Log.d(TAG, "after decrypt empty key, return false");
            return false;
        }
        return RIGHT_KEY.equals(afterDecryptKey.trim());
    }

    private void init(String tmpKey){}

    public byte[] decrypt(String cipherText) throws Exception {
        if (cipherText == null || cipherText.length() == 0) {
            Log.d(TAG, "Empty string");
            return null;
        }
        return null;
    }

    /**
     * Reads two hex digits per byte; for "0aff" it gives {0x0a, (byte)0xff}. An odd trailing digit
     * is ignored, inputs shorter than 2 give null, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        if (hexString.length() < 2){
            return null;
        }
        int dataLength = hexString.length() / 2;
        byte[] bytes = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            bytes[i] = (byte) Integer.parseInt(
                hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }


    /**
     * The value is used both as the count of leading bytes that encryptFile XORs and as the XOR
     * operand.
     */
    private int getNumOfEnc(){
        long date = System.currentTimeMillis();
        return 0;
    }

    /**
     * Copies the file named by inputStr into the content URI outUri. An empty name or a null URI
     * throws IllegalStateException, and other failures are rethrown as RuntimeException.
     */
    private void encryptFile(Context context, String inputStr, Uri outUri) {
        if (ContactLogUtil.DEBUG) Log.d(TAG, "EncryptFile start fileName : " + inputStr);
        if (TextUtils.isEmpty(inputStr) || outUri == null) {
            throw new IllegalStateException("No export source or destination");
        }
        File outFile = DataExporter.getOutputFile(context, inputStr);
        int numOfDec = getNumOfEnc();
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        ParcelFileDescriptor descriptor = null;
        try {
            // If the source file is missing, nothing is written and the method returns normally.
            if (outFile.exists()) {
                inputStream = new FileInputStream(outFile);
                descriptor = getContentResolver().openFileDescriptor(outUri, "w");
                // With no writable descriptor, the source is deleted and the method returns early;
                // the finally block still runs.
                if (descriptor == null) {
                    if (outFile.exists()) {
                        outFile.delete();
                    }
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                    try {
                        if (descriptor != null) {
                            descriptor.close();
                        }
                    } catch (Exception e) {
                        Log.d(TAG, e.toString());
                    }
                    if (ContactLogUtil.DEBUG) Log.d(TAG, "EncryptFile end");
                    return;
                }
                fileOutputStream = new FileOutputStream(descriptor.getFileDescriptor());
                // XOR the leading bytes with numOfDec, then copy the rest unchanged
                int num = 0;
                int r;
                // With numOfDec 3, the first three bytes are XORed with 3 and the loop breaks.
                // With 0, num never equals it, so every byte is XORed with 0 and copied unchanged
                // until r is -1.
                while ((r = inputStream.read()) > -1) {
                    fileOutputStream.write((r ^ numOfDec));
                    num ++;
                    if (numOfDec == num) {
                        break;
                    }
                }
                // The bulk copy runs only if the loop broke before end of file, that is, while r
                // still holds a byte.
                if (r > -1) {
                    byte[] buffer = new byte[1024 * 32];
                    while ((r = inputStream.read(buffer)) > -1) {
                        fileOutputStream.write(buffer, 0, r);
                    }
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                descriptor.close();
                inputStream.close();
            }
        } catch (Exception ex) {
            if (ContactLogUtil.DEBUG) Log.d(TAG, ex.toString());
            throw new RuntimeException(ex);
        } finally {
            // The intermediate export file is deleted on every path, whether the copy succeeded or
            // failed.
            if (outFile.exists()) {
                outFile.delete();
            }
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            try {
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
        if (ContactLogUtil.DEBUG) Log.d(TAG, "EncryptFile end");
    }

    /**
     * Inserts a new row into the external Files collection and returns its content URI, or null if
     * any step throws. DATE_TAKEN is in milliseconds, while DATE_ADDED and DATE_MODIFIED are in
     * seconds.
     */
    public static Uri insertMediaDb(Context context, Uri outputUri) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // The capacity matches the seven columns put below.
            ContentValues values = new ContentValues(7);

            long date = System.currentTimeMillis();
            values.put(MediaStore.MediaColumns.DATE_TAKEN, date);

            values.put(MediaStore.MediaColumns.TITLE, outputUri.getLastPathSegment());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                    outputUri.getLastPathSegment());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, EXPORT_FILE_PATH);
            values.put(MediaStore.MediaColumns.MIME_TYPE, CONTENT_LOG_TYPE);
            Long dateSeconds = System.currentTimeMillis() / 1000;
            values.put(MediaStore.MediaColumns.DATE_ADDED, dateSeconds);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, dateSeconds);
            Uri providerUri;
            providerUri = MediaStore.Files.getContentUri("external");
            Log.d(TAG, "insertMediaDb2 providerUri : ");

            Uri uri = resolver.insert(providerUri, values);
            Log.d(TAG, "insertMediaDb uri : ");
            return uri;
        } catch (Exception e) {
            Log.d(TAG, "insertMediaDb error : " + e);
            return null;
        }
    }

    /**
     * Builds "<external Files content URI>/conn_log/conn-<millis>.log". The empty appended segment
     * leaves a trailing separator, so the timestamped name becomes the last segment.
     */
    private String getEncryptDataFileFullName() {
        Uri dataFileUri =  MediaStore.Files.getContentUri("external")
                .buildUpon().appendPath(sMyBackup).appendPath("").build();

        String fileName = ("conn-" + System.currentTimeMillis()) + ".log";

        return dataFileUri.toString() + fileName;
    }
}
