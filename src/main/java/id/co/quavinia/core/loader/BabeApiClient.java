/*
 * Builds and sends asynchronous OkHttp requests to a news backend whose base URL depends on the
 * locale. Each public method builds a path-style URL from fixed segments and stored preferences,
 * then passes it through getRequest or postRequest to executeRequest. executeRequest adds a
 * User-Agent and a semicolon-separated Authorization header from buildHeaders. The response body
 * is read into one string and handed to the caller's ResultCallback on the main looper, with -1
 * for failures. One shared instance keeps device facts read once at construction, plus a connect
 * timeout that grows after socket timeouts and applies to every later request.
 */
package id.co.quavinia.core.loader;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import id.co.a.util.Md5Hasher;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.core.edition.LocaleUrls;
import id.co.quavinia.core.Category;
import id.co.quavinia.core.UserAgentHelper;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class BabeApiClient {

    /**
     * Only POST changes the request builder; GET requests set no body and use OkHttp's default
     * method.
     */
    private enum HttpMethod {
        GET, POST
    }

    /**
     * Selects the User-Agent variant in buildHeaders: BABE passes 0 and CDN passes 1 to
     * UserAgentHelper.buildUserAgent.
     */
    private enum ServerType {
        BABE, CDN
    }

    /**
     * resultCode is the HTTP status when a response was read, or -1 when the locale URL is empty,
     * the call fails, or reading the body throws; responseString then holds the body or the
     * exception message, which may be null.
     */
    public interface ResultCallback {
        void onResult(int resultCode, String responseString);
    }

    /**
     * Single shared instance, created on first use by getInstance and kept for the life of the
     * process.
     */
    private static BabeApiClient instance = null;

    /**
     * Application context, so the cached instance does not hold on to an Activity.
     */
    private final Context context;
    /**
     * Device and app facts read once in the constructor and sent with every request; resolution is
     * also placed in the getArticleInfo URL.
     */
    private final String resolution;
    private final String appVersion;
    private final int versionCode;
    private final String androidId;
    /**
     * Connect timeout in milliseconds, starting at 10000. onFailure adds 2500 after each socket
     * timeout while the value is below 20000, so it goes 10000, 12500, 15000, 17500, 20000 and
     * stops. buildClient reads it for each new client, so an increase carries over to every later
     * request.
     */
    private int connectTimeout = 10000;

    /**
     * Creates the instance lazily; after the first call the context argument is not used.
     */
    public static BabeApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new BabeApiClient(context);
        }
        return instance;
    }

    private BabeApiClient(Context context) {
        this.context = context.getApplicationContext();
        resolution = AppUtils.getDensityQualifier(this.context);
        appVersion = AppUtils.getVersionName(this.context);
        versionCode = AppUtils.getVersionCode(this.context);
        androidId = AppUtils.getDeviceId(this.context);

    }

    /**
     * Builds the Authorization value as key=value; pairs in a fixed order: res, lup, did, ver,
     * vercode, osv, aid, tim, key, gaid, loc, then any extra headers. date is the caller's
     * last-update value. When it is null, today's date in the default locale's format is used
     * instead.
     */
    private Headers buildHeaders(String date, Map<String, String> extraHeaders, final ServerType serverType) {
        StringBuilder sb = new StringBuilder();

        sb.append("res=").append(resolution).append(";");
        //Last up date or date and time
        if (date == null) {
            Date time = Calendar.getInstance().getTime();
            date = SimpleDateFormat.getDateInstance().format(time);
            // only send the date when it is printable ASCII
            boolean isPureAscii = true;
            // A locale-formatted date can contain characters outside 32..126, such as non-Latin
            // digits or month names. Such a date is left out, so the lup field is simply missing,
            // which keeps the header value printable ASCII.
            int length = date.length();
            for (int i = 0; i < length; i++) {
                char c = date.charAt(i);
                if ((c > 31 && c < 127) == false) {
                    isPureAscii = false;
                    break;
                }
            }
            if (isPureAscii) {
                sb.append("lup=").append(date).append(";");
            }
        } else {
            // A date supplied by the caller is added without the ASCII check.
            sb.append("lup=").append(date).append(";");
        }

        sb.append("did=").append(Build.MODEL).append(";");
        sb.append("ver=").append(appVersion).append(";");
        sb.append("vercode=").append(versionCode).append(";");
        sb.append("osv=").append(Build.VERSION.SDK_INT).append(";");
        //Android id
        sb.append("aid=").append(androidId).append(";");
        //TimeToken
        long tokenTime = AppUtils.getCurrentTimeMillis();
        // The same millisecond value goes into the tim field and into the key hash, so both must
        // come from this single reading.
        String timeToken = Long.toString(tokenTime);
        sb.append("tim=").append(timeToken).append(";");
        //Security token
        String secret = AppUtils.getSecret() + timeToken;
        // The key is the hash of the app secret followed by the tim digits. If the hasher returns
        // null, the key field is still sent, with an empty value.
        String secret_key = Md5Hasher.md5HexOrNull(secret);
        sb.append("key=").append(secret_key != null ? secret_key : "").append(";");

        sb.append("gaid=").append(AppUtils.getAdvertisingId(context)).append(";");

        // locale id
        String localeId = LocalePrefs.getLocaleId(context);
        // An empty stored locale id falls back by edition: international gives en-en, Malaysia
        // gives ms-my, and any other edition gives id-id.
        if (localeId.equals("")) {
            if (UserAgentHelper.region == AppUtils.Edition.KInternational)
                localeId = "en-en";
            else if (UserAgentHelper.region == AppUtils.Edition.KMalaysia)
                localeId = "ms-my";
            else localeId = "id-id";
        }
        sb.append("loc=").append(localeId).append(";");

        if (extraHeaders != null) {
            // Extra headers are added inside the Authorization string as key=value; pairs, in the
            // map's iteration order. They are not sent as separate HTTP headers.
            for (String key : extraHeaders.keySet()) {
                sb.append(String.format("%s=%s;", key, extraHeaders.get(key)));
            }
        }

        AppLogger.log("BaBeOkHttp3", "Authorization: " + sb.toString());

        String userAgent = "";

        // The server type only decides which User-Agent string is built; the Authorization content
        // is the same for both.
        if (serverType == ServerType.BABE)
        {
            userAgent = UserAgentHelper.buildUserAgent(context, 0);
        }
        else if (serverType == ServerType.CDN)
        {
            userAgent = UserAgentHelper.buildUserAgent(context, 1);
        }

        Headers.Builder builder = new Headers.Builder()
                .add("User-Agent", userAgent)
                .add("Authorization", sb.toString());

        return builder.build();
    }

    private OkHttpClient buildClient() {
        // The read timeout is half the current connect timeout: 5000 ms at the default 10000, and
        // 10000 ms once the connect timeout reaches 20000. The write timeout stays at 3 seconds.
        int readTimeout = connectTimeout / 2;

        AppLogger.log("BaBeOkHttp3", "set connection timeout: " + connectTimeout + "ms");

        // A client is built for each request so that it uses the current connectTimeout.
        return new OkHttpClient().newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(3, TimeUnit.SECONDS)
                .build();
    }

    /**
     * The URL for the currently selected locale. An empty string means no URL is known, which the
     * public methods treat as a failure.
     */
    private String getBaseUrl() {
        return LocaleUrls.getSelectedBaseUrl(context);
    }

    /**
     * The base URL for an explicit locale rather than the selected one; getNewsByIdCached uses it.
     */
    private String getUrl(String locale) {
        return LocaleUrls.getBaseUrl(context, locale);
    }

    /**
     * The asset CDN URL for the given locale; when it is empty, getNewsByIdAsset falls back to
     * getNewsByIdCached.
     */
    private String getAssetUrl(String locale) {
        return LocaleUrls.getAssetsCdnUrl(context, locale);
    }

    /**
     * GET path: passes null postParams, which executeRequest reads only for POST.
     */
    private Call sendRequest(final HttpMethod method, final String url, ServerType serverType, final String date, final Map<String, String> extraHeaders, final ResultCallback callback) {
        return executeRequest(method, url, null, serverType, date, extraHeaders, callback);
    }

    /**
     * Returns the enqueued Call so the caller can cancel it, or null when building or enqueuing
     * throws. In that case the callback, if any, runs at once on the calling thread with -1. On
     * every other path the callback is posted to the main looper.
     */
    private Call executeRequest(final HttpMethod method, final String url, final Map<String, String> postParams, final ServerType serverType, final String date, final Map<String, String> extraHeaders, final ResultCallback callback) {
        Call call; // tampung objek call
        try {
            Request.Builder builder = new Request.Builder();
            if (method == HttpMethod.POST) {
                FormBody.Builder bodyBuilder = new FormBody.Builder();
                // For POST, postParams must be non-null. Each entry becomes a form field. A null
                // map throws here and ends in the outer catch, which reports -1.
                for (Map.Entry<String, String> item : postParams.entrySet()) {
                    AppLogger.log("BaBeOkHttp3", "post param: " + item.getKey() + "=" + item.getValue());
                    bodyBuilder.add(item.getKey(), item.getValue());
                }
                builder.post(bodyBuilder.build());
            }

            builder.url(url);
            // headers() replaces any headers already on the builder, so User-Agent and
            // Authorization are the only headers set here.
            builder.headers(buildHeaders(date, extraHeaders, serverType));

            final Request request = builder.build();
            // Taken just before enqueuing; used only to log the round-trip time in onResponse.
            final long requestTime = System.currentTimeMillis();
            call = buildClient().newCall(request);
            call.enqueue(new Callback() {
                // One handler per request, bound to the main looper, so both outcomes reach the
                // callback on the UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());

                @Override
                public void onFailure(final Call call1, IOException e) {
                    AppLogger.log("BaBeOkHttp3","onFailure: " + url);
                    AppLogger.log("BaBeOkHttp3","IOException: " + e.toString());
                    e.printStackTrace();
                    final String errorMessage = e.getMessage();

                    // grow the connection timeout after socket timeouts, up to 20s
                    String exception = e.toString();
                    // A timeout is detected by a substring match on the exception text, which
                    // includes the class name, so any java.net.SocketTimeoutException matches
                    // whatever its message.
                    boolean containCurve = exception.toLowerCase().contains("sockettimeoutexception");
                    if (containCurve && connectTimeout < 20000) {
                        connectTimeout += 2500;
                        AppLogger.log("BaBeOkHttp3", "increase connection timeout to: " + connectTimeout + "ms");
                    }

                    if (callback != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // errorMessage comes from e.getMessage() and may be null.
                                callback.onResult(-1, errorMessage);
                            }
                        });
                    }
                }

                @Override
                public void onResponse(final Call call1, final Response response) {
                    AppLogger.log("BaBeOkHttp3","response time: " + (System.currentTimeMillis() - requestTime));
                    AppLogger.log("BaBeOkHttp3","onResponse: " + url);
                    AppLogger.log("BaBeOkHttp3","isSuccessful: " + response.isSuccessful());
                    AppLogger.log("BaBeOkHttp3","message: " + response.message());
                    AppLogger.log("BaBeOkHttp3","header: ");
                    Map<String, List<String>> headers = response.headers().toMultimap();
                    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                        AppLogger.log("BaBeOkHttp3","  " + entry.getKey() + "=" + entry.getValue().toString());
                    }

                    try {
                        // The body is read only when there is a callback to receive it. Either
                        // way, the finally block closes the response and releases its connection.
                        if (callback != null) {
                            InputStream is = response.body().byteStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                            StringBuilder sb = new StringBuilder();
                            String line;

                            // readLine strips line terminators, so a multi-line body arrives
                            // joined with no newlines between the lines.
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }

                            final String responseString = sb.toString();
                            // Every status, including 4xx and 5xx, is passed on as the result
                            // code. Callers must check it, because the body is delivered whatever
                            // the status.
                            final int responseCode = response.code();

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(responseCode, responseString);
                                }
                            });
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        AppLogger.log("BaBeOkHttp3", "Exception: " + e.getMessage());
                        final String responseString = e.getMessage();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(-1, responseString);
                            }
                        });
                    } finally {
                        response.close();
                    }
                }
            });
        } catch (Exception | OutOfMemoryError e) {
            AppLogger.log("BaBeOkHttp3","okHttpGet Exception: " + url);
            AppLogger.log("BaBeOkHttp3","Exception: " + e.toString());
            e.printStackTrace();

            if (callback != null) {
                callback.onResult(-1, e.getMessage());
            }

            call = null;
        }

        return call;
    }

    /**
     * GET with no date and no extra headers, so buildHeaders fills lup with today's date.
     */
    private Call getRequest(final String url, final ServerType serverType, final ResultCallback callback) {
        return getRequestWithParams(url, serverType, null, null, callback);
    }

    private Call getRequestWithDate(final String url, final ServerType serverType, final String date, final ResultCallback callback) {
        return getRequestWithParams(url, serverType, date, null, callback);
    }

    /**
     * All GET helpers end here. The date and extraHeaders are used only when building the
     * Authorization header, never in the URL.
     */
    private Call getRequestWithParams(final String url, final ServerType serverType, final String date, final Map<String, String> extraHeaders, final ResultCallback callback) {
        AppLogger.log("BaBeOkHttp3","okHttpGet: " + url);
        return sendRequest(HttpMethod.GET, url, serverType, date, extraHeaders, callback);
    }

    private Call postRequest(final String url, final Map<String, String> postParams, final ServerType serverType, final ResultCallback callback) {
        return postRequestWithParams(url, postParams, serverType, null, null, callback);
    }

    /**
     * POST counterpart of getRequestWithParams. It calls executeRequest directly, supplying the
     * form parameters.
     */
    private Call postRequestWithParams(final String url, final Map<String, String> postParams, final ServerType serverType, final String date, final Map<String, String> extraHeaders, final ResultCallback callback) {
        AppLogger.log("BaBeOkHttp3","okHttpPost: " + url);
        return executeRequest(HttpMethod.POST, url, postParams, serverType, date, extraHeaders, callback);
    }

    /**
     * Requests startup data for the selected locale at base + /news/init/isEvent/1/type/<list
     * type>/user_id/<id>/data.json.
     */
    public Call getCategoryMap(final ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        // When the base URL is empty and a callback is given, the method reports -1 and returns
        // null without sending anything. Every public method below uses the same pattern.
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        // check user id and guest user id
        int userId = Managers.getPrefManager().getUserId();
        // When the global user id is -1, a stored per-locale user id other than -1 is used in its
        // place.
        if (Managers.getPrefManager().getLocaleUserId(LocalePrefs.getLocaleId(context)) != -1
                && userId == -1) {
            userId = Managers.getPrefManager().getLocaleUserId(LocalePrefs.getLocaleId(context));
        }

        // A user id of 0 is reset to -1 in both the per-locale and the global store, and the URL
        // then carries /user_id/-1.
        if (userId == 0) {
            Managers.getPrefManager().setLocaleUserId(LocalePrefs.getLocaleId(context), -1);
            Managers.getPrefManager().setUserId(-1);
            userId = -1;
        }

        sb.append("/news/init");
        sb.append("/isEvent/").append(1);
        sb.append("/type/").append(Managers.getPrefManager().getListType());
        sb.append("/user_id/").append(userId);
        sb.append("/data.json");

        AppLogger.log("BaBeOkHttp3","getCategoryMapPckg: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getAnnouncement(final ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        // check user id and guest user id
        int userId = Managers.getPrefManager().getUserId();
        if (Managers.getPrefManager().getLocaleUserId(LocalePrefs.getLocaleId(context)) != -1
                && userId == -1) {
            userId = Managers.getPrefManager().getLocaleUserId(LocalePrefs.getLocaleId(context));
        }

        // Same reset of a 0 user id as in getCategoryMap. The id is not put into this URL, so only
        // the stored values change.
        if (userId == 0) {
            Managers.getPrefManager().setLocaleUserId(LocalePrefs.getLocaleId(context), -1);
            Managers.getPrefManager().setUserId(-1);
        }

        sb.append("/data/announcement");

        AppLogger.log("BaBeOkHttp3","getAnnouncementPckg: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getPopularSearches(final ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        sb.append("/search/popular");

        AppLogger.log("BaBeOkHttp3","getPopularSearchList: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    /**
     * The popular tab uses /news/popular/category/<id> with 20 per page. Other tabs use
     * /news/category/<id> with 50 per page when getNew is 1, or 20 otherwise. lastPos is added
     * only when non-empty, and date is used for the lup field.
     */
    public Call getNewsByCategory(final int categoryId, final String date, final String lastPos, final int getNew, final Category.CategoryTab tab, final ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        if (tab == Category.CategoryTab.KPopuler) {
            sb.append("/news/popular/category/").append(categoryId);
        } else {
            sb.append("/news/category/").append(categoryId);
        }
        sb.append("/getNew/").append(getNew);

        if (lastPos != null && !lastPos.isEmpty()) {
            sb.append("/lastPos/").append(lastPos);
        }

        if (tab == Category.CategoryTab.KPopuler) {
            sb.append("/perPage/").append(20);
        } else {
            sb.append("/perPage/").append((getNew == 1) ? 50 : 20);
        }
        sb.append("/type/").append(Managers.getPrefManager().getListType());
        sb.append("/data.json");

        AppLogger.log("BaBeOkHttp3","getNewsByCategoryPckg: " + sb.toString());

        return getRequestWithDate(sb.toString(), ServerType.BABE, date, callback);
    }

    public Call getBeritaku(final int[] categoryIds, int getNew, String lastPos, final ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        // getNew 2 is sent as 1; every other value is sent unchanged.
        if (getNew == 2) {
            getNew = 1;
        }

        // Turns {3, 7, 12} into "3,7,12": Arrays.toString gives "[3, 7, 12]", then the spaces
        // after commas and the brackets are removed. An empty array gives an empty string, and a
        // null array gives "null".
        String categoryList = Arrays.toString(categoryIds).replace(", ", ",").replaceAll("[\\[\\]]", "");

        // A stored user id of -1 is sent as 0 here, while getCategoryMap sends -1.
        int userId = (Managers.getPrefManager().getUserId() != -1) ? Managers.getPrefManager().getUserId() : 0;

        sb.append("/personalize/beritaku");
        sb.append("/userId/").append(userId);
        sb.append("/getNew/").append(getNew);
        // Unlike the other methods, a lastPos made only of whitespace is also left out.
        if (lastPos != null && !lastPos.trim().isEmpty()) {
            sb.append("/lastPos/").append(lastPos);
        }
        sb.append("/type/").append(Managers.getPrefManager().getListType());

        // The acId segment is added only when an audience cluster id is stored.
        if (!Managers.getPrefManager().getAudienceClusterId().isEmpty()) {
            sb.append("/acId/").append(Managers.getPrefManager().getAudienceClusterId());
        }

        sb.append("/category/").append(categoryList);

        AppLogger.log("BaBeOkHttp3","getBeritaku: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getExitArticles(int[] exitCategoryId, final ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        // Same list formatting as in getBeritaku, so {4, 9} becomes "4,9".
        String exitCategoryList = Arrays.toString(exitCategoryId).replace(", ", ",").replaceAll("[\\[\\]]", "");

        sb.append("/news/exitArticle");
        sb.append("/category/").append(exitCategoryList);
        sb.append("/type/1");

        if (!Managers.getPrefManager().getAudienceClusterId().isEmpty()) {
            sb.append("/acId/").append(Managers.getPrefManager().getAudienceClusterId());
        }

        // The stored user id is sent as is, so -1 can appear in this URL.
        sb.append("/userId/").append(Managers.getPrefManager().getUserId());

        AppLogger.log("BaBeOkHttp3","getExitArticles: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getLocalArticles(String lastPos, final int getNew, final ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        int regionId = Managers.getPrefManager().getLocalCityId();
        // Region feeds use the stored local city id and the same perPage rule as category feeds:
        // 50 when getNew is 1, else 20.
        sb.append("/news/region/id/").append(regionId);
        sb.append("/getNew/").append(getNew);
        if (lastPos != null && !lastPos.isEmpty()) {
            sb.append("/lastPos/").append(lastPos);
        }
        sb.append("/perPage/").append((getNew == 1) ? 50 : 20);
        sb.append("/type/").append(Managers.getPrefManager().getListType());
        sb.append("/data.json");

        AppLogger.log("BaBeOkHttp3","getLocalArticles: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getComments(final long newsId, final int page, final int perPage, final byte order, final boolean polling, final ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        // Polling requests put /polling before the /getComment path.
        if (polling) {
            sb.append("/polling");
        }
        sb.append("/getComment/id/").append(newsId);
        sb.append("/page/").append(page);
        sb.append("/perPage/").append(perPage);

        // order 11, 10 and 12 select created, reply and like. Any other value adds no order
        // segment, and the server's default ordering applies.
        if (order == 11) {
            sb.append("/order/created");
        } else if (order == 10) {
            sb.append("/order/reply");
        } else if (order == 12) {
            sb.append("/order/like");
        }

        AppLogger.log("BaBeOkHttp3","getComments: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getArticleInfo(final long articleId, final long source, final int[] allCategoryId, final ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        String categoryList = Arrays.toString(allCategoryId).replace(", ", ",").replaceAll("[\\[\\]]", "");

        sb.append("/news/detailExt");
        sb.append("/id/").append(articleId);
        // The real user id is sent only when a token is stored; otherwise 0 is sent.
        sb.append("/userId/").append(Managers.getPrefManager().hasToken() ? Managers.getPrefManager().getUserId() : 0);
        sb.append("/category/").append(categoryList);
        sb.append("/res/").append(resolution);
        sb.append("/source/").append(source);

        AppLogger.log("BaBeOkHttp3","getArticleInfo: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getFocusArticles(int catId, int focusId, int maxItem, String lastPos, int getNew, ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        sb.append("/category/read/categoryId/").append(catId);
        sb.append("/focusId/").append(focusId);
        sb.append("/getNew/").append(getNew);
        if (lastPos != null && !lastPos.isEmpty()) {
            sb.append("/lastPos/").append(lastPos);
        }
        // maxItem is passed straight through as the page size, and type is fixed at 1.
        sb.append("/perPage/").append(maxItem);
        sb.append("/type/").append(1);
        sb.append("/data.json");

        AppLogger.log("BaBeOkHttp3","getFocusArticles: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getMostCommented(final boolean englishOnly, ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        sb.append("/news/mostCommented");
        // englishOnly forces type 1; otherwise the stored list type is sent.
        sb.append("/type/").append(englishOnly ? "1" : Managers.getPrefManager().getListType());
        sb.append("/data.json");

        AppLogger.log("BaBeOkHttp3","getMostCommented: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getTopComments(ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        sb.append("/commentStream/data.json");
        AppLogger.log("BaBeOkHttp3","getTopComments: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    /**
     * Uses the base URL for the given locale rather than the selected one.
     */
    private Call getNewsByIdCached(long newsId, String loc, ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getUrl(loc));
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        sb.append("/news/detail");
        sb.append("/id/").append(newsId);
        sb.append("/data.json");

        AppLogger.log("BaBeOkHttp3","getNewsByIdCaches: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    /**
     * The news id is appended directly after the CDN URL with no separator added, e.g. cdnUrl +
     * 12345 + /data.json. Both this route and the fallback send the BABE User-Agent.
     */
    public Call getNewsByIdAsset(long newsId, String locale, ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getAssetUrl(locale));
        if (sb.length() == 0 && callback != null) {
            return getNewsByIdCached(newsId, locale, callback);
        }

        sb.append(newsId);
        sb.append("/data.json");

        AppLogger.log("BaBeOkHttp3","getNewsByIdAsset: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getTopCommentators(int commType, ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        sb.append("/news/topcommentator");
        // commType 1 requests the weekly list; any other value requests the daily list.
        sb.append("/type/").append((commType == 1) ? "weekly" : "daily");

        AppLogger.log("BaBeOkHttp3","getTopCommentator: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getTrendingCategories(int catId, ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        // The /ads/1 segment is always sent, and the parent category id selects which
        // subcategories are returned.
        sb.append("/data/subCategory/parent/").append(catId);
        sb.append("/ads/1");
        sb.append("/data.json");

        AppLogger.log("BaBeOkHttp3","getTrendingCategories: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getSpecialAndEvents(ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        // The path ends with a slash and has no /data.json suffix, unlike most other endpoints.
        sb.append("/data/specialmenu/");

        AppLogger.log("BaBeOkHttp3","getSpecialAndEvents: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getHistoryArticles(long userId, boolean englishOnly, ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        sb.append("/news/getViewHistory");
        // The userId comes from the caller and is not read from preferences, unlike
        // getExitArticles.
        sb.append("/user_id/").append(userId);
        sb.append("/type/").append(englishOnly ? "1" : Managers.getPrefManager().getListType());
        sb.append("/data.json");

        AppLogger.log("BaBeOkHttp3","getHistoryArticles: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getHistoryComments(long commentAccountId, ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        sb.append("/commentHistory");
        // The comment account id is passed in by the caller and placed directly in the path.
        sb.append("/userId/").append(commentAccountId);
        sb.append("/data.json");

        AppLogger.log("BaBeOkHttp3","getHistoryComments: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    public Call getFavoriteArticles(long userId, boolean englishOnly, ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        // Same URL layout as getHistoryArticles, differing only in the /news/getFavorite path.
        sb.append("/news/getFavorite");
        sb.append("/user_id/").append(userId);
        sb.append("/type/").append(englishOnly ? "1" : Managers.getPrefManager().getListType());
        sb.append("/data.json");

        AppLogger.log("BaBeOkHttp3","getFavoriteArticles: " + sb.toString());

        return getRequest(sb.toString(), ServerType.BABE, callback);
    }

    /**
     * params become the POST form fields and must be non-null. A null map ends in executeRequest's
     * catch, which reports -1 at once and returns null.
     */
    public Call postReadCount(final Map<String, String> params, final ResultCallback callback) {
        StringBuilder sb = new StringBuilder(getBaseUrl());
        if (sb.length() == 0 && callback != null) {
            callback.onResult(-1, "Fail to load locale");
            return null;
        }

        sb.append("/news/addView");

        AppLogger.log("BaBeOkHttp3","postReadCount: " + sb.toString());

        return postRequest(sb.toString(), params, ServerType.BABE, callback);
    }

}
