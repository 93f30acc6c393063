/*
 * Runs one blocking HTTP exchange for a Request2 and turns every outcome into a Response2.
 * Failures, cancellation and unhandled statuses come back as responses whose status holds a
 * ResultCode value or the HTTP status, with a one-byte zero body and an empty content type.
 * execute opens the connection through HttpUtils with the timeouts and the request headers, and
 * writes the body for a PostRequest. It then reads the status and answers a 3xx with its Location.
 * For 2xx it streams the body into memory, gunzipping it when Content-Encoding is gzip. Set
 * connectTimeout and readTimeout before calling execute, as FetchTask does.
 */
package id.co.a.a.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.zip.GZIPInputStream;

import id.co.a.util.ByteArrays;
import id.co.a.util.HttpUtils;
import id.co.a.util.Logger;
import id.co.a.util.ResultCode;

public class HttpFetcher {

    /**
     * Supplies the URL and headers, and for a PostRequest also the method and body, all read once
     * when the connection is opened.
     */
    protected final Request2            request;
    protected HttpEventListener         callback;
    /**
     * Passed unchanged to HttpUtils.openConnection together with readTimeout.
     */
    protected int                       connectTimeout;
    protected int                       readTimeout;

    /**
     *
     * @param request
     *      instance of Request2
     * @param callback
     *      the listener of the request
     */
    public HttpFetcher(final Request2 request, final HttpEventListener callback) {
        this.request = request;
        this.callback = callback;
        this.connectTimeout = 0;
        this.readTimeout = 0;
    }

