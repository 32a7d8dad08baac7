package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Caller ID through the manifest's provider at com.asus.asuscallerid, over the caller-ID module
 * (stubs/com/cootek), and CallGuardActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AsusCallerIDProviderTest {
    private static final String BASE = "content://com.asus.asuscallerid/";
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mApp.getContentResolver();

    @Before
    @After
    public void noModule() {
        shadowOf(Looper.getMainLooper()).idle();
        OemModuleHolder.oemModule = null;
    }

    private void installModulePackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.cootek.smartdialer_oem_module";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    private SharedPreferences module() {
        return mApp.getSharedPreferences("cootek_smartdialer_oem_module", 0);
    }

    private Cursor callerId(String number) {
        Cursor c = mResolver.query(Uri.parse(BASE + "asuscallerid/" + number), null, null, null,
                "true");
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void numberIsMarkedReadBackOfflineAndUnmarked() {
        installModulePackage();
        ContentValues crank = new ContentValues();
        crank.put("caller_type", "crank");

        Uri marked = mResolver.insert(Uri.parse(BASE + "tag/0912345678"), crank);
        assertEquals("true", marked.getLastPathSegment());
        try (Cursor c = callerId("0912345678")) {
            assertEquals("0912345678", c.getString(c.getColumnIndexOrThrow("_number")));
            assertEquals("crank", c.getString(c.getColumnIndexOrThrow("tagType")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("tagTimes")));
        }

        assertEquals(1, mResolver.delete(Uri.parse(BASE + "tag/0912345678"), null, null));
        try (Cursor c = callerId("0912345678")) {
            assertNull(c.getString(c.getColumnIndexOrThrow("tagType")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("tagTimes")));
        }
        assertEquals(0, mResolver.delete(Uri.parse(BASE + "tag/0912345678"), null, null));
    }

    @Test
    public void userTagIsAddedAndReadByNumber() {
        installModulePackage();
        ContentValues tag = new ContentValues();
        tag.put("number", "0287654321");
        tag.put("tag", "Pizza place");

        Uri added = mResolver.insert(Uri.parse(BASE + "user_tag/0287654321"), tag);
        assertEquals("true", added.getLastPathSegment());
        try (Cursor c = mResolver.query(Uri.parse(BASE + "user_tag/0287654321"), null, null,
                null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Pizza place", c.getString(c.getColumnIndexOrThrow("tag")));
        }
        assertEquals(1, mResolver.delete(Uri.parse(BASE + "user_tag/0287654321"), null, null));
    }

    @Test
    public void messageIsSpamOnlyFromSenderWithSpamMark() {
        installModulePackage();
        ContentValues fraud = new ContentValues();
        fraud.put("caller_type", "fraud");
        ContentValues express = new ContentValues();
        express.put("caller_type", "express");
        mResolver.insert(Uri.parse(BASE + "tag/0911000111"), fraud);
        mResolver.insert(Uri.parse(BASE + "tag/0922000222"), express);

        assertEquals("1", isSpam("0911000111"));
        assertEquals("0", isSpam("0922000222"));
        assertEquals("0", isSpam("0933000333"));
    }

    private String isSpam(String sender) {
        try (Cursor c = mResolver.query(Uri.parse(BASE + "isspammessage/You won a prize"), null,
                sender, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(c.getColumnIndexOrThrow("isspam"));
        }
    }

    /** Once bound, the module gets the wifi-only options the settings default to. */
    @Test
    public void connectedModuleGetsTheConnectionTypeOptions() {
        installModulePackage();
        mResolver.query(Uri.parse(BASE + "init/"), null, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(OemModuleHolder.oemModule);
        assertEquals("0", module().getString("option:on_call_query_strategy", null));
        assertEquals("2", module().getString("option:on_call_mark_style", null));
        assertEquals("CN", module().getString("country_iso", null));
    }

    @Test
    public void withoutModulePackageTheProviderAnswersWithoutModule() {
        ContentValues tag = new ContentValues();
        tag.put("number", "0287650000");
        tag.put("tag", "Dentist");

        assertEquals("true", mResolver.insert(Uri.parse(BASE + "user_tag/0287650000"), tag)
                .getLastPathSegment());
        try (Cursor c = mResolver.query(Uri.parse(BASE + "user_tag/0287650000"), null, null,
                null, null)) {
            assertEquals(1, c.getCount());
        }
        assertNull(mResolver.query(Uri.parse(BASE + "onlinestratery/allNet"), null, null, null,
                null));
        try (Cursor c = mResolver.query(Uri.parse(BASE + "asuscallerid/0287650000"), null, null,
                null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("0287650000", c.getString(c.getColumnIndexOrThrow("_number")));
        }
        assertNull(OemModuleHolder.oemModule);
    }

    @Test
    public void callGuardActivitySetsTheTwoOptionsAndMovesToBack() {
        CallGuardActivity activity = Robolectric.buildActivity(CallGuardActivity.class).setup()
                .get();

        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals("1", module().getString("option:on_call_query_strategy", null));
        assertEquals("2", module().getString("option:on_call_mark_style", null));
    }
}
