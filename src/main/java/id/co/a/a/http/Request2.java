/*
 * Base request holding a method, a URL and a header map. The getters turn a null method or URL
 * into an empty string.
 */
package id.co.a.a.http;

import java.util.HashMap;
import java.util.Map;

public class Request2 {

    private final String                method;

    protected String                    url;
    private final Map<String, String>   headers;

    public Request2(final String method, final String url) {
        this.method = method;
        this.url = url;
        this.headers = new HashMap<String, String>();
    }

    public String getMethod() {
        return method == null ? "" : method;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    /**
     * Returns the map itself, so headers added to it before fetching are the ones HttpUtils
     * receives.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }
}
