package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.android.providers.contacts.debug.ExportContactsDatabaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The debug screen that exports the databases; its key check refuses. */
@RunWith(RobolectricTestRunner.class)
public class ExportContactsDatabaseActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void withoutTheRightKeyTheScreenRefusesAndExportsNothing() {
        for (Intent intent : new Intent[] {new Intent(),
                new Intent().putExtra("key", "00112233445566778899aabbccddeeff")}) {
            intent.setClass(mApp, ExportContactsDatabaseActivity.class);
            ExportContactsDatabaseActivity activity = Robolectric
                    .buildActivity(ExportContactsDatabaseActivity.class, intent).setup().get();

            View button = activity.findViewById(R.id.export_contactdb);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(mApp.getString(R.string.export_db_check_failed),
                    ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            assertFalse(new File(mApp.getCacheDir(), "exported").exists());
        }
    }
}
