// Stand-in for the Play services precondition helper (checkNotNull) that
// com.google.firebase.a.a_2 calls; not in the served play-services jars.
package com.google.android.gms.common.internal;

public final class c_2 {

    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
