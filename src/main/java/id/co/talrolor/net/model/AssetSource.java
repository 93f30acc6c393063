/*
 * Gson-mapped asset origin; resolveSource picks cdn when use_cdn is true and source otherwise,
 * turning null into "".
 */
package id.co.talrolor.net.model;

import com.google.gson.annotations.SerializedName;

public class AssetSource {

    @SerializedName("source")
    private String source;

    @SerializedName("cdn")
    private String cdn;

    @SerializedName("use_cdn")
    private boolean useCdn;

    public String resolveSource() {
        return useCdn ? cdn == null ? "" : cdn
                      : source == null ? "" : source;
    }
}
