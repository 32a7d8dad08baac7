package com.android.providers.contacts.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Shares the provider's dump log (the files EventLogUtil writes under the app's dump folder) as
 * text through the share chooser, then closes.
 */
public class ContactsDumpActivity extends Activity {
    private static final String TAG = "ContactsDumpActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        File[] files = new File(getApplicationInfo().dataDir, "dump").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                try {
                    text.append("== ").append(file.getName()).append('\n')
                            .append(new String(Files.readAllBytes(file.toPath()),
                                    StandardCharsets.UTF_8)).append('\n');
                } catch (IOException e) {
                    Log.w(TAG, "Cannot read " + file, e);
                }
            }
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "Contacts provider dump log");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        startActivity(Intent.createChooser(send, null));
        finish();
    }
}
