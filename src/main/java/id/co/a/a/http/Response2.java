/*
 * Holds the result of one exchange. The status is either an HTTP code or a ResultCode value, and
 * location is set only for 3xx answers.
 */
package id.co.a.a.http;

public class Response2 {

    private final int       statusCode;
    private final byte[]    body;
    private final String    contentType;

    private String          location;

    public Response2(final int statusCode, final byte[] body, final String contentType) {
        this.statusCode = statusCode;
        // The array is kept as given, and getBody returns that same array.
        this.body = body;
        this.contentType = contentType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
