/*
 * Syncs the user's visible news categories between the server and local settings. loadCategories
 * fetches the server list with request tag 0, and onComplete compares it with the local visible
 * ids. Depending on the result it keeps things as they are, saves the server list locally, uploads
 * the local list with tag 1, or lets the user choose through a dialog. Both requests reuse one
 * HttpRequest that has this object as its observer, and each kind of request is retried up to
 * three times. The callback receives true only when the server list came back empty.
 */
package id.co.quavinia.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import id.co.a.a.http.HttpManagerObserver;
import id.co.a.a.http.HttpRequest;
import id.co.a.a.http.Response2;
import id.co.quavinia.core.AppSettings;
import id.co.quavinia.core.ContentManager;
import id.co.quavinia.core.loader.BabeRequestFactory;
import id.co.quavinia.ui.activity.BaseDialogActivity;

import technology.mainspring.babenews.R;

class CategoryPreferenceLoader implements HttpManagerObserver {
    private final String logTag = "CategoryPreferenceLoader";

    public interface Callback {
        void onResult(boolean terminateTask);
    }

    private final Context context;
    private final Callback callback;
    private HttpRequest request = null;
    private AppSettings currentUser;
    private ContentManager preferences;
    /**
     * Retry counters for the fetch and the upload; loadCategories resets only loadRetries.
     */
    private int loadRetries;
    private int updateRetries;
    /**
     * Server ids from the last successful fetch, kept so the dialog's confirm button can save them
     * later.
     */
    private List<Integer> categoryIds;

    public CategoryPreferenceLoader(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onFailure(HttpRequest httpRequest, int i) {

    }

    @Override
    public void onComplete(HttpRequest httpRequest, int i, Response2 response) {
        // The tag passed to sendRequestDefault picks the branch: 0 for the fetch and 1 for the
        // upload.
        if (i == 0) {
            if (response != null && response.getStatusCode() == 200) {

                if (AppUtils.isPreReleaseBuild(context)) {
                    AppLogger.log(logTag, "response category preference:" + new String(response.getBody()));
                }

                categoryIds = parseCategoryIds(new String(response.getBody()));

                // A parse failure also produces an empty list, so malformed JSON is treated like a
                // server with no categories. In that case the callback gets true and any local
                // choices are uploaded.
                if (categoryIds.size() > 0) {
                    // The lists differ. If local choices exist, the user decides through the
                    // dialog; if there are none, the server list is saved silently.
                    if (!isSameAsPreferences(categoryIds)) {
                        if (preferences.getVisibleCategoryIds().size() > 0) {
                            showCategoryDialog();
                        } else {
                            savePreferences(categoryIds);
                            callback.onResult(false);
                        }
                    } else {
                        callback.onResult(false);
                    }
                } else {
                    callback.onResult(true);

                    if (preferences.getVisibleCategoryIds().size() > 0) {
                        updateCategories();
                    }
                }
            } else { // Failed loading pref
                // Retries the fetch up to three more times, so at most four requests go out before
                // the flow ends with false.
                if (loadRetries < 3) {
                    loadRetries++;
                    requestCategories();
                } else {
                    callback.onResult(false);
                }
            }
        } else if (i == 1) {
            if (response != null && response.getStatusCode() == 200) {
                callback.onResult(false);
            } else { // Failed updating pref
                // Uploads follow the same three-retry limit. A successful upload ends the flow
                // with false.
                if (updateRetries < 3) {
                    updateRetries++;
                    updateCategories();
                } else {
                    callback.onResult(false);
                }
            }
        } else {
            AppLogger.log(logTag, "else i: " + i);
        }
    }

    @Override
    public void onProgress(HttpRequest httpRequest, int i, double v) {

    }

    public void loadCategories() {
        AppLogger.log(logTag, "loadCategory()");
        // Both managers are captured here and read by every later step, so this must run before
        // any request is sent.
        currentUser = Managers.getPrefManager();
        preferences = Managers.getSettingsManager();
        loadRetries = 0;

        requestCategories();
    }

    private void requestCategories() {
        if (request == null) {
            request = new HttpRequest(3, this);
        }

        Map<String, String> params = new HashMap<>();
        params.put("user_id", currentUser.getUserId() + "");

        BabeRequestFactory factory = BabeRequestFactory.getInstance();
        factory.sendRequestDefault(request, 0, factory.retrieveVisibleCategories(context, params));
    }

    /**
     * Expects a JSON array of objects whose "id" is a numeric string: [{"id":"5"},{"id":"12"}]
     * gives [5, 12]. A JSONException yields an empty list.
     */
    private List<Integer> parseCategoryIds(String response) {
        try {
            List<Integer> res = new ArrayList<>();
            JSONArray raw = new JSONArray(response);
            for (int i = 0; i < raw.length(); i++) {
                res.add(Integer.parseInt(raw.getJSONObject(i).getString("id")));
            }

            return res;
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Returns true only when the local list is non-empty, the sizes match, and every local id is
     * in the server list. Order is ignored, so local [3, 7] and server [7, 3] count as the same.
     */
    private boolean isSameAsPreferences(List<Integer> refIds) {
        List<Integer> prefIds = preferences.getVisibleCategoryIds();
        if (prefIds.size() > 0
                && prefIds.size() == refIds.size()
                && refIds.containsAll(prefIds)) {
            return true;
        }

        return false;
    }

    /**
     * The confirm button saves the server list locally and finishes. The other button uploads the
     * local list instead, and that reply finishes the flow through onComplete with tag 1.
     */
    private void showCategoryDialog() {
        Dialog dialog = PopupHelper.showConfirmDialog(context,
                context.getString(R.string.babe_category_display_option),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        savePreferences(categoryIds);
                        callback.onResult(false);
                        ((Dialog) view.getTag()).dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateCategories();
                        ((Dialog) view.getTag()).dismiss();
                    }
                });

        // The dialog is shown only while the activity is alive, and context must be a
        // BaseDialogActivity for the cast. The dismiss callback passed to showDialog calls
        // showCategoryDialog again.
        if (PopupHelper.isActivityAlive(context)) {
            ((BaseDialogActivity) context).showDialog(0, dialog, new BaseDialogActivity.DismissCallback() {
                @Override
                public void onDismiss() {
                    showCategoryDialog();
                }
            });
        }
    }

    /**
     * Clears all selections, then selects each id found in the local catalogue; ids unknown
     * locally are skipped.
     */
    private void savePreferences(List<Integer> selectedIds) {
        preferences.resetCategories();

        for (int i = 0; i < selectedIds.size(); i++) {
            if (preferences.getCategory(selectedIds.get(i)) != null) {
                preferences.setCategorySelected(preferences.getCategory(selectedIds.get(i)), true);
            }
        }
    }

    private void updateCategories() {
        if (request == null) {
            request = new HttpRequest(3, this);
        }

        Map<String, String> params = new HashMap<>();
        params.put("user_id", currentUser.getUserId() + "");
        // Sends the current local visible ids as a comma-separated list.
        params.put("categories", preferences.getVisibleCategoryIdsCsv());

        BabeRequestFactory factory = BabeRequestFactory.getInstance();
        factory.sendRequestDefault(request, 1, factory.saveVisibleCategories(context, params));
    }
}
