package com.android.providers.contacts.HtcUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import com.android.providers.contacts.R;

/**
 * The status-bar notification of contact events that are due and not yet read (event_instance
 * rows with is_read 0 whose day is today).
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "contact_events";
    private static Context sContext;
    private static Handler sHandler;

    private NotificationUtils() {
    }

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Posts (or, with no event due, cancels) the notification with the given id. It runs later on
     * the main thread, as the provider calls it from inside its own writes.
     */
    public static synchronized void updateNotification(final int id) {
        if (sContext == null) {
            return;
        }
        final Context context = sContext;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                show(context, id);
            }
        });
    }

    private static void show(Context context, int id) {
        int events = 0;
        // An event's instance is timed at the end of its day (UTC): today's are due.
        long now = System.currentTimeMillis();
        long endOfToday = (now / DateUtils.DAY_IN_MILLIS + 1) * DateUtils.DAY_IN_MILLIS - 1;
        Uri uri = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "event_instance/with_range")
                .buildUpon().appendQueryParameter("e_start", String.valueOf(now))
                .appendQueryParameter("e_end", String.valueOf(endOfToday)).build();
        try (Cursor c = context.getContentResolver().query(uri, new String[] {"_id"},
                "is_read=0", null, null)) {
            if (c != null) {
                events = c.getCount();
            }
        } catch (RuntimeException e) {
            return;
        }
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (events == 0) {
            manager.cancel(id);
            return;
        }
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.app_label), NotificationManager.IMPORTANCE_DEFAULT));
        String text = events == 1 ? context.getString(R.string.htc_notification_one_new_event)
                : context.getString(R.string.htc_notification_new_events, events);
        manager.notify(id, new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(context.getString(R.string.app_label))
                .setContentText(text)
                .build());
    }
}
