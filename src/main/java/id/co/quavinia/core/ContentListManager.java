/*
 * Singleton that loads news feeds through BabeApiClient and feeds parsed items to a
 * ContentCallback. Each load method first sets the shared requestType and passes that feed's
 * stored cursor. It then wraps the listener in a ResponseCallback, which captures requestType when
 * it is created. On a 200 reply with at least one parsed item, the callback puts its captured type
 * back into requestType and calls savePosition, which files the reply's pos under that type. The
 * reset methods clear groups of cursors so the next load of those feeds starts from the first
 * page.
 */
package id.co.quavinia.core;

import android.content.Context;

import id.co.quavinia.core.callback.ContentCallback;
import id.co.quavinia.core.loader.BabeApiClient;
import id.co.quavinia.core.model.content.JContentItem;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.Managers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a paging cursor per feed so each load continues where the last response left off. Each
 * response stores its cursor under the request type that was current when its load started.
 */
public class ContentListManager {

    /**
     * Created on the first getInstance call; resetAll nulls it, so the next getInstance call
     * builds a fresh manager.
     */
    private static ContentListManager instance;

    private ContentListManager() {
    }

    public static ContentListManager getInstance() {
        if (instance == null) {
            instance = new ContentListManager();
        }

        return instance;
    }

    /**
     * A null cursor is passed as is on the first load; savePosition replaces a cursor only with a
     * non-blank pos.
     */
    private String categoryPos;
    private String latestPos;
    private String popularPos;
    private String bannerPos;
    private String categoryPopularPos;
    private String categoryLatestPos;
    private String categoryBannerPos;

    /**
     * Shared scratch value set by every load method; savePosition branches on it to pick the field
     * to update.
     */
    private int requestType;
    private final int typeCategory = 0;
    private final int typeLatest = 1;
    private final int typePopular = 2;
    private final int typeBanner = 3;
    private final int typeCategoryLatest = 4;
    private final int typeCategoryPopular = 5;
    private final int typeCategoryBanner = 6;
    /**
     * typeAll has no branch in savePosition, so loads of this type never store a cursor.
     */
    private final int typeAll = 7;

    /**
     * Keeps its cursor in categoryBannerPos under typeCategoryBanner and fetches the KTerkini tab
     * for catId. The date is the current time formatted by the default SimpleDateFormat instance.
     */
    public void loadLatestPage(Context context,int catId, int limit, ContentCallback listener){
        requestType = typeCategoryBanner;
        Date now = Calendar.getInstance().getTime();
        String date = SimpleDateFormat.getInstance().format(now);
        BabeApiClient.getInstance(context).getNewsByCategory(catId,date,categoryBannerPos,limit, Category.CategoryTab.KTerkini, new ResponseCallback(listener));
    }

    /**
     * KPopuler uses categoryPopularPos; any other tab, including null, uses categoryLatestPos and
     * typeCategoryLatest.
     */
    public void loadSortedPage(Context context, int catId, int limit, Category.CategoryTab type, ContentCallback listener){
        Date now = Calendar.getInstance().getTime();
        String date = SimpleDateFormat.getInstance().format(now);


        if (type == Category.CategoryTab.KPopuler) {
            requestType = typeCategoryPopular;
            BabeApiClient.getInstance(context).getNewsByCategory(catId,date,categoryPopularPos,limit, type, new ResponseCallback(listener));
        }
        else {
            requestType = typeCategoryLatest;
            BabeApiClient.getInstance(context).getNewsByCategory(catId,date,categoryLatestPos,limit, type, new ResponseCallback(listener));
        }
    }

    /**
     * Sends the ids from getSignificantCategories(5, false) with categoryPos; a null result
     * becomes an empty list, so an empty id array is sent.
     */
    public void loadCategoryItems(Context context, int limit, ContentCallback listener) {
        requestType = typeCategory;

        List<Category> catList = Managers.getSettingsManager().getSignificantCategories(5, false);
        if (catList == null) {
            catList = new ArrayList<>();
        }

        int[] catId = new int[catList.size()];

        for (int i = 0; i < catList.size(); i++) {
            catId[i] = catList.get(i).getId();
        }

        BabeApiClient.getInstance(context).getBeritaku(catId, limit, categoryPos, new ResponseCallback(listener));
    }

    /**
     * Uses the same category ids but sends no cursor, and typeAll means none is stored.
     */
    public void loadAllCategoryItems(Context context, ContentCallback listener) {
        requestType = typeAll;

        List<Category> catList = Managers.getSettingsManager().getSignificantCategories(5, false);
        if (catList == null) {
            catList = new ArrayList<>();
        }

        int[] catId = new int[catList.size()];

        for (int i = 0; i < catList.size(); i++) {
            catId[i] = catList.get(i).getId();
        }

        BabeApiClient.getInstance(context).getExitArticles(catId, new ResponseCallback(listener));
    }

