/*
 * Base for Gson reply objects, carrying the JSON error field.
 */
package id.co.talrolor.net.parse.dto;

import com.google.gson.annotations.SerializedName;

public abstract class ApiResponse {

    /**
     * Stays 0 when the reply has no error key.
     */
    @SerializedName("error")
    private int error;

    public int getError() {
        return error;
    }
}
