package com.galdavik.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog.Calls;

import com.android.providers.contacts.CallLogDatabaseHelper;
import com.galdavik.providers.FeatureOption;
import com.oplus.statistics.OplusTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** Job 101: the day's calls are counted and reported, and the job comes again. */
@RunWith(RobolectricTestRunner.class)
public class UploadStatisticsJobServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** A call as the call log keeps it, in the calls table the job reads. */
    private void logCall(SQLiteDatabase db, String number, long date) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, Calls.INCOMING_TYPE);
        values.put(Calls.DATE, date);
        values.put(Calls.DURATION, 30);
        assertTrue(db.insert("calls", null, values) > 0);
    }

    /** The values of the last call-count event (200031208) reported, or null. */
    private static Map<String, String> lastCallCountEvent() {
        List<OplusTrack.Event> events = OplusTrack.getEvents();
        for (int i = events.size() - 1; i >= 0; i--) {
            if ("200031208".equals(events.get(i).eventId)) {
                return events.get(i).values;
            }
        }
        return null;
    }

    @Test
    public void jobCountsTheLastDaysCallsReportsThemAndSchedulesItselfAgain() throws Exception {
        // The call log of the app's shared database, emptied of other tests' calls.
        SQLiteDatabase db = CallLogDatabaseHelper.getInstance(mApp).getWritableDatabase();
        db.delete("calls", null, null);
        long now = System.currentTimeMillis();
        logCall(db, "650-555-0101", now - 3 * 86400000L);
        logCall(db, "650-555-0102", now - 3600000L);
        logCall(db, "650-555-0103", now - 60000L);
        boolean domestic = FeatureOption.VERSION_CN;
        // Statistics are uploaded by the domestic build only.
        FeatureOption.VERSION_CN = true;
        try {
            UploadStatisticsJobService job =
                    Robolectric.buildService(UploadStatisticsJobService.class).create().get();
            assertTrue(job.onStartJob(new JobParameters(null, null, 101, null, null, null, 0,
                    false, false, false, null, null, null)));
            JobScheduler scheduler = mApp.getSystemService(JobScheduler.class);
            for (int i = 0; i < 100 && scheduler.getPendingJob(101) == null; i++) {
                Thread.sleep(50);
            }

            Map<String, String> counts = lastCallCountEvent();
            assertEquals("3", counts.get("count"));
            assertEquals("2", counts.get("new_count"));
            JobInfo next = scheduler.getPendingJob(101);
            assertEquals(UploadStatisticsJobService.class.getName(),
                    next.getService().getClassName());
            assertTrue(next.isRequireDeviceIdle());
        } finally {
            FeatureOption.VERSION_CN = domestic;
        }
    }
}
