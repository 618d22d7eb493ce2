// Stand-in for the NearMe usage statistics SDK (com.oppo.statistics.NearMeStatistics), which reports
// user actions and page visits to the maker's server. Here each call is logged and kept in EVENTS, in
// the order made, for as long as the process runs.
package com.oppo.statistics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NearMeStatistics {
    private static final String TAG = "NearMeStatistics";

    // "event <id> <tag> <count> <duration>", "resume <class>" or "pause <class>".
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void onEvent(Context context, String eventId, String eventTag, int eventCount,
            long duration) {
        record("event " + eventId + " " + eventTag + " " + eventCount + " " + duration);
    }

    public static void onResume(Context context) {
        record("resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        record("pause " + context.getClass().getName());
    }

    private static void record(String event) {
        Log.d(TAG, event);
        EVENTS.add(event);
    }
}
