package com.google.firebase.a;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.dx;

public final class a_2 {
    private final dx a;

    public static class c_2 {

    }

    public static class b_2 {

    }

    public static class a_3 {

    }

    public a_2(dx dxVar) {
        // The constructor rejects a missing dxVar here, so every later call can use the field
        // without a null check.
        com.google.android.gms.common.internal.c_2.a(dxVar);
        this.a = dxVar;
    }

    public static a_2 a(Context context) {
        return dx.a(context).n();
    }

    public void a(String str) {
        this.a.m().a(str);
    }

    /**
     * Logs an event with parameters; the bundle goes to the same target as the single-argument
     * call.
     */
    public void a(String str, Bundle bundle) {
        this.a.m().a(str, bundle);
    }
}
