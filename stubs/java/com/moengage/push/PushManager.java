// Stand-in for the MoEngage SDK's push manager (com.moengage.push.PushManager):
// keeps the app's PushMessageListener, the push handler and the token handler.
package com.moengage.push;

import android.content.Context;

import com.moe.pushlibrary.internal.MoEController;
import com.moengage.prefs.SdkPreferences;

public class PushManager {
    private static PushManager instance;

    public interface TokenHandler {
        void setPushToken(Context context, String token);

        void registerForPush(Context context);
    }

    private PushMessageListener messageListener;
    private final PushHandler pushHandler = new PushHandler();
    private final TokenHandler tokenHandler = new TokenHandler() {
        @Override
        public void setPushToken(Context context, String token) {
            SdkPreferences.getInstance().setPushToken(context, token == null ? "" : token);
        }

        /** The token comes from GCM, which this device lacks: the registration ends without one, to be asked again on a later start. */
        @Override
        public void registerForPush(Context context) {
            MoEController.resetRegistrationState(context);
        }
    };

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void setMessageListener(PushMessageListener listener) {
        messageListener = listener;
    }

    public PushMessageListener getMessageListener() {
        return messageListener;
    }

    public PushHandler getPushHandler() {
        return pushHandler;
    }

    public TokenHandler getTokenHandler() {
        return tokenHandler;
    }
}
