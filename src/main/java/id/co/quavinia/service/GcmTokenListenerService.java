package id.co.quavinia.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

import id.co.quavinia.util.AppLogger;

/**
 * Fires when the instance ID token changes and hands registration to GcmTokenRegisterService.
 */
public class GcmTokenListenerService extends InstanceIDListenerService {

    /**
     * Called when the instance ID token is refreshed.
     */
    @Override
    public void onTokenRefresh() {
        AppLogger.log("GcmTokenListenerService", "onTokenRefresh called");
        // Start gcm service for register token to server
        Intent intent = new Intent(this, GcmTokenRegisterService.class);
        startService(intent);
    }
}
