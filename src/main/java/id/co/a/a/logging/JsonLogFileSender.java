/*
 * Gathers rotated log files, turns their contents into one JSON array and POSTs it with an
 * Authorization header built from device data and an MD5 signature. start takes a static
 * semaphore, so only one send cycle can run across all instances. It then starts a
 * FileContentReader whose result reaches combineObserver, which builds and sends the request.
 * httpManagerObserver gets the HTTP outcome. The read-failure, HTTP-failure and HTTP-completion
 * paths each report a ResultCode to the SendListener and release the semaphore.
 */
package id.co.a.a.logging;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import id.co.a.file.ContentCallback;
import id.co.a.file.FileContentReader;
import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.PostRequest;
import id.co.a.a.http.Request2;
import id.co.a.a.http.Response2;
import id.co.a.util.Clock;
import id.co.a.util.DeviceInfo;
import id.co.a.util.Logger;
import id.co.a.util.Md5Hasher;
import id.co.a.util.ResultCode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Semaphore;

public class JsonLogFileSender {

    private Context context;

    /**
     * Static, so it is shared by every instance; one permit means one read-and-send cycle at a
     * time.
     */
    private static Semaphore lock = new Semaphore(1);

    private final String logName;
    /**
     * Read each time an authorization is built, so a setUserId call applies to the next send.
     */
    private String userId;
    private String filePrefix;
    /**
     * Set just before the request is sent and cleared in both HTTP callbacks; while it is true,
     * further read results are ignored.
     */
    private boolean sending = false;
    private SendListener listener;

    private String appName;
    private int appId;
    private String icuId;
    /**
     * Set by start and written into the authorization as new= and sid=, together with sessionId.
     */
    private byte newFlag;
    private long sessionId;

    private HttpRequest httpClient;

    private FileContentReader logFileReader;

    /**
     * httpManagerObserver is a field initializer, so it has already run and is non-null when the
     * client is created at the end of this constructor.
     */
    public JsonLogFileSender(Context context, String filePrefix, String logName, int appId, String appName, String uid, String icuId, SendListener listener) {
        this.context = context;
        this.filePrefix = filePrefix;
        this.logName = logName;
        this.listener = listener;

        this.appName = appName;
        this.appId = appId;
        this.userId = uid;
        this.icuId = icuId;

        httpClient = new HttpRequest(1, httpManagerObserver);
    }

    /**
     * Concatenates the values in a fixed order, with both ints written in decimal, followed by a
     * fixed suffix, and returns the MD5 hex digest or null; changing the order or the format
     * changes the digest.
     */
    private static String buildSignature(String packageName, String appName, int versionCode, String deviceId, String androidId, String osVersion, long timestamp){
        String beforeEncoding = String.format("%s%s%d%s%s%s%dYOUR_SIGNING_SALT", packageName, appName, versionCode, deviceId, androidId, osVersion, timestamp);
        return Md5Hasher.md5HexOrNull(beforeEncoding);
    }

    /**
     * One timestamp feeds both the signature and tim=, so the two always match. The whole
     * key=value string is URL-encoded ("=" becomes %3D, ";" becomes %3B). If encoding throws, the
     * header value is an empty string.
     */
    private String buildAuthorization(){
        String packageName = DeviceInfo.getPackageName(context);
        int verCode = DeviceInfo.getVersionCode(context);
        String deviceId = DeviceInfo.getModel();
        String androidId = DeviceInfo.getAndroidId(context);
        String osVersion = String.valueOf(DeviceInfo.getSdkVersion());
        long timeStamp = Clock.currentTimeMillis();

        String signature = buildSignature(packageName, appName, verCode, deviceId, androidId, osVersion, timeStamp);

        String auth = "";
        try{
            // A null signature, like any null %s argument, is written as the literal text "null".
            String unencoded = String.format("aid=%d;app=%s;icu=%s;ver=%d;did=%s;uid=%s;osv=android:%s;new=%d;sid=%d;tim=%d;key=%s", appId, appName, icuId, verCode, deviceId, userId, osVersion, newFlag, sessionId, timeStamp, (signature == null ? "null" : signature));
            auth = URLEncoder.encode(unencoded, "UTF-8");
        } catch (Exception e) {
            Logger.log("JJsonLogFileSender", "Exception raised when encoding authorization");
        }
        return auth;
    }