    /**
     * Category id 3 is fixed here; the KTerkini tab pages with latestPos.
     */
    public void loadLatest(Context context, int limit, ContentCallback listener) {
        requestType = typeLatest;
        Date now = Calendar.getInstance().getTime();
        String date = SimpleDateFormat.getInstance().format(now);
        BabeApiClient.getInstance(context).getNewsByCategory(3, date, latestPos, limit, Category.CategoryTab.KTerkini, new ResponseCallback(listener));
    }

    /**
     * Same fixed category id 3, but the KPopuler tab pages with popularPos.
     */
    public void loadPopular(Context context, int limit, ContentCallback listener) {
        requestType = typePopular;
        Date now = Calendar.getInstance().getTime();
        String date = SimpleDateFormat.getInstance().format(now);
        BabeApiClient.getInstance(context).getNewsByCategory(3, date, popularPos, limit, Category.CategoryTab.KPopuler, new ResponseCallback(listener));
    }

    /**
     * Pages by bannerPos and, unlike the news-by-category loads, passes no date.
     */
    public void loadBanner(Context context, int limit, ContentCallback listener) {
        requestType = typeBanner;
        BabeApiClient.getInstance(context).getLocalArticles(bannerPos, limit, new ResponseCallback(listener));
    }

    /**
     * Clears every cursor and drops the singleton; requestType is left as it was.
     */
    public void resetAll() {
        categoryPos = null;
        latestPos = null;
        popularPos = null;
        bannerPos = null;
        categoryPopularPos = null;
        categoryLatestPos = null;
        categoryBannerPos = null;
        instance = null;
    }

    /**
     * A missing or whitespace-only pos leaves the stored cursor as it was. For example,
     * requestType 2 with a reply whose pos is "abc" sets popularPos to "abc".
     */
    private void savePosition(JSONObject response){
        try {
            if (response.has("pos") && !response.getString("pos").trim().equals("")){
                if (requestType == typeCategory){
                    categoryPos = response.getString("pos");
                }
                else if (requestType == typeLatest){
                    latestPos = response.getString("pos");
                }
                else if (requestType == typePopular){
                    popularPos = response.getString("pos");
                }
                else if (requestType == typeBanner){
                    bannerPos = response.getString("pos");
                }
                else if (requestType == typeCategoryPopular){
                    categoryPopularPos = response.getString("pos");
                }
                else if (requestType == typeCategoryLatest){
                    categoryLatestPos = response.getString("pos");
                }
                else if (requestType == typeCategoryBanner){
                    categoryBannerPos = response.getString("pos");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void resetBannerPos(){
        bannerPos = null;
    }

    /**
     * Clears only the category latest and popular cursors; categoryBannerPos is kept.
     */
    public void resetPopularPos(){
        categoryLatestPos = null;
        categoryPopularPos = null;
    }

    /**
     * Clears the latest, popular, banner and category cursors; the per-category cursors are left
     * as they were.
     */
    public void resetLatestPos(){
        latestPos = null;
        popularPos = null;
        bannerPos = null;
        categoryPos = null;
    }

    //=================================================================================
    // LISTENERS
    //=================================================================================

    private class ResponseCallback implements BabeApiClient.ResultCallback {
        /**
         * With a null listener, onResult skips everything, including the cursor update.
         */
        private final ContentCallback listener;
        /**
         * Captured at construction, so a later load that changes requestType does not redirect
         * this reply's cursor.
         */
        private final int type;

        public ResponseCallback(ContentCallback listener) {
            this.listener = listener;
            this.type = requestType;
        }

        /**
         * A non-200 status reports EErrBadResponse. Otherwise the entries under items are parsed,
         * null results are skipped, and the list is delivered; a reply without items delivers an
         * empty list. Parse, memory and other failures map to separate error codes.
         */
        @Override
        public void onResult(int status, String data) {
            if (listener != null) {
                if (status != 200) {
                    listener.onSingleLoaded(ErrorCode.EErrBadResponse);
                } else {
                    try {
                        JSONObject json = new JSONObject(data);
                        List<JContentItem> items = new ArrayList<>();

                        // parse response
                        if (json.has("items")) {
                            JSONArray itemArray = json.getJSONArray("items");
                            for (int idx = 0; idx < itemArray.length(); idx++) {
                                JContentItem item = JContentItem.fromJson(itemArray.getJSONObject(idx));
                                if (item != null) {
                                    items.add(item);
                                }
                            }

                            // An empty page leaves the cursor as it was, so the next load asks
                            // from the same point again.
                            if (items.size() > 0){
                                // Restores the type this request was made with, since later loads
                                // may have changed requestType; requestType keeps this value
                                // afterwards.
                                requestType = type;
                                savePosition(json);
                            }
                        }

                        // deliver result
                        listener.onListLoaded(items);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onSingleLoaded(ErrorCode.EErrIllegalStructure);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        listener.onSingleLoaded(ErrorCode.EErrOutOfMemory);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onSingleLoaded(ErrorCode.EErrGeneral);
                    }
                }
            }
        }

    }

}
