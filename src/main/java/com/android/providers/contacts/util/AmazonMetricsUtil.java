/*
 * Records counter and timer metrics through one static metrics factory shared by every caller.
 * init (or set) must run before any recording, because createMetric and record use the factory
 * directly. Each record call builds a new event, adds one counter or timer, and records it at
 * once. Timers take a System.nanoTime start and report elapsed whole milliseconds. On debuggable
 * builds a suffix is added to every metric name.
 */
package com.android.providers.contacts.util;

import android.content.Context;
import android.os.SystemProperties;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

public class AmazonMetricsUtil {
    private static MetricsFactory mMetricFactory;

    private static final long NANOS_PER_MILLI = 1000 * 1000;
    private static Context mContext;

    static final String program = "ContactsProvider";

    private static final String ADD_TO_CAROUSEL_PREFIX = "AddToCarousel_";

    // metric fields names
    public static final String METRIC_LARGE_PHOTO_SAVE_COUNT = "LargePhotoSaveCount";
    public static final String METRIC_LARGE_PHOTO_SAVE_TIME = "LargePhotoSaveTime";
    private static final String CONTACT_JOIN_COUNT = "ContactJoinCount";
    private static final String CONTACT_JOIN_TIME = "ContactJoinTime";
    private static final String CONTACT_SPLIT_COUNT = "ContactSplitCount";
    private static final String CONTACT_SPLIT_TIME = "ContactSplitTime";

    private static final String CONNECT_TO_CMS_TIMER = "ConnectToCMSTime";
    private static final String CONNECT_TO_CMS_FAILURE = "ConnectToCMSFailure";

    private static final String CMS_SYNC_CALLBACK = "CmsSyncCallback";
    private static final String CMS_OPEN_CALLBACK = "CmsOpenCallback";

    private static final String TEST_METRIC_NAME_TAG = "_test";
    /**
     * Read once when the class loads; true only when the property equals 1.
     */
    private static final boolean sUseTestMetrics = SystemProperties.getInt("ro.debuggable", 0) == 1;

    private static final String TAG = AmazonMetricsUtil.class.getSimpleName();

    public static void init(Context context) {
        mContext = context;
        // Only the first call creates the factory; later calls just replace the context, and a
        // factory installed through set is kept.
        if (mMetricFactory == null) {
            mMetricFactory = AndroidMetricsFactoryImpl.getInstance(context);
        }
    }

    /**
     * Replaces the metrics factory.
     */
    static void set(MetricsFactory metricsFactory) {
        mMetricFactory = metricsFactory;
    }

    public static MetricEvent createMetric(String programName) {
        // The event's first argument is always the fixed program constant; the caller's
        // programName goes in as the second argument.
        MetricEvent me = mMetricFactory.createMetricEvent(program, programName);
        return me;
    }

    public static void record(MetricEvent me) {
        mMetricFactory.record(me);
    }

    public static void recordDuration(String programName, String metric,
            long startTimeInNano) {
        // A negative start means there is no timer, so nothing is recorded.
        if (startTimeInNano < 0) {
            // invalid timer
            return;
        }
        long duration = getDurationGivenStart(startTimeInNano);
        MetricEvent me = createMetric(programName);
        me.addTimer(appendTestTag(metric), duration);
        record(me);
    }

    public static void recordCMSConnectionDuration(String programName,
            long startTimeInNano) {
        recordDuration(programName, CONNECT_TO_CMS_TIMER,
                startTimeInNano);
    }

    public static void recordCMSConnectionFailure(String programName) {
        recordCount(programName, CONNECT_TO_CMS_FAILURE, 1);
    }

    public static void recordAddToCarouselCount(String programName, String name,
                                                int addCount) {
        // The metric name is the prefix joined to name, so name "Foo" gives "AddToCarousel_Foo".
        recordCount(programName, ADD_TO_CAROUSEL_PREFIX + name, addCount);
    }

    private static long getDurationGivenStart(long startTimeInNano) {
        // Integer division truncates, so 5,000,000 ns elapsed gives 5 and 1,999,999 ns gives 1.
        return (System.nanoTime() - startTimeInNano) / NANOS_PER_MILLI;
    }

    public static void recordCMSSyncCallbackCount(String programName) {
        recordCount(programName, CMS_SYNC_CALLBACK, 1);
    }

    public static void recordCMSOpenCallbackCount(String programName) {
        recordCount(programName, CMS_OPEN_CALLBACK, 1);
    }

    public static void recordCount(String programName, String metria, int count) {
        MetricEvent me = createMetric(programName);
        me.incrementCounter(appendTestTag(metria), count);
        record(me);
    }

    /**
     * Types other than 1 or 2 record nothing. Each known type records a count of 1 and a duration,
     * as two separate events.
     */
    public static void recordAggregationMetrics(String program,
            int aggregationType, long startTimeNanos) {
        // Record metrics for aggregation type (1 = join, 2 = split)
        if (aggregationType == 1) {
            recordCount(program, CONTACT_JOIN_COUNT, 1);
            recordDuration(program, CONTACT_JOIN_TIME, startTimeNanos);
        } else if (aggregationType == 2) {
            recordCount(program, CONTACT_SPLIT_COUNT, 1);
            recordDuration(program, CONTACT_SPLIT_TIME, startTimeNanos);
        }
    }

    private static String appendTestTag(String metricString) {
        if (sUseTestMetrics) {
            // For example, "ContactJoinCount" is recorded as "ContactJoinCount_test" on a
            // debuggable build.
            metricString += TEST_METRIC_NAME_TAG;
        }
        return metricString;
    }
}
