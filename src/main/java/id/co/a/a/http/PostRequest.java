/*
 * Builds a POST request whose body is either raw bytes from the caller or a URL-encoded form made
 * from a map. getBody returns what HttpFetcher writes to the connection.
 */
package id.co.a.a.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import id.co.a.util.ByteArrays;

public class PostRequest extends Request2 {

    private byte[]                  body;
    private boolean                 isForm;
    private Map<String, String>     formFields;

    public PostRequest(final String url,
                       final byte[] body) {
        super("POST", url);
        this.isForm = false;

        // A null body leaves the field null, and the POST is then sent with no body.
        if(body != null) {
            this.body = new byte[body.length];
            ByteArrays.copy(this.body, body, body.length);
        }
    }

    public PostRequest(final String url,
                       final Map<String, String> params) {
        super("POST", url);
        this.isForm = true;

        // LinkedHashMap keeps the caller's iteration order, so the form fields appear in that
        // order.
        this.formFields = new LinkedHashMap<String, String>();
        this.formFields.putAll(params);
        encodeForm(formFields);
    }

    private void encodeForm(final Map<String, String> params) {
        if(params == null) return;

        String result = "";

        // Empty keys are skipped and a null value is sent as the text "null". Only values are
        // URL-encoded, so {a:"x y", "":"z", b:null} builds "a=x+y&b=null&".
        for(Map.Entry<String, String> entry : params.entrySet()) {
            try {
                String key = entry.getKey();
                if("".equals(key)) continue;

                String value = entry.getValue();
                if(value == null) value = "null";

                result += String.format("%s=%s&", key, URLEncoder.encode(value, "UTF-8"));

            } catch(UnsupportedEncodingException uee) {
                // no-op
            }
        }

        // Drops the trailing '&', giving "a=x+y&b=null". If every key was empty, result stays ""
        // and the body stays null.
        if(result.length() > 0) {
            this.body = new byte[result.length() - 1];
            try {
                ByteArrays.copy(this.body, result.getBytes("UTF-8"), result.length() - 1);
            } catch(UnsupportedEncodingException t) {
                body = null;
            }
        }
    }

    public byte[] getBody() {
        return body;
    }
}
