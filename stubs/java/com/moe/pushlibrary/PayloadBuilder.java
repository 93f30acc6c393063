// Stand-in for the MoEngage SDK's PayloadBuilder: builds an event's attributes.
package com.moe.pushlibrary;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PayloadBuilder {
    private final JSONObject attributes = new JSONObject();

    private PayloadBuilder put(String key, Object value) {
        try {
            attributes.put(key, value);
        } catch (JSONException e) {
            Log.e(SdkConfig.LOG_TAG, "PayloadBuilder", e);
        }
        return this;
    }

    public PayloadBuilder putAttrInt(String key, int value) {
        return put(key, value);
    }

    public PayloadBuilder putAttrLong(String key, long value) {
        return put(key, value);
    }

    public PayloadBuilder putAttrString(String key, String value) {
        return put(key, value);
    }

    /** Dates go as milliseconds since the epoch. */
    public PayloadBuilder putAttrDate(String key, Date value) {
        return put(key, value.getTime());
    }

    public JSONObject build() {
        return attributes;
    }
}