    /**
     * Handles the joined file contents. A read error, null bytes or zero bytes each end the cycle
     * with a report and a lock release before any request is built.
     */
    private ContentCallback combineObserver = new ContentCallback(){
        @Override
        public void onComplete(FileContentReader reader, ResultCode error, byte[] bytes){
            if(error != ResultCode.KErrNone){
                if(listener != null){
                    Logger.log("JJsonLogFileSender", "Something is wrong - aError: " + error.getName());
                    listener.onSendComplete(JsonLogFileSender.this, error);
                }
                lock.release();
                return;
            } else if(bytes == null){
                Logger.log("JJsonLogFileSender", "Null bytes content found");
                if (listener != null){
                    listener.onSendComplete(JsonLogFileSender.this, ResultCode.KErrNotFound);
                }
                lock.release();
                return;
            } else if(bytes.length == 0){
                Logger.log("JJsonLogFileSender", "Zero bytes content found");
                if (listener != null){
                    listener.onSendComplete(JsonLogFileSender.this, ResultCode.KErrNotFound);
                }
                lock.release();
                return;
            }

            // A result that arrives while a send is in flight returns without reporting; the
            // callbacks of the in-flight send report instead.
            if(sending){
                return;
            }

            try{
                String content = new String(bytes);
                String authorization = buildAuthorization();

                // The reader joined the files with "," (see start), so wrapping them in brackets
                // forms a JSON array; for example "{a},{b}" becomes "[{a},{b}]".
                content = String.format("[%s]", content);
                Logger.log("JJsonLogFileSender", "Combining complete. Sending with content: " +content);
                Request2 request = new PostRequest(JsonLogFileSender.this.logName, content.getBytes("UTF-8"));
                request.getHeaders().put("Authorization", authorization);
                Logger.log("JJsonLogFileSender", "Combining complete. Sending with authorization");

                // Set before sending, so a read result delivered during the send is dropped at the
                // check above.
                sending = true;
                httpClient.send(0, request);
                httpClient.send(0, false, 500, 1000);
            } catch (UnsupportedEncodingException e){
                Logger.log("JJsonLogFileSender", "Unsupported Encoding Exception raised");
                if (listener != null){
                    listener.onSendComplete(JsonLogFileSender.this, ResultCode.KErrNotSupported);
                }
                lock.release();
                return;
            } catch (OutOfMemoryError e){
                Logger.log("JJsonLogFileSender", "OutOfMemoryError raised");
                if (listener != null){
                    listener.onSendComplete(JsonLogFileSender.this, ResultCode.KErrNoMemory);
                }
                lock.release();
                return;
            }
        }
    };


