/*
 * Holds a private copy of the category list plus a separate category built in code for id 3, and
 * fetches remote lists for them. Requests go out either through BabeApiClient, whose
 * ResponseListener gets a status and a string, or through HttpRequest, whose TaskListener gets a
 * Response2. Both feed a handleResponse overload that dispatches on an integer type constant. That
 * constant decides which callback interface the untyped callback object is cast to, so callers
 * must pass the matching interface. getContents marks items as read or saved from the local
 * ContentRepository before returning the live lists, and onTrimMemory can shorten those lists.
 */
package id.co.quavinia.core;

import android.content.ComponentCallbacks2;
import android.content.Context;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.ads.AdViewFactory;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.core.model.content.JAdsContent;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.core.model.content.JNewsContent;
import id.co.quavinia.data.ContentRepository;
import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.AppUtils;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.Managers;
import id.co.quavinia.util.PopupHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContentManager2
{
    public interface ContentCallback
    {
        void onResult(ErrorCode err, List<JContentItem> items);
    }

    public interface AdsCallback
    {
        void onResult(ErrorCode err, List<JAdsContent> items);
    }

    public interface TopCommentsCallback
    {
        void onResult(ErrorCode err, List<ArticleComment> items);
    }

    /**
     * These constants tag each request so handleResponse and notifyFailure know how to parse the
     * body and which callback interface to cast to. typeLatest also equals the id given to
     * latestCategory.
     */
    private final int typeEditorChoice = 2;
    private final int typeLatest = 3;
    private final int typeTopComment = 4;
    private final int typeRecommended = 5;
    private final int typeTrending = 6;
    private final int typeMostDownloaded = 7;

    private List<Category> categories;
    /**
     * Replaced by the parsed list whenever a typeLatest response succeeds. setContents and
     * clearContents act on the same reference.
     */
    private List<JContentItem> contents;
    private Category latestCategory;
    private final Context context;

    /**
     * Keeps the last non-empty top-comment list. An empty or null parse result leaves the previous
     * value, which starts as null.
     */
    private List<ArticleComment> topComments;
    private int currentPage;
    private int latestVersionCode;

    /**
     * Trims only when the preference manager's tryTrimMemory(8) allows it and the level is at
     * least TRIM_MEMORY_COMPLETE. Only the category list is trimmed, not latestCategory.
     */
    public void onTrimMemory(int level)
    {
        if (Managers.getPrefManager().tryTrimMemory(8))
        {
            if ((level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE))
            {
                trimCategories(categories);
            }
        }
    }

    /**
     * Any category holding more than 20 items is cut to its first 10. For example, 25 items become
     * items 0 to 9. Categories with 20 or fewer are left alone.
     */
    private void trimCategories(List<Category> categories)
    {
        if (categories != null)
        {
            for (Category c : categories)
            {
                if (c.getContents().size() > 20)
                {
                    // The sublist is copied first because subList is a view of the same list.
                    // Clearing the list would otherwise discard the items about to be re-added.
                    ArrayList list = new ArrayList<>(c.getContents().subList(0, 10));

                    c.getContents().clear();
                    c.getContents().addAll(list);
                }
            }
        }
    }

    public ContentManager2(Context context, List<Category> categories)
    {
        super();
        // context must be set before setCategories, because setCategories reads getContext() to
        // build the title of latestCategory.
        this.context = context;
        setCategories(categories);

        contents = new ArrayList<>();
    }

    /**
     * On 200, dispatches on type, then delivers to the callback. A 403 reports EErrAccessDenied.
     * Any other status, or any exception or OutOfMemoryError while handling a 200, reports
     * EErrBadResponse through notifyFailure.
     */
    private void handleResponse(int type, Object callback, int statusCode, String string)
    {
        if (statusCode == 403)
        {
            AppLogger.log("JJalanUmumManager", "responseHandler: 403");
            notifyFailure(callback, type, 403);
        }
        else if (statusCode == HttpURLConnection.HTTP_OK)
        {
            try
            {
                AppLogger.log("JJalanUmumManager", "responseHandler json: " + string);
                if (type == typeEditorChoice)
                {
                    AppLogger.log("JJalanUmumManager", "responseHandler - Editor choice");
                }
                else if (type == typeLatest)
                {
                    AppLogger.log("JJalanUmumManager", "responseHandler - beritaku");
                    // Stores the latest list in the contents field. The callback below receives a
                    // second, separate parse of the same text.
                    contents = JNewsContent.parseContentList(string);
                    try
                    {
                        if (PopupHelper.isActivityAlive(context))
                        {
                            // Writes the raw response to the cache file only when the activity is
                            // alive and the file is currently blank, so the first saved copy is
                            // kept. Failures here are swallowed so the callback still runs.
                            if (AppUtils.readFromFile(context, "recommended_content_list.json").trim().equals(""))
                            {
                                AppUtils.saveToFile(context, "recommended_content_list.json", string);
                            }
                        }
                    }
                    catch (Exception | OutOfMemoryError e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (type == typeTopComment)
                {
                    AppLogger.log("JJalanUmumManager", "responseHandler - top comment");

                    try
                    {
                        List<ArticleComment> list = ArticleComment.parseTopComments(string);
                        if (list != null && list.size() > 0)
                        {
                            topComments = new ArrayList<>(list);
                        }
                        if (callback != null)
                        {
                            AppLogger.log("JJalanUmumManager", "responseHandler - trigger call back");
                            ((ContentManager2.TopCommentsCallback) callback).onResult(ErrorCode.EErrNone, topComments);
                        }
                    }
                    catch (Exception | OutOfMemoryError e)
                    {
                        AppLogger.log("JJalanUmumManager", "responseHandler - top comment exception: " + e.getMessage());
                        notifyFailure(callback, type, 0);
                    }
                }
                else if (type == typeMostDownloaded)
                {
                    AppLogger.log("JJalanUmumManager", "responseHandler - most downloaded app");
                    List<JAdsContent> adsContents = new ArrayList<>();

                    // Only an "ads" array is read, and it is built for the article-list placement.
                    // When the key is absent or the builder returns null, the callback gets an
                    // empty list.
                    JSONObject jObj = new JSONObject(string);

                    if (jObj.has("ads"))
                    {
                        ArrayList<JAdsContent> bAds = AdViewFactory.buildItemList
                                (
                                        jObj.getJSONArray("ads"),
                                        AdViewFactory.AdPlacement.KArticleList
                                );

                        if (bAds != null)
                        {
                            adsContents.addAll(bAds);
                        }
                    }

                    ((AdsCallback) callback).onResult(ErrorCode.EErrNone, adsContents);
                }

                // Top-comment and most-downloaded results were already delivered above with their
                // own callback types. Every other type, including editor choice and latest, gets a
                // ContentCallback. For those two types the else branch logs "call back is null"
                // even though a callback exists.
                if (callback != null && type != typeTopComment && type != typeMostDownloaded)
                {//top comment and most downloaded call back is called
                    AppLogger.log("JJalanUmumManager", "responseHandler - trigger call back");
                    ((ContentManager2.ContentCallback) callback).onResult(ErrorCode.EErrNone, JNewsContent.parseContentList(string));
                }
                else
                {
                    AppLogger.log("JJalanUmumManager", "responseHandler - call back is null");
                }
            }
            catch (Exception | OutOfMemoryError e)
            {
                e.printStackTrace();
                AppLogger.log("JJalanUmumManager", "responseHandler - exception: " + e.getMessage());
                notifyFailure(callback, type, 0);
            }
        }
        else
        {
            AppLogger.log("JJalanUmumManager", "responseHandler -  status code: " + statusCode);
            notifyFailure(callback, type, 0);
        }
    }

    /**
     * Follows the same flow as the string overload but reads status and body from a Response2. The
     * body bytes are decoded with new String, which uses the platform default charset.
     */
    private void handleResponse(int type, Object callback, Response2 response)
    {
        if (response.getStatusCode() == 403)
        {
            AppLogger.log("JJalanUmumManager", "responseHandler: 403");
            notifyFailure(callback, type, 403);
        }
        else if (response.getStatusCode() == HttpURLConnection.HTTP_OK)
        {
            try
            {
                String string = null;
                string = new String(response.getBody());

                AppLogger.log("JJalanUmumManager", "responseHandler json: " + string);
                if (type == typeEditorChoice)
                {
                    AppLogger.log("JJalanUmumManager", "responseHandler - Editor choice");
                }
                else if (type == typeLatest)
                {
                    AppLogger.log("JJalanUmumManager", "responseHandler - beritaku");
                    contents = JNewsContent.parseContentList(string);
                    try
                    {
                        if (PopupHelper.isActivityAlive(context))
                        {
                            if (AppUtils.readFromFile(context, "recommended_content_list.json").trim().equals(""))
                            {
                                AppUtils.saveToFile(context, "recommended_content_list.json", string);
                            }
                        }
                    }
                    catch (Exception | OutOfMemoryError e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (type == typeTopComment)
                {
                    AppLogger.log("JJalanUmumManager", "responseHandler - top comment");

                    try
                    {
                        // The body is decoded again here instead of reusing string, and the same
                        // happens in the most-downloaded branch.
                        List<ArticleComment> list = ArticleComment.parseTopComments(new String(response.getBody()));
                        if (list != null && list.size() > 0)
                        {
                            topComments = new ArrayList<>(list);
                        }
                        if (callback != null)
                        {
                            AppLogger.log("JJalanUmumManager", "responseHandler - trigger call back");
                            ((ContentManager2.TopCommentsCallback) callback).onResult(ErrorCode.EErrNone, topComments);
                        }
                    }
                    catch (Exception | OutOfMemoryError e)
                    {
                        AppLogger.log("JJalanUmumManager", "responseHandler - top comment exception: " + e.getMessage());
                        notifyFailure(callback, type, 0);
                    }

                }
                else if (type == typeMostDownloaded)
                {
                    AppLogger.log("JJalanUmumManager", "responseHandler - most downloaded app");
                    List<JAdsContent> adsContents = new ArrayList<>();

                    String st = new String(response.getBody());

                    JSONObject jObj = new JSONObject(st);

                    if (jObj.has("ads"))
                    {
                        ArrayList<JAdsContent> bAds = AdViewFactory.buildItemList
                                (
                                        jObj.getJSONArray("ads"),
                                        AdViewFactory.AdPlacement.KArticleList
                                );

                        if (bAds != null)
                        {
                            adsContents.addAll(bAds);
                        }
                    }

                    ((AdsCallback) callback).onResult(ErrorCode.EErrNone, adsContents);
                }

                if (callback != null && type != typeTopComment && type != typeMostDownloaded)
                {//top comment and most downloaded call back is called
                    AppLogger.log("JJalanUmumManager", "responseHandler - trigger call back");
                    ((ContentManager2.ContentCallback) callback).onResult(ErrorCode.EErrNone, JNewsContent.parseContentList(string));
                }
                else
                {
                    AppLogger.log("JJalanUmumManager", "responseHandler - call back is null");
                }
            }
            catch (Exception | OutOfMemoryError e)
            {
                e.printStackTrace();
                AppLogger.log("JJalanUmumManager", "responseHandler - exception: " + e.getMessage());
                notifyFailure(callback, type, 0);
            }
        }
        else
        {
            AppLogger.log("JJalanUmumManager", "responseHandler -  status code: " + response.getStatusCode());
            notifyFailure(callback, type, 0);
        }
    }

    /**
     * Sends an empty list of the type the callback expects. A 403 becomes EErrAccessDenied and any
     * other code becomes EErrBadResponse. The most-downloaded type is always reported with
     * EErrNone, so its callers see only an empty result. A null callback sends nothing.
     */
    private void notifyFailure(Object callback, int type, int statusCode)
    {
        ErrorCode error = ErrorCode.EErrBadResponse;
        if (statusCode == 403)
        {
            error = ErrorCode.EErrAccessDenied;
        }

        if (callback != null)
            switch (type)
            {
                case typeTopComment:
                    if (callback != null)
                    {
                        ((TopCommentsCallback) callback).onResult(error, new ArrayList<ArticleComment>());
                    }
                    break;

                case typeMostDownloaded:
                    if (callback != null)
                    {
                        ((AdsCallback) callback).onResult(ErrorCode.EErrNone, new ArrayList<JAdsContent>());
                    }
                    break;

                default:
                    if (callback != null)
                    {
                        ((ContentCallback) callback).onResult(error, new ArrayList<JContentItem>());
                    }
                    break;
            }
    }

    /**
     * Adapts BabeApiClient results to handleResponse and delivers at most once.
     */
    private class ResponseListener implements BabeApiClient.ResultCallback
    {
        private final int type;
        private Object callback;

        ResponseListener(int type, Object callback)
        {
            this.type = type;
            this.callback = callback;
        }

        @Override
        public void onResult(int statusCode, String string)
        {
            AppLogger.log("JJalanUmumManager", "OnComplete status: " + statusCode);
            if (callback != null)
            {
                handleResponse(type, callback, statusCode, string);
                // The callback is dropped after the first result, so any later onResult on this
                // listener is ignored.
                callback = null;
            }
        }
    }

    /**
     * Adapts HttpRequest completion to the Response2 overload of handleResponse and, like
     * ResponseListener, clears its target after the first delivery.
     */
    private class TaskListener implements HttpManagerObserver
    {
        final private int taskType;
        private Object callbackTarget;

        TaskListener(int taskType, Object callbackTarget)
        {
            super();
            this.taskType = taskType;
            this.callbackTarget = callbackTarget;
        }

        @Override
        public void onComplete(HttpRequest request, int task, Response2 response)
        {
            AppLogger.log("JJalanUmumManager", "OnComplete status: " + response.getStatusCode());
            AppLogger.log("JJalanUmumManager", "OnComplete task: " + task);
            if (callbackTarget != null)
            {
                handleResponse(taskType, callbackTarget, response);
                callbackTarget = null;
            }
        }

        @Override
        public void onProgress(HttpRequest request, int task, double progress)
        {
        }

        /**
         * Both onProgress and onFailure do nothing, so a caller hears back only when onComplete
         * fires.
         */
        @Override
        public void onFailure(HttpRequest request, int task)
        {
        }
    }

    /**
     * Each category is stored as a copy, so selection, priority and loaded contents here never
     * touch the caller's objects. The copies start with empty content lists. latestCategory is
     * rebuilt on every call, which also discards its contents.
     */
    public void setCategories(List<Category> categories)
    {
        this.categories = new ArrayList<>();
        for (Category category : categories)
        {
            Category newCategory = category.copy();
            this.categories.add(newCategory);
        }

        AppLogger.log("JJalanUmumManager", "categories size: " + this.categories.size());

        // latestCategory uses id typeLatest (3), is selected by default, has priority 0 and has a
        // fixed header color. It is not part of the categories list.
        latestCategory = new Category(typeLatest, (byte) 0, CategoryMenuItem.getCategoryTitle(getContext(), typeLatest), "default", true, 0, "#3598DB", (byte) 0);
    }

    /**
     * Marks items as read and saved first, then returns the live list rather than a copy, so
     * callers see and affect the stored items. Id 3 always uses latestCategory. Other ids use the
     * first matching category, and an unknown id gets a new empty list.
     */
    public List<JContentItem> getContents(int category)
    {
        applyReadStatus(category);
        applyBookmarkStatus(category);
        if (category != typeLatest)
        {
            for (Category cat : categories)
            {
                if (cat.getId() == category)
                    return cat.getContents();
            }
        }
        else
        {
            return latestCategory.getContents();
        }
        return new ArrayList<>();
    }

    /**
     * Opens its own repository for the call and closes it at the end. Flags are only ever set to
     * true, never cleared, so an item removed from history stays marked as read in memory.
     */
    private void applyReadStatus(int category)
    {
        ContentRepository repository = new ContentRepository(getContext());
        repository.open();

        if (category == typeLatest)
        {
            for (int i = 0; i < latestCategory.getContents().size(); i++)
            {
                if (latestCategory.getContents().get(i) instanceof JNewsContent)
                    if (repository.isContentInHistory((JNewsContent) latestCategory.getContents().get(i)))
                    {
                        ((JNewsContent) latestCategory.getContents().get(i)).setRead(true);
                    }
            }

        }
        else
        {
            for (Category cat : categories)
            {
                if (cat.getId() == category)
                {
                    for (int i = 0; i < cat.getContents().size(); i++)
                    {
                        if (cat.getContents().get(i) instanceof JNewsContent)
                            if (repository.isContentInHistory((JNewsContent) cat.getContents().get(i)))
                            {
                                ((JNewsContent) cat.getContents().get(i)).setRead(true);
                            }
                    }
                }
            }
        }

        repository.close();
    }

    /**
     * Opens and closes its own repository like applyReadStatus. The latest list is filtered with
     * instanceof, while other categories are filtered by content type 0 before the cast.
     */
    private void applyBookmarkStatus(int category)
    {
        ContentRepository repository = new ContentRepository(getContext());
        repository.open();

        if (category == typeLatest)
        {
            for (int i = 0; i < latestCategory.getContents().size(); i++)
            {
                if (latestCategory.getContents().get(i) instanceof JNewsContent)
                    if (repository.isContentFavorite((JNewsContent) latestCategory.getContents().get(i)))
                    {
                        ((JNewsContent) latestCategory.getContents().get(i)).setSaved(true);
                    }
            }

        }
        else
        {
            for (Category cat : categories)
            {
                if (cat.getId() == category)
                {
                    for (int i = 0; i < cat.getContents().size(); i++)
                    {
                        JContentItem item = cat.getContents().get(i);
                        // only news items (content type 0) can be favorites
                        if (item.getContentType() == 0)
                        {
                            if (repository.isContentFavorite(((JNewsContent) item)))
                            {
                                ((JNewsContent) item).setSaved(true);
                            }
                        }
                    }
                }
            }
        }

        repository.close();
    }

    /**
     * The response is routed as typeMostDownloaded, so cb receives the ads built from the "ads"
     * array.
     */
    public void fetchMostDownloaded(AdsCallback cb)
    {
        HttpRequest task = null;
        task = new HttpRequest(1, new TaskListener(typeMostDownloaded, cb));

        BabeRequestFactory requestFactory = BabeRequestFactory.getInstance();

        requestFactory.sendRequest(task, 0, requestFactory.retrieveAppOfTheDay(getContext()), true);
    }

    /**
     * Same flow as fetchMostDownloaded, except that the request body comes from
     * retrieveMostDownloaded instead of retrieveAppOfTheDay.
     */
    public void fetchMostDownloadedOffline(ContentManager2.AdsCallback cb)
    {
        HttpRequest task = null;
        task = new HttpRequest(1, new ContentManager2.TaskListener(typeMostDownloaded, cb));

        BabeRequestFactory requestFactory = BabeRequestFactory.getInstance();

        requestFactory.sendRequest(task, 0, requestFactory.retrieveMostDownloaded(getContext()), true);
    }

    /**
     * Requests the favorite-article list for the stored user id, tagged as typeRecommended, so the
     * result reaches callback as a ContentCallback. force is passed to the client unchanged.
     */
    public void loadRecent(ContentCallback callback, boolean force)
    {
        BabeApiClient.getInstance(context).getFavoriteArticles(Managers.getPrefManager().getUserId(), force, new ResponseListener(typeRecommended, callback));
    }

    /**
     * Requests the history-article list for the stored user id, tagged as typeTrending, and
     * delivers it through the default ContentCallback path.
     */
    public void loadPopular(ContentCallback callback, boolean force)
    {
        BabeApiClient.getInstance(context).getHistoryArticles(Managers.getPrefManager().getUserId(), force, new ResponseListener(typeTrending, callback));
    }

    public void loadTopComments(TopCommentsCallback cb)
    {
        BabeApiClient.getInstance(getContext()).getTopComments(new ResponseListener(typeTopComment, cb));
    }

    public int getCurrentPage()
    {
        return currentPage;
    }

    public void setCurrentPage(int currentPage)
    {
        this.currentPage = currentPage;
    }

    public int getLatestVersionCode()
    {
        return latestVersionCode;
    }

    public void setLatestVersionCode(int latestVersionCode)
    {
        this.latestVersionCode = latestVersionCode;
    }

    /**
     * Stores the caller's list by reference, so later changes by either side, including
     * clearContents, affect both.
     */
    public void setContents(List<JContentItem> contents)
    {
        this.contents = contents;
    }

    /**
     * Empties the current list in place rather than replacing it. Any holder of the same reference
     * also sees it empty, and a null list is left as null.
     */
    public void clearContents()
    {
        if (this.contents != null && !this.contents.isEmpty())
        {
            this.contents.clear();
        }
    }

    private Context getContext()
    {
        return context;
    }
}
