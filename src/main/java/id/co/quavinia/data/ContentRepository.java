/*
 * Stores news items in t_babe_content_item, one row per item keyed by the string
 * "contentType:attributeId". Each row holds the attribute as JSON, analytic labels as a serialized
 * list, a click timestamp and four 0/1 flags: history, favorite, last-ten and notification.
 * saveContent upserts the whole item. The set* methods change part of an existing row and return
 * EErrNotFound when the key is absent. Readers rebuild JNewsContent through readContent.
 * clearHistory and deleteStaleContents remove rows that no flag keeps or whose click date has
 * passed a timeout.
 */
package id.co.quavinia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.util.JsonListUtils;
import id.co.quavinia.core.JContentAnalytic;
import id.co.quavinia.core.model.attribute.JNewsAttribute;
import id.co.quavinia.core.model.content.JNewsContent;

import java.util.ArrayList;
import java.util.List;

public class ContentRepository extends DatabaseAccess {

    public ContentRepository(Context context) {
        super(context);
    }

    /**
     * Writes every column each time, including c_click_date set to now. So resaving an item
     * restarts its stale timeout and moves it up in getHistoryContents. Flags come from the model,
     * so saving an item whose isSaved() is false clears a favorite flag set earlier.
     */
    public void saveContent(JNewsContent news) {
        // Key format: content type 2 with attribute id 1501 gives "2:1501". Every lookup must
        // build the same string to find the row.
        String contentId = news.getContentType() + ":" + news.getNewsAttribute().getId();

        ContentValues values = new ContentValues();
        values.put("c_content_id", contentId);
        values.put("c_content_type", news.getContentType());
        values.put("c_display_type", news.getDisplayType());
        // Labels are stored via JsonListUtils.serialize. readContent reverses this and treats a
        // null or empty column as no labels.
        values.put("c_analytic_data", JsonListUtils.serialize(news.getAnalytics().getLabels()));
        values.put("c_attribute", news.getNewsAttribute().toJson());
        values.put("c_click_date", System.currentTimeMillis());
        values.put("c_flag_history", news.isRead() ? 1 : 0);
        values.put("c_flag_favorite", news.isSaved() ? 1 : 0);
        values.put("c_flag_last_ten", news.isLastTen() ? 1 : 0);
        values.put("c_flag_notification", news.isFromNotification() ? 1 : 0);
        if (!existsContent(news.getContentType() + ":" + news.getNewsAttribute().getId())) {
            getDatabase().insert("t_babe_content_item", null, values);
        } else {
            getDatabase().update("t_babe_content_item", values, "c_content_id = '" + contentId + "'", null);
        }
    }

    /**
     * Also stamps c_click_date, so any history change moves the item in getHistoryContents' date
     * order and restarts its stale timeout. The item must have been saved first; no row is
     * inserted here.
     */
    public ErrorCode setContentHistory(JNewsContent content, boolean shouldBeHistory) {
        String contentId = content.getContentType() + ":" + content.getNewsAttribute().getId();
        ContentValues values = new ContentValues();
        values.put("c_flag_history", shouldBeHistory ? 1 : 0);
        values.put("c_click_date", System.currentTimeMillis());
        if (!existsContent(contentId)) {
            return ErrorCode.EErrNotFound;
        }
        getDatabase().update("t_babe_content_item", values, "c_content_id = '" + contentId + "'", null);
        return ErrorCode.EErrNone;
    }

    /**
     * Unlike setContentHistory, this leaves c_click_date unchanged, so favoriting does not affect
     * history order or item age.
     */
    public ErrorCode setContentFavorite(JNewsContent content, boolean shouldBeFavorite) {
        String contentId = content.getContentType() + ":" + content.getNewsAttribute().getId();
        ContentValues values = new ContentValues();
        values.put("c_flag_favorite", shouldBeFavorite ? 1 : 0);
        if (!existsContent(contentId)) {
            return ErrorCode.EErrNotFound;
        }
        getDatabase().update("t_babe_content_item", values, "c_content_id = '" + contentId + "'", null);
        return ErrorCode.EErrNone;
    }

