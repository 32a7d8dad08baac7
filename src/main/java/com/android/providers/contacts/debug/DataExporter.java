package com.android.providers.contacts.debug;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the app's databases (contacts2.db, profile.db and the rest of its databases folder) into
 * one zip file in the cache folder "exported", for ExportContactsDatabaseActivity to hand on.
 */
public class DataExporter {
    private static final String OUTPUT_DIRECTORY = "exported";

    /** Writes the zip file and returns its name; getOutputFile gives the file of the name. */
    public static String exportDataFilename(Context context) throws IOException {
        String fileName = "contacts-" + System.currentTimeMillis() + ".zip";
        File outFile = getOutputFile(context, fileName);
        outFile.getParentFile().mkdirs();
        File[] databases = context.getDatabasePath("contacts2.db").getParentFile().listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(outFile))) {
            byte[] buffer = new byte[32 * 1024];
            for (File database : databases == null ? new File[0] : databases) {
                if (!database.isFile()) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(database.getName()));
                try (InputStream in = new FileInputStream(database)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
        }
        return fileName;
    }

    public static File getOutputFile(Context context, String fileName) {
        return new File(new File(context.getCacheDir(), OUTPUT_DIRECTORY), fileName);
    }
}
