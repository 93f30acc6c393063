// Stand-in for the MoEngage SDK's push actions (com.moengage.ActionManager): "m_nav" opens the payload's "uri",
// "m_share" shares its "content".
package com.moengage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

public class ActionManager {
    private static final ActionManager instance = new ActionManager();

    public static ActionManager getInstance() {
        return instance;
    }

    public void performAction(Activity activity, String tag, JSONObject payload, Bundle extras, Uri uri) {
        if ("m_nav".equals(tag) && payload.has("uri")) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payload.optString("uri"))));
        } else if ("m_share".equals(tag)) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, payload.optString("content"));
            activity.startActivity(Intent.createChooser(share, null));
        }
    }
}
