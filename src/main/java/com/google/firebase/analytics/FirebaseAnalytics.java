/*
 * Forwards analytics calls to the dx object it holds. User ids and events go to the object that dx
 * returns from m(). getInstance takes its instance from the dx obtained for the context and never
 * calls the constructor itself.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.dx;

public final class FirebaseAnalytics {
    /**
     * Set once in the constructor and used by every call.
     */
    private final dx a;

    public static class c_2 {

    }

    public static class b_2 {

    }

    public static class a_3 {

    }

    public FirebaseAnalytics(dx dxVar) {
        // The constructor rejects a missing dxVar here, so every later call can use the field
        // without a null check.
        com.google.android.gms.common.internal.Preconditions.checkNotNull(dxVar);
        this.a = dxVar;
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return dx.a(context).n();
    }

    public void setUserId(String str) {
        this.a.m().a(str);
    }

    /**
     * Logs an event with parameters; the bundle goes to the same target as the single-argument
     * call.
     */
    public void logEvent(String str, Bundle bundle) {
        this.a.m().a(str, bundle);
    }
}