    /**
     * Executes the fetcher.
     *
     * @param isCancelled
     *      whether the request has been cancelled
     * @return
     *      the response, or a response carrying an error code
     */
    public Response2 execute(boolean isCancelled) {
        InputStream is = null;
        int statusCode = 0;

        ByteArrayOutputStream baos = null;
        // A fixed 256-byte buffer, reused for every read of the body.
        final byte[] data = new byte[256];
        // Assigned exactly once, from the Content-Encoding header, before the body is read.
        final boolean compressed;

        // isCancelled is a parameter and never changes inside this method. A cancel that comes
        // during the download interrupts the running thread, which the read loop checks.
        if(isCancelled) {
            Logger.log("JHttpResponseProducer", "is cancelled is true - cancelling");
            return cancelledResponse();
        }

        HttpURLConnection con = null;
        // MalformedURLException and ProtocolException both extend IOException, so their catch
        // blocks must stay above the IOException one. Each kind maps to its own code: KErrBadName,
        // KErrNotSupported, or KErrCouldNotConnect for any other I/O failure, including one while
        // writing the body.
        try {
            con = HttpUtils.openConnection(request.getUrl(),
                                           this.connectTimeout,
                                           this.readTimeout,
                                           request.getHeaders());
            // A POST goes out with its method and body.
            if(request instanceof PostRequest) {
                // setDoOutput(true) has to come before getOutputStream, and writing the body makes
                // the connection send the request.
                con.setRequestMethod(request.getMethod());
                con.setDoOutput(true);
                // With a null body the request still goes out as a POST, just without a body.
                if(((PostRequest) request).getBody() != null) {
                    con.getOutputStream().write(((PostRequest) request).getBody());
                }
            }
        } catch(MalformedURLException mue) {
            Logger.log("JHttpResponseProducer",
                    "MalformedURLException raised");
            return new Response2(ResultCode.KErrBadName.getValue(),
                                     new byte[] { 0 },
                                     "");
        } catch(ProtocolException pe) {
            Logger.log("JHttpResponseProducer",
                    "ProtocolException raised");
            return new Response2(ResultCode.KErrNotSupported.getValue(),
                                     new byte[] { 0 },
                                     "");
        } catch(IOException ioe) {
            Logger.log("JHttpResponseProducer",
                    "IOException raised");
            return new Response2(ResultCode.KErrCouldNotConnect.getValue(),
                                     new byte[] { 0 },
                                     "");
        }

        // Redirects the connection follows itself never reach the code below. A 3xx status appears
        // only when it did not follow one.
        con.setInstanceFollowRedirects(true);

        Logger.log("JHttpResponseProducer",
                "checking cancellation before determining the content type");

        if(isCancelled) {
            Logger.log("JHttpResponseProducer", "is cancelled is true - cancelling");
            return cancelledResponse();
        }

        // Reading a header makes the connection send the request if it has not already done so.
        // "gzip" in any letter case turns decompression on, and null or any other value means a
        // plain body.
        String contentEncoding = con.getContentEncoding();
        if(contentEncoding == null) {
            compressed = false;
        } else {
            compressed = contentEncoding.equalsIgnoreCase("gzip");
        }

        Logger.log("JHttpResponseProducer",
                "checking cancellation before getting the content");

        if(isCancelled) {
            Logger.log("JHttpResponseProducer", "is cancelled is true - cancelling");
            return cancelledResponse();
        }

        try {
            // Failing to get a status line is reported the same way as failing to connect.
            statusCode = con.getResponseCode();
        } catch (IOException e) {
            Logger.log("JHttpResponseProducer",
                    "exception occurs when obtaining response code: " + e.getMessage());
            return new Response2(ResultCode.KErrCouldNotConnect.getValue(),
                                     new byte[] { 0 },
                                     "");
        }

        // 200 to 299 reads the body, and 300 to 399 returns the redirect target. Anything else is
        // returned as is: a 404 gives Response2(404, {0}, "").
        if ((statusCode >= 200) && (statusCode <= 399)) {
            if ((statusCode >= 300) && (statusCode <= 399)) {
                Response2 nullBody;
                nullBody = new Response2(statusCode, new byte[] { 0 }, "");

                // A missing Location header is stored as "" instead of null.
                if (con.getHeaderField("location") != null) {
                    nullBody.setLocation(con.getHeaderField("location"));
                } else {
                    nullBody.setLocation("");
                }

                return nullBody;
            } else {
                boolean isContentLength = false;

                // gzip or plain response
                if (compressed == true) {
                    Logger.log("JHttpResponseProducer", "ready to receive gzip");

                    // GZIPInputStream reads the gzip header as soon as it is built. A body that is
                    // not really gzip therefore fails here and gives KErrBadDescriptor.
                    try {
                        is = new GZIPInputStream(con.getInputStream());
                    } catch (IOException e) {
                        Logger.log("JHttpResponseProducer", "gzip IOException raised: " + e.getMessage());

                        return new Response2(ResultCode.KErrBadDescriptor.getValue(),
                                                 new byte[] { 0 },
                                                 "");
                    }
                } else {
                    Logger.log("JHttpResponseProducer", "ready to receive plain text");

                    try {
                        is = con.getInputStream();
                    } catch (IOException e) {
                        Logger.log("JHttpResponseProducer", "IOException raised: " + e.getMessage());

                        return new Response2(ResultCode.KErrBadDescriptor.getValue(),
                                                 new byte[] { 0 },
                                                 "");
                    }
                }

                Logger.log("JHttpResponseProducer",
                        "checking cancellation before getting the content length");

                if(isCancelled) {
                    Logger.log("JHttpResponseProducer", "is cancelled is true - cancelling");
                    return cancelledResponse();
                }

                // -1 (unknown) and 0 both leave isContentLength false. Reading does not depend on
                // it, because the loop below stops only at end of stream or on interrupt.
                final int length = con.getContentLength();
                if(length > 0) {
                    isContentLength = true;
                } else {
                    isContentLength = false;
                }

                Logger.log("JHttpResponseProducer", "content-length: " + length);
                Logger.log("JHttpResponseProducer",
                        "content-length is available: " + isContentLength);

                // The whole body is held in memory before the response is built.
                baos = new ByteArrayOutputStream();
                int dlLength = 0;

                Logger.log("JHttpResponseProducer", "checking cancellation before reading");
                if (isCancelled) {
                    Logger.log("JHttpResponseProducer", "is cancelled is true - cancelling");
                    return cancelledResponse();
                }

                // Reads 256 bytes at a time until read returns -1 or the thread is interrupted.
                while (!isCancelled && !Thread.currentThread().isInterrupted()) {
                    try {
                        // clear the buffer before each read
                        ByteArrays.fill(data, 0, data.length);
                        // A read can return fewer than 256 bytes. A 600-byte body takes reads of
                        // 256, 256 and 88 bytes, then gets -1.
                        dlLength = is.read(data);
                    } catch (IOException ioe) {
                        // A failure part-way through drops the bytes read so far.
                        return new Response2(ResultCode.KErrCommsBreak.getValue(),
                                                 new byte[] { 0 },
                                                 "");
                    }

                    if (dlLength == -1) break;

                    try {
                        // Only the dlLength bytes just read are appended. An OutOfMemoryError
                        // while the buffer grows, or any other exception, both give KErrNoMemory.
                        baos.write(data, 0, dlLength);
                    } catch (OutOfMemoryError oom) {
                        return new Response2(ResultCode.KErrNoMemory.getValue(),
                                                 new byte[] { 0 },
                                                 "");
                    } catch (Exception e) {
                        return new Response2(ResultCode.KErrNoMemory.getValue(),
                                                 new byte[] { 0 },
                                                 "");
                    }
                }

                try {
                    // Failing to close is ignored, because all data has already been read.
                    is.close();
                } catch(IOException ioe) {
                    // no-op
                }
            }
        } else {
            return new Response2(statusCode, new byte[] { 0 }, "");
        }

        // An interrupt ends the loop before -1, so the bytes read so far are dropped and
        // KErrCancel is returned. isInterrupted does not clear the thread's interrupt flag.
        if (isCancelled || Thread.currentThread().isInterrupted()) {
            Logger.log("JHttpResponseProducer", "break from loop because of cancel is called");
            return cancelledResponse();
        } else {
            Logger.log("JHttpResponseProducer",
                    "break from loop because of download completion");

            try {
                // toByteArray copies the buffer, so the body briefly needs memory twice; running
                // out gives KSqlErrNoMem. getContentType is null when the server sends no
                // Content-Type.
                return new Response2(statusCode, baos.toByteArray(), con.getContentType());
            } catch(OutOfMemoryError oomExtra) {
                return new Response2(ResultCode.KSqlErrNoMem.getValue(),
                                         new byte[] { 0 },
                                         "");
            } catch (Exception ex) {
                return new Response2(ResultCode.KErrGeneral.getValue(),
                                         new byte[] { 0 },
                                         "");
            }
        }
    }

    /**
     * Every cancellation path returns this shape: KErrCancel, a one-byte zero body and an empty
     * content type.
     */
    protected final Response2 cancelledResponse() {
        return new Response2(ResultCode.KErrCancel.getValue(), new byte[]{0}, "");
    }
}
