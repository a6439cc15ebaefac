/*
 * Every method is static and only calls Log.i, so endEvent and dispatch send nothing and keep no
 * state.
 */
package com.mivorio.dev628627.app683908;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each event is written to the log.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void trackDiagnostic(String category, String action, String label) {
        Log.i(TAG, "diagnostic " + category + " / " + action + " / " + label);
    }

    public static void logEventUrl(String category, String url, String label) {
        Log.i(TAG, "url " + category + " / " + url + " / " + label);
    }

    public static void logEventProvider(String category, String provider, String label) {
        Log.i(TAG, "provider " + category + " / " + provider + " / " + label);
    }

    public static void endEvent() {
        Log.i(TAG, "end event");
    }

    public static void logScreen(String screen) {
        Log.i(TAG, "screen " + screen);
    }

    public static void dispatch() {
        Log.i(TAG, "dispatch");
    }
}