    /**
     * Builds the key from displayType and contentId and compares it with the "contentType:id" keys
     * written by saveContent. It reloads the stored item and replaces only the content text inside
     * its attribute. Then it writes back just c_attribute, so other attribute fields and all flags
     * keep their stored values.
     */
    public ErrorCode setContentAttribute(int displayType, long contentId, String content) {
        String contentName = displayType + ":" + contentId;
        if (!existsContent(contentName)) {
            return ErrorCode.EErrNotFound;
        }
        JNewsContent contentModel = getContent(displayType, contentId);
        JNewsAttribute attribute = contentModel.getNewsAttribute();
        attribute.setContent(content);
        ContentValues values = new ContentValues();
        values.put("c_attribute", attribute.toJson());
        getDatabase().update("t_babe_content_item", values, "c_content_id = '" + contentName + "'", null);
        return ErrorCode.EErrNone;
    }

    /**
     * True only when a row with this key exists. A null or empty cursor and any query exception
     * all give false.
     */
    private boolean existsContent(String contentId) {
        boolean isExists = false;
        try {
            Cursor list = getDatabase().query(true, "t_babe_content_item", new String[]{"c_content_id"}, "c_content_id = '" + contentId + "'", null, null, null, null, null);
            if (list != null) {
                if (!list.moveToFirst()) {
                    list.close();
                    isExists = false;
                } else {
                    int count = list.getCount();
                    list.close();
                    if (count > 0) {
                        isExists = true;
                    } else {
                        isExists = false;
                    }
                }
            }
        } catch (Exception e) {

        }
        return isExists;
    }

    /**
     * Used only by deleteStaleContents for rows that are old and neither favorite nor last-ten.
     */
    private void deleteContent(String contentId) {
        getDatabase().delete("t_babe_content_item", "c_content_id = '" + contentId + "'", null);
    }

    /**
     * Reads the history flag of the first row with this key; a missing row gives false. It has no
     * try/catch, so query errors propagate to the caller.
     */
    private boolean isInHistory(String contentId) {
        boolean isInHistory = false;
        Cursor list = getDatabase().query(true, "t_babe_content_item", new String[]{"c_flag_history"}, "c_content_id = '" + contentId + "'", null, null, null, null, null);
        if (list != null) {
            if (!list.moveToFirst()) {
                list.close();
            } else {
                if (list.getInt(list.getColumnIndex("c_flag_history")) == 1) {
                    isInHistory = true;
                }
                list.close();
            }
        }
        return isInHistory;
    }

    public boolean isContentInHistory(JNewsContent content) {
        return isInHistory(content.getContentType() + ":" + content.getNewsAttribute().getId());
    }

    /**
     * Same lookup as isInHistory but for the favorite flag. Query exceptions are swallowed here
     * and reported as false.
     */
    private boolean isFavorite(String contentId) {
        boolean isFavorite = false;
        try {
            Cursor list = getDatabase().query(true, "t_babe_content_item", new String[]{"c_flag_favorite"}, "c_content_id= '" + contentId + "'", null, null, null, null, null);
            if (list != null) {
                if (!list.moveToFirst()) {
                    list.close();
                } else {
                    if (list.getInt(list.getColumnIndex("c_flag_favorite")) == 1) {
                        isFavorite = true;
                    }
                    list.close();
                }
            }
        } catch (Exception e) {
        }
        return isFavorite;
    }

    public boolean isContentFavorite(JNewsContent content) {
        return isFavorite(content.getContentType() + ":" + content.getNewsAttribute().getId());
    }

    /**
     * Same lookup for the last-ten flag. A missing row gives false and query errors propagate.
     */
    private boolean isLastTen(String contentId) {
        boolean isLastTen = false;
        Cursor list = getDatabase().query(true, "t_babe_content_item", new String[]{"c_flag_last_ten"}, "c_content_id = '" + contentId + "'", null, null, null, null, null);
        if (list != null) {
            if (!list.moveToFirst()) {
                list.close();
            } else {
                if (list.getInt(list.getColumnIndex("c_flag_last_ten")) == 1) {
                    isLastTen = true;
                }
                list.close();
            }
        }
        return isLastTen;
    }

    /**
     * Looks up the row keyed "displayType:contentId" and rebuilds it through readContent. It
     * returns null for a missing row, a null cursor, any exception or an OutOfMemoryError. The
     * error is caught separately because Error is not a subclass of Exception.
     */
    public JNewsContent getContent(int displayType, long contentId) {
        JNewsContent content ;
        try {
            Cursor list = getDatabase().query(
                    true,
                    "t_babe_content_item",
                    new String[]{"c_content_id", "c_click_date", "c_attribute", "c_flag_notification", "c_flag_last_ten", "c_analytic_data", "c_display_type", "c_flag_history", "c_content_type", "c_display_type", "c_flag_favorite"}, "c_content_id = '" + displayType + ":" + contentId + "'",
                    null,
                    null,
                    null,
                    null,
                    null);
            if (list == null) {
                content =  null;
            } else {
                if (!list.moveToFirst()) {
                    content = null;
                } else {
                    content = readContent(list);
                }
                list.close();
            }
        }catch (OutOfMemoryError outOfMemoryError){
            content = null;
        } catch (Exception e) {
            content = null;
        }
        return content;
    }

