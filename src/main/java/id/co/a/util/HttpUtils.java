package id.co.a.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Utilities that wrap {@link HttpURLConnection} getters.
 *
 * @exclude
 */
public final class HttpUtils {

    /**
     * Opens a new {@link URLConnection} for the supplied String representation of a URL.
     *
     * @param url
     *            URL as a String that we are interested in creating a connection to.
     * @return {@link URLConnection} that represents the connection to the supplied URL
     */
    public static URLConnection openConnection(String url){
        URL urlObject;
        try {
            urlObject = new URL(url);
        } catch (MalformedURLException e) {
            throw HttpUtils.<RuntimeException>sneakyThrow(e);
        }

        try {
            return urlObject.openConnection();
        } catch (IOException e) {
            throw HttpUtils.<RuntimeException>sneakyThrow(e);
        }
    }
 
    /**
     * Iterates through a {@link Map} of headers and applies them to supplied {@link URLConnection}. If the header {@link Map} is
     * <code>null</code>, no headers are applied.
     *
     * @return {@link URLConnection} that has had any supplied headers applied
     */
    public static URLConnection applyHeaders(URLConnection urlConnection, Map<String, String> aHeaders) {
        // A null map leaves the connection unchanged; setRequestProperty replaces any earlier
        // value for the same key.
        if (aHeaders != null) {
            Set<Map.Entry<String, String>> headerSet = aHeaders.entrySet();
            Iterator<Map.Entry<String, String>> headerIter = headerSet.iterator();
            while (headerIter.hasNext()) {
                Map.Entry<String, String> currentHeader = headerIter.next();
                // Must run before the connection connects, or setRequestProperty throws
                // IllegalStateException.
                urlConnection.setRequestProperty(currentHeader.getKey(), currentHeader.getValue());
            }
        }
        return urlConnection;
    }
    
    /**
     * Opens a GET connection as {@link #httpGet}, declaring the IOException it may throw.
     */
    public static HttpURLConnection openConnection(String aURLAsString, int aConnectTimeOut, int aReadTimeOut, Map<String, String> aHeaders) throws IOException {
        return httpGet(aURLAsString, aConnectTimeOut, aReadTimeOut, aHeaders);
    }

    /**
     * Opens a GET connection to the supplied URL with the given timeouts and headers.
     */
    public static HttpURLConnection httpGet(String aURLAsString, int aConnectTimeOut, int aReadTimeOut, Map<String, String> aHeaders) {
        Logger.log("NNetUtils", "opening connection");
        HttpURLConnection urlConn = null;
        // The cast fails with ClassCastException for non-HTTP schemes such as file: URLs.
        urlConn = (HttpURLConnection) HttpUtils.openConnection(aURLAsString);

        // Timeouts are in milliseconds; zero means wait without limit.
        urlConn.setConnectTimeout(aConnectTimeOut);
        urlConn.setReadTimeout(aReadTimeOut);

        // Do Not Use Cached Data
        urlConn.setDefaultUseCaches(false);

        try {
            urlConn.setRequestMethod("GET");
        } catch (ProtocolException e) {
            throw HttpUtils.<RuntimeException>sneakyThrow(e);
        }

        urlConn.setDoInput(true);
        // Output is off so the request is sent without a body, as GET requires.
        urlConn.setDoOutput(false);

        return (HttpURLConnection) HttpUtils.applyHeaders(urlConn, aHeaders);
    }

    /**
     * Opens a POST connection to the supplied URL with the given timeouts and headers.
     */
    public static HttpURLConnection httpPost(String aURLAsString, int aConnectTimeOut, int aReadTimeOut, Map<String, String> aHeaders) {
        HttpURLConnection urlConn = null;
        urlConn = (HttpURLConnection) HttpUtils.openConnection(aURLAsString);

        urlConn.setConnectTimeout(aConnectTimeOut);
        urlConn.setReadTimeout(aReadTimeOut);

        // Do Not Use Cached Data
        urlConn.setDefaultUseCaches(false);

        try {
            urlConn.setRequestMethod("POST");
        } catch (ProtocolException e) {
            throw HttpUtils.<RuntimeException>sneakyThrow(e);
        }

        urlConn.setDoInput(true);
        // Output must be on before the request body can be written.
        urlConn.setDoOutput(true);

        return (HttpURLConnection) HttpUtils.applyHeaders(urlConn, aHeaders);
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
