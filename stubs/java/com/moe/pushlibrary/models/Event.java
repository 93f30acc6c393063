// Stand-in for the MoEngage SDK's event model (com.moe.pushlibrary.models.Event): one stored data point.
package com.moe.pushlibrary.models;

import com.moe.pushlibrary.utils.HelperUtils;

import org.json.JSONObject;

public class Event {
    /** Row id in the data-point table; -1 until the event is read back from the store. */
    public long _id = -1;
    /** The event as JSON text, built by HelperUtils.buildEventJson. */
    public String details;

    public Event(String details) {
        this.details = details;
    }

    public Event(String eventName, JSONObject attributes) {
        this(HelperUtils.buildEventJson(eventName, attributes));
    }
}
