/*
 * Builds GET and POST request objects for a backend whose base URL is read from the locale
 * settings, attaches User-Agent and Authorization headers to them, and can send prepared requests
 * with fixed timeout pairs. Every builder first resolves the base URL. When it is blank, the
 * builder returns null (or a cancel response) and, unless one is already running, starts a
 * LocaleLoader manifest fetch. Headers come from buildHeaders, which joins device, app, time, hash
 * and locale fields into one semicolon-separated Authorization string. The singleton instance and
 * the static refreshing flag are the only state shared between calls.
 */
package id.co.quavinia.core.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import id.co.talrolor.core.edition.LocaleLoader;
import id.co.talrolor.core.edition.LocalePrefs;
import id.co.talrolor.core.edition.LocaleUrls;
import id.co.talrolor.core.edition.ManifestCallback;
import id.co.a.a.http.GetRequest;
import id.co.a.a.http.HttpFetcher;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.a.a.http.PostRequest;
import id.co.a.a.http.Request2;
import id.co.a.util.Md5Hasher;
import id.co.a.util.ResultCode;
import id.co.quavinia.core.UserAgentHelper;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.Managers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds no per-request state, so one shared instance can build any number of requests.
 */
public final class BabeRequestFactory {
  /**
   * Created on the first getInstance call and kept in a static field, so it lives as long as the
   * class stays loaded.
   */
  private static BabeRequestFactory instance;

  private BabeRequestFactory() {
  }

  /**
   * Lazily creates the instance on first use and returns that same object on every later call.
   */
  public static BabeRequestFactory getInstance() {
    if (instance == null) {
      instance = new BabeRequestFactory();
    }

    return instance;
  }


  // true while the locale manifest is being fetched, so only one refresh runs at a time
  private static boolean refreshing = false;

