/*
 * Receives push broadcasts and hands each one to PushMessageHandler; when that reports a silent
 * push, the broadcast result code is set to RESULT_OK.
 */
package com.moe.pushlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

@Deprecated
public class PushGcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        boolean isSilent=PushMessageHandler.handlePush(context, intent);
        if (isSilent)
        {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
