/*
 * Callback with the sender and the ResultCode that ended its send cycle.
 */
package id.co.a.a.logging;

import id.co.a.util.ResultCode;

public interface SendListener {
    void onSendComplete(JsonLogFileSender sender, ResultCode error);
}
