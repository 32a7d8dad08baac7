// Stands in for the vendor's statistics (usage event) uploader: it keeps the events it is given, in order.
package com.oplus.statistics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OplusTrack {

    /** One event as onCommon was given it. */
    public static final class Event {
        public final String logTag;
        public final String eventId;
        public final Map<String, String> values;

        Event(String logTag, String eventId, Map<String, String> values) {
            this.logTag = logTag;
            this.eventId = eventId;
            this.values = values == null ? null : new HashMap<>(values);
        }
    }

    private static final List<Event> sEvents = Collections.synchronizedList(new ArrayList<>());

    public static void init(Context context) {
    }

    public static boolean onCommon(Context context, String logTag, String eventId,
            Map<String, String> values) {
        sEvents.add(new Event(logTag, eventId, values));
        return true;
    }

    /** The events kept so far, oldest first. */
    public static List<Event> getEvents() {
        synchronized (sEvents) {
            return new ArrayList<>(sEvents);
        }
    }
}
