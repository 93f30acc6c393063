// Stand-in for the MoEngage SDK's in-app view builder (com.moengage.InAppViewManager): the message's content as a
// text banner; a tap counts as a click and closes it.
package com.moengage;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.InAppMessage;
import com.moengage.inapp.InAppManager;

public class InAppViewManager {
    private static InAppViewManager instance;

    public static synchronized InAppViewManager getInstance(Context context) {
        if (instance == null) {
            instance = new InAppViewManager();
        }
        return instance;
    }

    /** Null without an activity to show it on. Called off the main thread: the view is only created here. */
    public View buildView(final Activity activity, final InAppMessage message) {
        if (activity == null) {
            return null;
        }
        TextView view = new TextView(activity);
        view.setText(message.content);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoEHelper.getInstance(activity).inAppClicked(message);
                InAppManager.getInstance().dismiss(v, message);
            }
        });
        return view;
    }
}
