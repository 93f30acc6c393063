// Stand-in for the MoEngage SDK's worker service (com.moe.pushlibrary.MoEWorker): the scheduled data sync.
package com.moe.pushlibrary;

import android.app.IntentService;
import android.content.Intent;

import com.moe.pushlibrary.internal.MoEController;

public class MoEWorker extends IntentService {

    public MoEWorker() {
        super("MoEWorker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("DEAL_WITH_SENDING_DATA", false)) {
            MoEController.sendInteractionData(getApplicationContext());
        }
    }
}