    /**
     * Returns only the content text held inside the stored attribute JSON. It returns "" when the
     * cursor is null, the row is missing or the query throws.
     */
    public String getContentAttribute(int displayType, long contentId) {
        String content = "";
        Cursor list;
        try {
            list = getDatabase().query(true, "t_babe_content_item", new String[]{"c_attribute"}, "c_content_id= '" + displayType + ":" + contentId + "'", null, null, null, null, null);
            if (list == null) {
                return "";
            }
        } catch (Exception e) {
            return content;
        }
        if (!list.moveToFirst()) {
            list.close();
            content = "";
        } else {
            JNewsAttribute attribute = JNewsAttribute.fromJsonString(list.getString(list.getColumnIndex("c_attribute")));
            list.close();
            content = attribute.getContent();
        }
        return content;
    }

    /**
     * Returns at most 20 history items, most recently clicked first. It returns null rather than
     * an empty list when nothing is flagged. Rows that readContent turns into null are skipped, so
     * the list can be shorter than the cursor.
     */
    public List<JNewsContent> getHistoryContents() {
        List<JNewsContent> contents = null;
        Cursor list = getDatabase().query(
                true,
                "t_babe_content_item",
                new String[]{"c_content_id", "c_click_date", "c_attribute", "c_flag_notification", "c_flag_last_ten", "c_analytic_data", "c_display_type", "c_flag_history", "c_content_type", "c_display_type", "c_flag_favorite"}, "c_flag_history=1",
                null,
                null,
                null,
                "c_click_date DESC",
                String.valueOf(20));
        if(list != null){
            if(!list.moveToFirst()){
                list.close();
            } else{
                contents = new ArrayList<JNewsContent>();
                for(int index = 0; index < list.getCount(); index++){
                    JNewsContent content = readContent(list);
                    if(content != null){
                        contents.add(content);
                    }
                    list.moveToNext();
                }
                list.close();
            }
        }
        return contents;
    }

    /**
     * Returns at most 30 favorites. With no ORDER BY, their order is whatever SQLite returns. No
     * favorites gives null.
     */
    public List<JNewsContent> getFavoriteContents(){
        List<JNewsContent> contents = null;
        Cursor list = getDatabase().query(
                true,
                "t_babe_content_item",
                new String[]{"c_content_id", "c_click_date", "c_attribute", "c_flag_notification", "c_flag_last_ten", "c_analytic_data", "c_display_type", "c_flag_history", "c_content_type", "c_display_type", "c_flag_favorite"}, "c_flag_favorite=1",
                null, null, null, null,
                String.valueOf(30));
        if(list != null){
            if(!list.moveToFirst()){
                list.close();
            } else{
                contents = new ArrayList<JNewsContent>();
                for(int index = 0; index < list.getCount(); index++){
                    JNewsContent content = readContent(list);
                    if(content != null){
                        contents.add(content);
                    }
                    list.moveToNext();
                }
                list.close();
            }
        }
        return contents;
    }

    /**
     * Reads every last-ten row and filters in Java. It keeps, in cursor order, at most 10 items
     * whose attribute category id equals catId. Example: 15 flagged rows, 12 of them in category
     * 4, and catId 4 give the first 10 of those 12. No flagged rows gives null; flagged rows with
     * no match give an empty list.
     */
    public List<JNewsContent> getLastTenContents(int catId){
        List<JNewsContent> lastTenContents = null;
        Cursor list = getDatabase().query(true, "t_babe_content_item", new String[]{"c_content_id", "c_click_date", "c_attribute", "c_flag_notification", "c_flag_last_ten", "c_analytic_data", "c_display_type", "c_flag_history", "c_content_type", "c_display_type", "c_flag_favorite"}, "c_flag_last_ten=1", null, null, null, null, null);
        if(list != null){
            if(!list.moveToFirst()){
                list.close();
            } else{
                lastTenContents = new ArrayList<JNewsContent>();
                for(int index = 0; index < list.getCount(); index++){
                    JNewsContent content = readContent(list);
                    // The size check stops adding at 10, but the loop still reads and parses every
                    // remaining row.
                    if(content != null && lastTenContents.size()< 10 && content.getNewsAttribute().getCategoryId() == catId){
                        lastTenContents.add(content);
                    }
                    list.moveToNext();
                }
                list.close();
            }
        }
        return lastTenContents;
    }