  /**
   * Sets the flag before building the loader, so a getBaseUrl call made during the fetch does not
   * start a second one. The flag is cleared on success, on error, or when construction or
   * fetchLocales throws. The headers come from getRequestHeaders, which never calls getBaseUrl, so
   * starting a refresh cannot recurse into another refresh.
   */
  private void refreshBaseUrl (Context context) {
    refreshing = true;
    try {
      ManifestCallback callback = new ManifestCallback() {
        @Override
        public void onLocalesAvailable(LocaleLoader loader, int locales) {
          refreshing = false;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onLocaleError(LocaleLoader loader, ResultCode errorCode) {
          refreshing = false;
        }
      };
      // Every argument uses the application context, so the loader is not handed the caller's
      // possibly shorter-lived context.
      LocaleLoader loader = new LocaleLoader(Managers.getPrefManager().getManifestUrl(context.getApplicationContext()), callback,
          getRequestHeaders(context.getApplicationContext()), context.getApplicationContext());
      loader.fetchLocales();
    } catch (Exception e) {
      refreshing = false;
    }
  }

  /**
   * Returns the stored URL even when it is blank. The refresh started here does not change this
   * call's result, so the caller still sees the blank value and bails out.
   */
  private String getBaseUrl (Context context) {
    String url = LocaleUrls.getSelectedBaseUrl(context);
    if (url.trim().isEmpty() && !refreshing)
      refreshBaseUrl(context);

    return url;
  }

  /**
   * Same as getBaseUrl, but looks the URL up by key. A blank keyed URL still triggers the general
   * manifest refresh.
   */
  private String getBaseUrlForKey (Context context, String key) {
    String url = LocaleUrls.getBaseUrl(context, key);
    if (url.trim().isEmpty() && !refreshing)
      refreshBaseUrl(context);

    return url;
  }


  /**
   * Yields a map with exactly one entry, "loc". An empty stored locale is replaced by an edition
   * default: International gives en-en, Malaysia gives ms-my, and any other edition gives id-id.
   * For example, an empty locale on the Malaysia edition produces {loc=ms-my}.
   */
  private Map<String, String> getLocaleParams(Context context) {
    Map<String, String> map = new HashMap<>();
    String loc = LocalePrefs.getLocaleId(context);
    if(loc.equals("")){
      if(UserAgentHelper.region == AppUtils.Edition.KInternational){
        loc = "en-en";
      } else if(UserAgentHelper.region == AppUtils.Edition.KMalaysia){
        loc = "ms-my";
      } else
        loc = "id-id";
    }
    map.put("loc",loc);
    return map;
  }

  /**
   * Uses the full BABE header set with a null lastUpdate, so lup is always today's date formatted
   * on the device.
   */
  public LinkedHashMap<String, String> getRequestHeaders(Context context) {
    return buildHeaders(context, getLocaleParams(context), Endpoint.BABE, null);
  }

  /**
   * BABE selects user-agent variant 0 and the full Authorization fields. CDN selects variant 1 and
   * only the res field.
   */
  private enum Endpoint {BABE, CDN};

  /**
   * The LinkedHashMap keeps User-Agent before Authorization in insertion order. If endpoint
   * matched neither branch, User-Agent would stay an empty string.
   */
  private LinkedHashMap<String, String> buildHeaders(Context context, Map<String, String> localeParams, Endpoint endpoint, String lastUpdate) {

    LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();

    String userAgent = "";

    if (endpoint == Endpoint.BABE) {
      userAgent = UserAgentHelper.buildUserAgent(context, 0);
    } else if (endpoint == Endpoint.CDN) {
      userAgent = UserAgentHelper.buildUserAgent(context, 1);
    }

    linkedHashMap.put("User-Agent", userAgent);
    AppLogger.log("BabeHttpRequestFactory", "User-Agent set: " + userAgent);

    // The density field is written for both endpoints. For CDN it is the whole Authorization
    // value, for example res=<qualifier>;.
    String authorization = "res=" + AppUtils.getDensityQualifier(context) + ";";
    if (endpoint == Endpoint.BABE) {
      String model = Build.MODEL;
      int androidVer = Build.VERSION.SDK_INT;
      String version = AppUtils.getVersionName(context);
      int versionCode = AppUtils.getVersionCode(context);
      String deviceId = AppUtils.getDeviceId(context);
      // One millisecond timestamp string feeds both the hash input and the tim field, so the two
      // always carry the same value.
      long unix = AppUtils.getCurrentTimeMillis();
      String upperUnixTime = Long.toString(unix);
      // key is the MD5 hex of the secret followed immediately by the timestamp digits. A null hash
      // becomes an empty key, so the header reads key=; rather than key=null;.
      String hash = Md5Hasher.md5HexOrNull(AppUtils.getSecret() + upperUnixTime);
      if (hash == null) {
        hash = "";
      }
      // In this file every caller passes null here, so the else branch always runs.
      if (lastUpdate != null) {
        authorization += "lup=" + lastUpdate + ";";
      } else {
        // Uses the default locale's date format, so the lup text differs between devices set to
        // different languages.
        Date c = Calendar.getInstance().getTime();
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        authorization += "lup=" + dateFormat.format(c) + ";";
      }

      // Fields are appended in a fixed order: lup, did, ver, vercode, osv, aid, tim, key, gaid,
      // then the locale entries. Each one ends with a semicolon.
      authorization += "did=" + model + ";";
      authorization += "ver=" + version + ";";
      authorization += "vercode=" + versionCode + ";";
      authorization += "osv=" + androidVer + ";";
      authorization += "aid=" + deviceId + ";";
      authorization += "tim=" + upperUnixTime + ";";
      authorization += "key=" + hash + ";";
      authorization += "gaid=" + AppUtils.getAdvertisingId(context) + ";";

      // With getLocaleParams this adds one entry, giving a value like
      // res=...;lup=...;...;gaid=...;loc=id-id;. A null map adds nothing.
      if (localeParams != null) {
        for (String key : localeParams.keySet()) {
          authorization += String.format("%s=%s;", key, localeParams.get(key));
        }
      }
    }

    linkedHashMap.put("Authorization", authorization);

    // Logs only that the header was set, not its content, unlike the User-Agent log above.
    AppLogger.log("BabeHttpRequestFactory", "Authorization set");

    return linkedHashMap;
  }

  /**
   * Takes the short timeout pair (level 0) and passes poll through unchanged.
   */
  public ResultCode sendRequest(HttpRequest httpRequest, int method, Request2 requestParams, boolean poll) {
    return sendRequestWithTimeout(httpRequest, method, requestParams, poll, 0);
  }

  // timeoutLevel 0 uses the short timeouts, anything else the long ones
  private ResultCode sendRequestWithTimeout(HttpRequest httpRequest, int method, Request2 requestParams, boolean poll, int timeoutLevel) {
    // A null request or null params returns KErrNotReady without calling prepare or send. Any
    // prepare result other than KErrNone is returned as-is and nothing is sent.
    ResultCode code;
    if ((httpRequest == null) || (requestParams == null)) {
      code = ResultCode.KErrNotReady;
    } else {
      code = httpRequest.prepare(method, requestParams);
      if (code == ResultCode.KErrNone) {
        // Level 0 passes 3000 and 5000 as the two timeout arguments. Any other level passes 10000
        // for both.
        code = httpRequest.send(method, poll, timeoutLevel == 0 ? 3000 : 10000, timeoutLevel == 0 ? 5000 : 10000);
      }
    }
    return code;
  }

  /**
   * Shorthand for sendRequest with poll set to false, which means the short timeouts.
   */
  public ResultCode sendRequestDefault(HttpRequest httpRequest, int method, Request2 requestParams) {
    return sendRequest(httpRequest, method, requestParams, false);
  }

  /**
   * Uses the long timeout pair, 10000 and 10000, with poll set to false.
   */
  public ResultCode sendLongRequest(HttpRequest httpRequest, int method, Request2 requestParams) {
    return sendRequestWithTimeout(httpRequest, method, requestParams, false, 1);
  }


  /**
   * Unlike the builders below, this runs the fetch itself and returns the response. It is
   * synchronized on the instance, so two keyword fetches never overlap. A blank base URL returns a
   * KErrCancel response with a one-byte zero body and an empty string. The keyword is appended to
   * the path without encoding.
   */
  public synchronized Response2 fetchUrl(Context context, String keyword) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return new Response2(ResultCode.KErrCancel.getCode(), new byte[]{0}, "");
    } else {
      String url = getBaseUrl(context) + "/search/suggestion/string/" + keyword;
      GetRequest req = new GetRequest(url);
      req.getHeaders().putAll(getRequestHeaders(context));

      HttpFetcher http = new HttpFetcher(req, null);
      return http.execute(false);
    }
  }

  /**
   * Fetches the given URL exactly as passed, with no base-URL check and no User-Agent or
   * Authorization headers.
   */
  public synchronized Response2 fetchUrl(String url) {
    GetRequest req = new GetRequest(url);
    HttpFetcher http = new HttpFetcher(req, null);
    return http.execute(false);
  }

  /**
   * Returns the request unsent, or null when the base URL is blank, so callers must null-check.
   * Every parameter key and value is written to the log before the request is built.
   */
  public PostRequest postFavoriteStatus(Context context, Map<String, String> params) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {

      String url = getBaseUrl(context) + "/like";
      AppLogger.log("BabeHttpRequestFactory", "postFavStatus: " + url);
      for (String key : params.keySet()) {
        AppLogger.log("BabeHttpRequestFactory", String.format("postFavStatus param %s => %s", key, params.get(key)));
      }

      PostRequest request = new PostRequest(url, params);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }

  /**
   * Same null-or-request rule as the other POST builders. The params map goes into the request
   * body unchanged.
   */
  public PostRequest registerGcmId(Context context, Map<String, String> params) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/log/updateGcm";
      AppLogger.log("BabeHttpRequestFactory", "registerGcmId: " + url);

      PostRequest request = new PostRequest(url, params);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }

  /**
   * Mirrors registerGcmId but targets the unregister path.
   */
  public PostRequest unregisterGcmId(Context context, Map<String, String> params) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/log/unregGcm";
      AppLogger.log("BabeHttpRequestFactory", "unregisterGcmId: " + url);

      PostRequest request = new PostRequest(url, params);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }


  /**
   * With poll, "/polling" is placed before the resource, giving base/polling/comment. Without it
   * the path is base/comment.
   */
  public PostRequest submitComment(Context context, Map<String, String> params, boolean poll) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + (poll ? "/polling" : "") + "/comment";
      AppLogger.log("BabeHttpRequestFactory", "submitComment: " + url);

      PostRequest request = new PostRequest(url, params);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }

  /**
   * The numeric comment id is appended to the path, for example base/polling/getReplyComment/id/42
   * when poll is true.
   */
  public GetRequest retrieveReplyComments(Context context, long commentId, boolean poll) {

    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {

      String url = getBaseUrl(context) + (poll ? "/polling" : "") + "/getReplyComment/id/" + commentId;
      AppLogger.log("BabeHttpRequestFactory", "retrieveReplyComments: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * Posts the given params to base/commentStatus with the standard BABE headers.
   */
  public PostRequest postCommentStatus(Context context, Map<String, String> params) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {

      String url = getBaseUrl(context) + "/commentStatus";
      AppLogger.log("BabeHttpRequestFactory", "postCommentStatus: " + url);

      PostRequest request = new PostRequest(url, params);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }

  /**
   * The poll flag switches between base/polling/reportComment and base/reportComment.
   */
  public PostRequest reportComment(Context context, Map<String, String> params, boolean poll) {

    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + (poll ? "/polling" : "") + "/reportComment";
      AppLogger.log("BabeHttpRequestFactory", "reportComment: " + url);

      PostRequest request = new PostRequest(url, params);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }

  /**
   * With poll the id travels only in the body: base/polling/deleteComment. Without poll,
   * comment_id from params is also put in the path, as base/deleteComment/id/7. A missing
   * comment_id puts the text "null" in the path through string concatenation.
   */
  public PostRequest deleteComment(Context context, Map<String, String> params, boolean poll) {

    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + (poll ? "/polling" : "") + "/deleteComment" + (poll ? "" : "/id/" + params.get("comment_id"));
      AppLogger.log("BabeHttpRequestFactory", "deleteComment: " + url);

      PostRequest request = new PostRequest(url, params);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * Uses the keyed base URL rather than the selected one. Page 1 adds /field/title, page 2 adds
   * /field/source, and any other page adds no field suffix. For example, tag x, getNew true,
   * testApi false, lastId null and page 1 give
   * base/search/tags/tag/x/getNew/1/type/<listType>/perPage/20/field/title. The page size is fixed
   * at 20.
   */
  public GetRequest searchByTag(Context context, String key, String tag, boolean getNew, int page, String lastId, boolean testApi) {
    if (getBaseUrlForKey(context, key).trim().isEmpty()) {
      return null;
    } else {
      String appendix = "";
      if (page == 1) {
        appendix = "/field/title";
      } else if (page == 2) {
        appendix = "/field/source";
      }

      String url = getBaseUrlForKey(context, key) + "/search/tags/tag/" + tag + "/getNew/" + (getNew ? "1" : "0");
      url += "/type/" + (testApi ? "1" : Managers.getPrefManager().getListType());
      url += lastId == null ? "" : "/lastPos/" + lastId;
      url += "/perPage/" + 20;
      url += appendix;

      AppLogger.log("BabeHttpRequestFactory", "doSearch: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * Builds the same path shape as searchByTag, keyed by publisher id. It has no field suffix, and
   * lastPos is added only when lastPostId is non-null.
   */
  public GetRequest searchByPublisher(Context context, String key, String publisherId, boolean getNew, String lastPostId, boolean testApi) {

    if (getBaseUrlForKey(context, key).trim().isEmpty()) {
      return null;
    } else {

      String url = getBaseUrlForKey(context, key) + "/search/publisher/id/" + publisherId + "/getNew/" + (getNew ? "1" : "0");
      url += "/type/" + (testApi ? "1" : Managers.getPrefManager().getListType());
      url += lastPostId == null ? "" : "/lastPos/" + lastPostId;
      url += "/perPage/" + 20;

      AppLogger.log("BabeHttpRequestFactory", "doSearchPublisher: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }

  /**
   * Same /data/mostDownload path as retrieveMostDownloaded but with id 1, plus the app's version
   * code, for example /id/1/ver/123.
   */
  public GetRequest retrieveAppOfTheDay(Context context) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/data/mostDownload/id/1/ver/" + AppUtils.getVersionCode(context);
      AppLogger.log("BabeHttpRequestFactory", "retrieveAppOfTheDay: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }

  /**
   * Uses id 2 and, unlike the id 1 variant, sends no version segment.
   */
  public GetRequest retrieveMostDownloaded(Context context) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/data/mostDownload/id/2";
      AppLogger.log("BabeHttpRequestFactory", "retrieveMostDownloaded: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * Ends the path with /data.json after the numeric user id.
   */
  public GetRequest retrieveUserProfile(Context context, long userId) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/profile/detailUser/userId/" + userId + "/data.json";
      AppLogger.log("BabeHttpRequestFactory", "retrieveUserProfile: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * The post id is appended directly after /movie/detailMovie/.
   */
  public GetRequest retrieveFilmSynopsis(Context context, long postId) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/movie/detailMovie/" + postId;
      AppLogger.log("BabeHttpRequestFactory", "retrieveFilmSinopsis: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * Builds base/movie/listKota/<postId> with the standard headers.
   */
  public GetRequest retrieveFilmListKota(Context context, long postId) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/movie/listKota/" + postId;
      AppLogger.log("BabeHttpRequestFactory", "retrieveFilmListKota: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * city must be non-null. Only spaces are replaced with %20, and every other character goes into
   * the path unchanged. For example, "Kota Baru" becomes Kota%20Baru.
   */
  public GetRequest retrieveFilmListTheater(Context context, long postId, String city) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      city = city.replace(" ", "%20");
      String url = getBaseUrl(context) + "/movie/listTheater/" + postId + "/" + city;
      AppLogger.log("BabeHttpRequestFactory", "retrieveFilmListTheater: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * Appends the numeric theater id to /movie/detailTheater/.
   */
  public GetRequest retrieveFilmTheaterDetail(Context context, long theaterId) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/movie/detailTheater/" + theaterId;
      AppLogger.log("BabeHttpRequestFactory", "retrieveFilmTheaterDetail: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * The only builder using CDN headers. It sends user-agent variant 0's counterpart (variant 1)
   * and an Authorization of just res=<qualifier>;, with no device, time or hash fields.
   */
  public GetRequest getTop5Categories(Context context) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/data/top5";
      AppLogger.log("BabeHttpRequestFactory", "getTop5Categories: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(buildHeaders(context, null, Endpoint.CDN, null));

      return request;
    }
  }

  /**
   * Sent as a POST with the params body, even though it reads data.
   */
  public PostRequest retrieveVisibleCategories(Context context, Map<String, String> params) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/profile/categories";
      AppLogger.log("BabeHttpRequestFactory", "retrieveVisibleCategories: " + url);

      PostRequest request = new PostRequest(url, params);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }

  /**
   * Posts the updated selection to /profile/categoriesUpdate with the standard BABE headers.
   */
  public PostRequest saveVisibleCategories(Context context, Map<String, String> params) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {

      String url = getBaseUrl(context) + "/profile/categoriesUpdate";
      AppLogger.log("BabeHttpRequestFactory", "saveVisibleCategories: " + url);

      PostRequest request = new PostRequest(url, params);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }

  /**
   * The log label reads clearHistory while the path is /deleteViewHistory.
   */
  public PostRequest clearViewHistory(Context context, Map<String, String> params) {

    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/deleteViewHistory";
      AppLogger.log("BabeHttpRequestFactory", "clearHistory: " + url);

      PostRequest request = new PostRequest(url, params);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * Login params go in the POST body. Their values are not logged here, unlike in
   * postFavoriteStatus.
   */
  public PostRequest login(Context context, Map<String, String> params) {

    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/login";
      AppLogger.log("BabeHttpRequestFactory", "login: " + url);

      PostRequest request = new PostRequest(url, params);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * The report map is passed through as the POST body unchanged.
   */
  public PostRequest submitCrashReport(Context context, Map<String, String> report) {

    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/log/crash";
      AppLogger.log("BabeHttpRequestFactory", "crashReport: " + url);

      PostRequest request = new PostRequest(url, report);
      request.getHeaders().putAll(getRequestHeaders(context));

      return request;
    }
  }

  /**
   * poll forces type 1 instead of the stored list type. needRefresh equal to exactly 1 adds
   * /shortDesc/1/getNew/1, and any other value adds /getNew/0. For example, id 5, poll false,
   * lastId null and needRefresh 1 give
   * base/event/id/5/type/<listType>/shortDesc/1/getNew/1/data.json.
   */
  public GetRequest retrieveNewsShortDesc(Context context, int id, String lastId, boolean poll, int needRefresh) {

    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String url = getBaseUrl(context) + "/event/id/" + id;
      url += "/type/" + (poll ? "1" : Managers.getPrefManager().getListType());
      url += needRefresh==1?"/shortDesc/1/getNew/1":"/getNew/0";
      url += lastId == null ? "" : "/lastPos/" + lastId;
      url += "/data.json";

      AppLogger.log("BabeHttpRequestFactory", "retrieveNewsShortDesc: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }

  /**
   * The base URL is read once more and reused for the path. A null keyword builds the focus path,
   * and any non-null keyword, even an empty one, builds the search path with the keyword inserted
   * raw.
   */
  public GetRequest retrieveCategoryFocusItems(Context context, String keyword, int categoryId) {
    if (getBaseUrl(context).trim().isEmpty()) {
      return null;
    } else {
      String baseUrl = getBaseUrl(context);

      String url;
      if (keyword == null) {
        url = baseUrl + "/category/focus/" + categoryId + "/data.json";
      } else {
        url = baseUrl + "/category/search/categoryId/" + categoryId + "/keyword/" + keyword + "/data.json";
      }

      AppLogger.log("BabeHttpRequestFactory", "retrieveCategoryFocusItems: " + url);

      GetRequest request = new GetRequest(url);
      request.getHeaders().putAll(getRequestHeaders(context));
      return request;
    }
  }

}
