// Stand-in for GCM's InstanceID (play-services-gcm, not served): as on a device without Google Play
// services, getToken fails with an IOException, so no push token is ever registered.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {

    private static InstanceID instance;

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, android.os.Bundle extras) throws IOException {
        throw new IOException("MISSING_INSTANCEID_SERVICE");
    }
}
