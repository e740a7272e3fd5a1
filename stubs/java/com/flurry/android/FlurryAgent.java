package com.flurry.android;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry's analytics SDK, which no registry serves: instead of sending an event to
 * Flurry it writes the event and its parameters to the log.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, eventId + " " + parameters);
    }
}
