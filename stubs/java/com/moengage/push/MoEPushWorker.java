// Stand-in for the MoEngage SDK's push registration service (com.moengage.push.MoEPushWorker).
package com.moengage.push;

import android.app.IntentService;
import android.content.Intent;

public class MoEPushWorker extends IntentService {

    public MoEPushWorker() {
        super("MoEPushWorker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("MOE_REG_REQ", false)) {
            PushManager.getInstance(getApplicationContext()).getTokenHandler().registerForPush(getApplicationContext());
        }
    }
}