    /**
     * Progress is ignored; only failure and completion end a cycle.
     */
    private HttpManagerObserver httpManagerObserver = new HttpManagerObserver() {
        @Override
        public void onProgress(HttpRequest manager, int transactionId, double percentage){

        }

        @Override
        public void onFailure(HttpRequest manager, int transactionId){
            // Failure frees the lock and clears sending, and tells the listener so it frees its own.
            sending = false;
            if (listener != null){
                listener.onSendComplete(JsonLogFileSender.this, ResultCode.KErrCancel);
            }
            lock.release();
        }

        // Checks run in order: null response, null body, JSON parse, status range. For example,
        // status 200 with a non-JSON body gives KErrCorrupt, and status 404 with a valid JSON body
        // gives KErrNotFound.
        @Override
        public void onComplete(HttpRequest manager, int transactionId, Response2 response){
            sending = false;
            if (response == null){
                Logger.log("JJsonLogFileSender", "mHttpManagerObserver::OnComplete - aResponse is null");
                if (listener != null){
                    listener.onSendComplete(JsonLogFileSender.this, ResultCode.KErrNotFound);
                }
                lock.release();
                return;
            }
            Logger.log("JJsonLogFileSender", "mHttpManagerObserver::OnComplete - aResponse.StatusCode(): " + response.getStatusCode());
            if (response.getBody() == null){
                Logger.log("JJsonLogFileSender", "mHttpManagerObserver::OnComplete - aResponse.Content() is null");
                if (listener != null){
                    listener.onSendComplete(JsonLogFileSender.this, ResultCode.KErrNotFound);
                }
                lock.release();
                return;
            }
            // Decodes the body with the platform default charset, for logging and parsing only.
            String content = new String(response.getBody());
            Logger.log("JJsonLogFileSender", "mHttpManagerObserver::OnComplete - aResponse.Content(): " + content);
            Logger.log("JJsonLogFileSender", "mHttpManagerObserver::OnComplete - aResponse.Content().length: " + response.getBody().length);
            Logger.log("JJsonLogFileSender", "mHttpManagerObserver::OnComplete - aResponse.ContentType(): " + response.getContentType());

            Gson gson = new Gson();
            int code = 0;

            try{
                // LogEntry has no fields, so only whether the body parses matters. Gson returns
                // null for empty content, and that case fails here only when the status code is
                // negative.
                LogEntry entry = gson.fromJson(content, LogEntry.class);
                if (entry == null){
                    if (response.getStatusCode() < 0){
                        Logger.log("JJsonLogFileSender", "exception occurs because of the resulting gson object is null.");
                        if (listener != null){
                            listener.onSendComplete(JsonLogFileSender.this, ResultCode.KErrNotFound);
                        }
                        lock.release();
                        return;
                    }
                }
            }
            catch(JsonSyntaxException e){
                Logger.log("JJsonLogFileSender", "exception occurs because of: " + e.getMessage());
                if (listener != null){
                    listener.onSendComplete(JsonLogFileSender.this, ResultCode.KErrCorrupt);
                }
                lock.release();
                return;
            }

            Logger.log("JJsonLogFileSender", "mHttpManagerObserver::OnComplete - error code: " + code);
            // Only 2xx counts as success; 204 passes, while 199 and 300 fail.
            if (response.getStatusCode() < 200 || response.getStatusCode() >= 300){
                if (listener != null){
                    listener.onSendComplete(JsonLogFileSender.this, ResultCode.KErrNotFound);
                }
                lock.release();
                return;
            }
            // The lock is freed first, so a send that the caller starts once it hears of this one
            // is not refused.
            lock.release();
            if (listener != null){
                listener.onSendComplete(JsonLogFileSender.this, ResultCode.KErrNone);
            }
            return;
        }
    };

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * The flag and session id are stored before the lock attempt, so a refused call still
     * overwrites them.
     */
    public void start(byte newFlag, long sessionId) {
        this.sessionId = sessionId;
        this.newFlag = newFlag;

        // Reading starts only when the lock is free; otherwise the earlier cycle is left to finish.
        if (!lock.tryAcquire()) {
            // The caller still hears of it, so a lock it holds for this send is freed; the
            // rotated files stay for the next send.
            if (listener != null){
                listener.onSendComplete(this, ResultCode.KErrNotReady);
            }
            return;
        }
        // The pattern is the prefix followed by a literal dot and digits, for example
        // "events.log.3" for the prefix "events.log", which matches the rotated files but not the
        // live one. The "," separator matches JsonLogFormatter.
        logFileReader = new FileContentReader(context, combineObserver, filePrefix + "[\\.][0-9]+", ",");
        logFileReader.start();
    }
}
