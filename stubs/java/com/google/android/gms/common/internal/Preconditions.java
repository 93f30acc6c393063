// Stand-in for the Play services precondition helper that
// com.google.firebase.analytics.FirebaseAnalytics calls; not in the served play-services jars.
package com.google.android.gms.common.internal;

public final class Preconditions {

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
