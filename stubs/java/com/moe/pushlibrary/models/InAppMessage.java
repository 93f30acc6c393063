// Stand-in for the MoEngage SDK's in-app campaign model (com.moe.pushlibrary.models.InAppMessage).
package com.moe.pushlibrary.models;

import android.view.View;

public class InAppMessage {
    public enum TYPE {GENERAL, SELF_HANDLED, SMART}

    public static class Rules {
        public String campaignId;
        public TYPE type = TYPE.GENERAL;
    }

    public Rules rules = new Rules();
    /** The campaign's payload, as the server sent it. */
    public String content;
    public View theComposedView;
    String alignType;

    public InAppMessage(String campaignId, TYPE type, String alignType, String content) {
        rules.campaignId = campaignId;
        rules.type = type;
        this.alignType = alignType;
        this.content = content;
    }

    public String getAlignType() {
        return alignType == null ? "" : alignType;
    }
}
