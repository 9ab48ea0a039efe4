/*
 * Stand-in for Google Analytics for Firebase (com.google.firebase.analytics.FirebaseAnalytics):
 * logEvent records the event in memory and uploads nothing. As the real client, it drops (with a
 * log line) events whose name is not 1 to 40 letters, digits and underscores starting with a
 * letter, or that start with a reserved prefix. The host side reads the recorded events with
 * getLoggedEvents().
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FirebaseAnalytics {

    private static final String TAG = "FA";
    private static final Pattern NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9_]{0,39}");
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};
    private static FirebaseAnalytics sInstance;

    private final List<Pair<String, Bundle>> mEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("null reference");
        }
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void logEvent(String name, Bundle params) {
        if (name == null || !NAME.matcher(name).matches()) {
            Log.e(TAG, "Invalid event name, the event is not logged: " + name);
            return;
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix)) {
                Log.e(TAG, "Event name uses a reserved prefix, the event is not logged: " + name);
                return;
            }
        }
        synchronized (this) {
            mEvents.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
        }
    }

    /** Host side: the events logged so far, oldest first. */
    public synchronized List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(mEvents);
    }
}
