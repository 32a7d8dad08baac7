package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Special numbers from the quick-search zip, and visitor mode, as broadcasts reach them. */
@RunWith(RobolectricTestRunner.class)
public class SpecialNumbersTest {
    private static final Uri SPECIAL =
            Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "special_contacts");
    private static final String VERSION_KEY = "current_quick_search_number_version";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    /**
     * A device makes the contacts provider on the main thread at the process's start, before the
     * loader's thread writes to it: so does the test.
     */
    @Before
    public void contactsProviderIsUp() {
        mResolver.acquireContentProviderClient(ContactsContract.AUTHORITY).close();
    }

    private void broadcast(Intent intent) {
        mContext.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The loader works on its own thread: wait (up to 10 s) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** "name|number|pinyin|digitals" of each special number, by number. */
    private ArrayList<String> specialNumbers() {
        ArrayList<String> rows = new ArrayList<>();
        try (Cursor c = mResolver.query(SPECIAL,
                new String[] {"cn_name", "number", "pinyin", "digitals", "photo_data"},
                null, null, "number")) {
            while (c.moveToNext()) {
                assertTrue(c.getBlob(4).length > 0);
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|"
                        + c.getString(3));
            }
        }
        return rows;
    }

    private int storedVersion() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(VERSION_KEY, 0);
    }

    @Test
    public void regionChangeLoadsThatRegionsNumbersWithSearchKeysAndAnotherReplacesThem()
            throws Exception {
        SystemProperties.set("persist.sys.oplus.region", "CN");
        broadcast(new Intent("android.settings.OPLUS_REGION_CHANGED"));
        await(() -> specialNumbers().size() == 2);
        assertEquals("[报警电话|110|baojingdianhua |22654643426482 ,"
                + " 火警电话|119|huojingdianhua |48654643426482 ]", specialNumbers().toString());

        SystemProperties.set("persist.sys.oplus.region", "IN");
        broadcast(new Intent("android.settings.OPLUS_REGION_CHANGED"));
        await(() -> specialNumbers().size() == 1);
        assertEquals("[Emergency|112|emergency |363743629 ]", specialNumbers().toString());
    }

    private static void writeSauZip(int version) throws Exception {
        File zip = new File(Environment.getDataDirectory(), "oplus/common/sau_res/res/"
                + "com_android_contacts_provider_special_contacts_update/"
                + "comm_contactsprovider_romupdate_quick_search_value.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("quick_search_update.xml"));
            out.write(("<quick-search><now-version>" + version + "</now-version>"
                    + "<photo-density>xxhdpi</photo-density><photo-format>png</photo-format>"
                    + "<robolectric><CN><item><name>Ambulance</name><number>120</number>"
                    + "<searchable>1</searchable><photo-id>a</photo-id></item></CN>"
                    + "</robolectric></quick-search>").getBytes(StandardCharsets.UTF_8));
            ZipEntry photo = new ZipEntry("density_xxhdpi/a.png");
            byte[] data = {1, 2, 3};
            photo.setMethod(ZipEntry.STORED);
            photo.setSize(data.length);
            CRC32 crc = new CRC32();
            crc.update(data);
            photo.setCrc(crc.getValue());
            out.putNextEntry(photo);
            out.write(data);
        }
    }

    @Test
    public void sauUpdateWithANewerVersionReloadsFromTheUpdatedZipAndNoOtherDoes()
            throws Exception {
        SystemProperties.set("persist.sys.oplus.region", "CN");
        writeSauZip(5);
        Intent update = new Intent("com.oplusos.sau.DATARES_UPDATE")
                .putExtra("code", "com_android_contacts_provider_special_contacts_update")
                .putExtra("version", 5);
        broadcast(update);
        await(() -> specialNumbers().size() == 1);
        assertEquals("[Ambulance|120|ambulance |262852623 ]", specialNumbers().toString());
        await(() -> storedVersion() == 5);

        writeSauZip(6);
        broadcast(new Intent(update).putExtra("version", 5));
        broadcast(new Intent(update).putExtra("code", "another_update").putExtra("version", 6));
        assertEquals(5, storedVersion());
        assertEquals(1, specialNumbers().size());
    }

    @Test
    public void aNumberNotSearchableGetsNoSearchKeys() {
        ContentValues values = new ContentValues();
        values.put("number", "999");
        values.put("cn_name", "Rescue");
        values.put("searchable", "0");
        mResolver.insert(SPECIAL, values);
        values.put("number", "998");
        values.put("searchable", "1");
        mResolver.insert(SPECIAL, values);
        try (Cursor c = mResolver.query(SPECIAL, new String[] {"number", "pinyin"},
                "number IN (?, ?)", new String[] {"998", "999"}, "number")) {
            c.moveToFirst();
            assertEquals("rescue ", c.getString(1));
            c.moveToNext();
            assertEquals(null, c.getString(1));
        }
        assertEquals(2, mResolver.delete(SPECIAL, "number IN (?, ?)", new String[] {"998", "999"}));
    }

    @Test
    public void anInsertWithAnUnknownColumnFailsAndWritesNoSearchRows() {
        String counts = "SELECT (SELECT COUNT(*) FROM special_number_order_index) || '/' ||"
                + " (SELECT COUNT(*) FROM special_pinyin_search) || '/' ||"
                + " (SELECT COUNT(*) FROM customize_search)";
        SQLiteDatabase db = ContactsDatabaseHelper.getInstance(mContext).getReadableDatabase();
        String before = DatabaseUtils.stringForQuery(db, counts, null);
        ContentValues values = new ContentValues();
        values.put("number", "997");
        values.put("cn_name", "Harbour");
        values.put("searchable", "1");
        values.put("no_such_column", "x");
        assertThrows(SQLiteException.class, () -> mResolver.insert(SPECIAL, values));
        assertEquals(before, DatabaseUtils.stringForQuery(db, counts, null));
    }

    @Test
    public void visitorModeOnStoresItsStartTimeAndOffClearsIt() {
        broadcast(new Intent("com.oppo.ACTION_VISITOR_MODE_ON"));
        long start = mContext.getSharedPreferences("pref_visitor_mode_start_time", 0)
                .getLong("visitor_mode_start_time", 0);
        assertTrue(start > 0);
        assertEquals(start, OppoPrivateProviderSwitchReceiver.getVisitorModeStartTime());

        broadcast(new Intent("com.oppo.ACTION_VISITOR_MODE_OFF"));
        assertEquals(0, mContext.getSharedPreferences("pref_visitor_mode_start_time", 0)
                .getLong("visitor_mode_start_time", -1));
    }
}
