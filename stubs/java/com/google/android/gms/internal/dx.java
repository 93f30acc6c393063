// Stand-in for the Google measurement service behind Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics),
// which no registry serves here: events and the user id are written to the Android log.
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class dx {

    private static dx instance;

    private final Measurement measurement = new Measurement();
    private FirebaseAnalytics analytics;

    public static synchronized dx a(Context context) {
        if (instance == null) {
            instance = new dx();
        }
        return instance;
    }

    public synchronized FirebaseAnalytics n() {
        if (analytics == null) {
            analytics = new FirebaseAnalytics(this);
        }
        return analytics;
    }

    public Measurement m() {
        return measurement;
    }

    /** The measurement sink: writes what it gets to the Android log. */
    public static class Measurement {
        public void a(String userId) {
            Log.i("FirebaseAnalytics", "user id: " + userId);
        }

        public void a(String name, Bundle params) {
            Log.i("FirebaseAnalytics", "event: " + name + " " + params);
        }
    }
}
