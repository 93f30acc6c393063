// Stand-in for the MoEngage SDK's advertising-id reader (com.moe.pushlibrary.internal.AdInfoReader): the AdInfo
// that DeviceUtils reads from Play services' AdvertisingIdClient.
package com.moe.pushlibrary.internal;

final class AdInfoReader {

    static final class AdInfo {
        private final String id;
        private final int limitAdTracking;

        AdInfo(String id, int limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        String getId() {
            return id;
        }

        int getLimitAdTracking() {
            return limitAdTracking;
        }
    }
}