    /**
     * First clears the history flag on every row, then deletes rows with no history, favorite or
     * last-ten flag. The notification flag is not part of this delete, so rows kept only by that
     * flag are removed here, although the first step of deleteStaleContents keeps them.
     */
    public void clearHistory(){
        ContentValues values = new ContentValues();
        values.put("c_flag_history", 0);
        getDatabase().update("t_babe_content_item", values, "c_flag_history = 1", null);
        getDatabase().delete("t_babe_content_item", "c_flag_last_ten = 0 AND c_flag_history = 0 AND c_flag_favorite = 0", null);
    }

    /**
     * First drops every row with all four flags at 0, whatever its age. Then, among the rows left,
     * it deletes those older than the timeout that are neither favorite nor last-ten. So history
     * and notification rows expire by age, while favorite and last-ten rows are never removed
     * here. Example: with a 7-day timeout, a history-only row last clicked 8 days ago is deleted,
     * and a favorite clicked 30 days ago is kept.
     */
    public void deleteStaleContents(long timeoutInMillis){
        getDatabase().delete(
                "t_babe_content_item",
                "c_flag_last_ten = 0 AND c_flag_history= 0 AND c_flag_favorite= 0 AND c_flag_notification= 0",
                null);
        Cursor list = getDatabase().query(true, "t_babe_content_item", new String[]{"c_content_id", "c_click_date"}, null, null, null, null, null, null);
        if (list != null) {
            if (!list.moveToFirst()) {
                list.close();
            } else {
                long timeNow = System.currentTimeMillis();
                for (int i = 0; i < list.getCount(); i++) {
                    long lastClick = list.getLong(list.getColumnIndex("c_click_date"));
                    if ((timeNow - lastClick) > timeoutInMillis) {
                        String contentTitle = list.getString(list.getColumnIndex("c_content_id"));
                        // Each old row costs two extra queries by key to read its favorite and
                        // last-ten flags before it is deleted.
                        if (!isFavorite(contentTitle)) {
                            if (!isLastTen(contentTitle)) {
                                deleteContent(contentTitle);
                            }
                        }
                    }
                    list.moveToNext();
                }
                list.close();
            }
        }
    }

    /**
     * Maps the cursor's current row to a JNewsContent without moving the cursor, so callers must
     * position it first. It returns null only on OutOfMemoryError; other exceptions go to the
     * caller. c_content_id and c_click_date are selected by callers but not copied into the model.
     */
    private JNewsContent readContent(Cursor list) {
        JNewsContent content = null;
        JContentAnalytic analytics = new JContentAnalytic();
        try {
            // A null or empty analytic column becomes zero labels instead of being passed to
            // deserialize.
            if(list.getString(list.getColumnIndex("c_analytic_data")) == null || list.getString(list.getColumnIndex("c_analytic_data")).equals("")){
                analytics.addLabels(new String[0]);
            }else{
                analytics.addLabels(JsonListUtils.deserialize(list.getString(list.getColumnIndex("c_analytic_data"))));
            }
            content = new JNewsContent();
            content.setContentType(list.getInt(list.getColumnIndex("c_content_type")));
            content.setDisplayType(list.getInt(list.getColumnIndex("c_display_type")));
            content.setAnalytics(analytics);
            content.setRead(list.getInt(list.getColumnIndex("c_flag_history")) == 1);
            content.setFromNotification(list.getInt(list.getColumnIndex("c_flag_notification")) == 1);
            content.setSaved(list.getInt(list.getColumnIndex("c_flag_favorite")) == 1);
            content.setLastTen(list.getInt(list.getColumnIndex("c_flag_last_ten")) == 1 );
            // A null or empty attribute column leaves the attribute unset, so getNewsAttribute on
            // the result may return whatever JNewsContent holds by default.
            if(list.getString(list.getColumnIndex("c_attribute"))==null || list.getString(list.getColumnIndex("c_attribute")).equals("")){
                //do nothing
            }else{
                content.setAttribute(JNewsAttribute.fromJsonString(list.getString(list.getColumnIndex("c_attribute"))));
            }
        }catch (OutOfMemoryError e){
            content = null;
        }
        return content;
    }
}
