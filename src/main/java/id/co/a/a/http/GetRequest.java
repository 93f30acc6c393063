/*
 * Represents a GET request whose URL can carry a query string after a question mark.
 */
package id.co.a.a.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class GetRequest extends Request2 {

    private String                  query;
    private Map<String, String>     params;

    public GetRequest(final String url) {
        super("GET", url);
        this.params = new LinkedHashMap<String, String>();
    }

    @Override
    public String getUrl() {
        // A null or empty query gives the plain URL. Otherwise the last character of query is
        // dropped, so "a=1&b=2&" gives url?a=1&b=2.
        if(query == null) return super.getUrl();
        if(query.length() == 0) return super.getUrl();

        return super.getUrl() + "?" + query.substring(0, query.length() - 1);
    }
}
