// Stand-in for Firebase Analytics, which no registry here serves; written for this project.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/** Sends nothing; keeps the last events so a test can see them arrive. */
public final class FirebaseAnalytics {

    /** Test hook: the last 100 events logged, oldest first (name, parameters). */
    public static final List<Pair<String, Bundle>> lastEvents = new ArrayList<>();

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (lastEvents) {
            if (lastEvents.size() == 100) lastEvents.remove(0);
            // Keeps any name, without the SDK's checks on name length and reserved prefixes.
            lastEvents.add(new Pair<>(name, params == null ? null : new Bundle(params)));
        }
    }
}
