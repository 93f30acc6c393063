// Stand-in for GCM's InstanceIDListenerService (play-services-gcm, not served): a plain service
// whose onTokenRefresh subclasses override; without Play services nothing ever calls it.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
