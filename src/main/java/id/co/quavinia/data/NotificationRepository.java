/*
 * Stores push notification payloads in t_notification, keeps the row count near 20, and reads them
 * back newest first. saveFromIntent builds a row from Intent extras, uses isDuplicate to choose
 * between insert, replace and skip, and then trims the oldest row. markAsRead sets read_status on
 * matching rows, and getNotifications maps up to 20 rows back into ProfileNotification objects.
 * Each statement goes through the inherited getDatabase(), which opens the connection on first
 * use.
 */
package id.co.quavinia.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import id.co.quavinia.core.model.ProfileNotification;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class NotificationRepository extends DatabaseAccess {

    public NotificationRepository(Context context) {
        super(context);
    }

    public void saveFromIntent(Intent intent) {
        // Requires extras whose "msgtype" string parses as an int; a missing or non-numeric value
        // throws before anything is written.
        int type = Integer.parseInt(intent.getExtras().getString("msgtype"));
        String id = intent.getExtras().getString("id");
        String newsTitle = intent.getExtras().getString("title");
        String commentId = intent.getExtras().getString("comment_id");
        String newsContent = intent.getExtras().getString("content");
        String newsImageUrl = intent.getExtras().getString("imgurl");

        ProfileNotification pn = new ProfileNotification(type, id, newsTitle, newsContent, newsImageUrl, commentId, System.currentTimeMillis(), false);
        final ContentValues values = new ContentValues();
        values.put("type", pn.getType());
        // Null string fields are stored as empty strings, and read_status starts at 0, meaning
        // unread.
        values.put("id_news", (pn.getNewsId() == null) ? "" : pn.getNewsId());
        values.put("news_title", (pn.getNewsTitle() == null) ? "" : pn.getNewsTitle());
        values.put("news_content", (pn.getNewsContent() == null) ? "" : pn.getNewsContent());
        values.put("news_image_url", (pn.getNewsImageUrl() == null) ? "" : pn.getNewsImageUrl());
        values.put("id_comment", (pn.getCommentId() == null) ? "" : pn.getCommentId());
        values.put("id_update_time", pn.getUpdateTime());
        values.put("read_status", 0);

        // Only types 0, 1, 4 and 6 can count as duplicates, so any other type is always inserted.
        // A duplicate of type 1, 4 or 6 is dropped, and the stored row stays unchanged.
        if (!isDuplicate(pn)) {
            getDatabase().insert("t_notification", null, values);
        } else {
            // Type 0 notifications are keyed by comment id and replace the older entry
            if (pn.getType() == 0) {
                String whereClause = "id_comment=?";
                getDatabase().delete("t_notification", whereClause, new String[]{String.valueOf(pn.getCommentId())});
                getDatabase().insert("t_notification", null, values);
            }
        }

        // At most one row is removed per save. Once the table holds 20 rows, the 21st insert
        // brings the count to 21 and the row with the lowest _id is deleted, leaving 20.
        if (countNotifications() > 20) {
            deleteOldest();
        }
    }

    public void markAsRead(int type, String id, String commentId) {
        ContentValues values = new ContentValues();
        values.put("read_status", 1);
        // Type 0 rows are matched by comment id and every other type by news id. The type is
        // appended as a number, so only rows of that type change.
        if (type == 0) {
            getDatabase().update("t_notification", values,
                    "id_comment=?" +
                            " AND " + "type" + "=" + type, new String[]{String.valueOf(commentId)});
        } else {
            getDatabase().update("t_notification", values,
                    "id_news=?" +
                            " AND " + "type" + "=" + type, new String[]{String.valueOf(id)});
        }
    }

    public List<ProfileNotification> getNotifications() {
        final String DB_TABLE = "t_notification";
        final String[] columns = {
                "_id",
                "type",
                "id_news",
                "news_title",
                "news_content",
                "news_image_url",
                "id_comment",
                "id_update_time",
                "read_status"};
        final String WHERE = null;
        final String GROUP_BY = null;
        final String HAVING = null;
        // Descending _id puts the most recently inserted rows first. A replaced type 0
        // notification also comes first, because the re-inserted row gets an _id above every
        // remaining row.
        final String ORDER_BY = "_id" + " DESC";
        final String LIMIT = "20";
        List<ProfileNotification> res = new ArrayList<>();
        Cursor mCursor = getDatabase().query(true, DB_TABLE, columns, WHERE, null, GROUP_BY, HAVING, ORDER_BY, LIMIT);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                for (int i = 0; i < mCursor.getCount(); i++) {
                    ProfileNotification profileNotification = new ProfileNotification(
                            mCursor.getInt(mCursor.getColumnIndex("type")),
                            mCursor.getString(mCursor.getColumnIndex("id_news")),
                            mCursor.getString(mCursor.getColumnIndex("news_title")),
                            mCursor.getString(mCursor.getColumnIndex("news_content")),
                            mCursor.getString(mCursor.getColumnIndex("news_image_url")),
                            mCursor.getString(mCursor.getColumnIndex("id_comment")),
                            mCursor.getLong(mCursor.getColumnIndex("id_update_time")),
                            mCursor.getInt(mCursor.getColumnIndex("read_status")) == 1);
                    res.add(profileNotification);
                    mCursor.moveToNext();
                }
                mCursor.close();
            } else {
                mCursor.close();
            }
        }
        return res;
    }

    /**
     * Returns true when a row with the same key exists: the news id for types 1, 4 and 6, and the
     * comment id for type 0. Other types leave the cursor null, and any exception during the
     * lookup is swallowed; both cases report false, which leads to an insert.
     */
    private boolean isDuplicate(ProfileNotification pn) {
        try {
            final String DB_TABLE = "t_notification";
            final String[] columns = new String[]{
                    "type",
                    "id_news",
                    "id_comment"
            };
            final String GROUP_BY = null;
            final String HAVING = null;
            final String ORDER_BY = null;
            final String LIMIT = null;
            Cursor mCursor = null;
            if (pn.getType() == 1
                    || pn.getType() == 4) {
                String WHERE = "id_news=?";
                mCursor = getDatabase().query(true, DB_TABLE, columns, WHERE, new String[]{String.valueOf(pn.getNewsId())}, GROUP_BY, HAVING, ORDER_BY, LIMIT);
            } else if (pn.getType() == 0) {
                String WHERE = "id_comment=?";
                mCursor = getDatabase().query(true, DB_TABLE, columns, WHERE, new String[]{String.valueOf(pn.getCommentId())}, GROUP_BY, HAVING, ORDER_BY, LIMIT);
            } else if (pn.getType() == 6) {
                String WHERE = "id_news=?";
                final String[] colsImage = new String[]{
                        "type",
                        "id_news",
                        "id_comment",
                        "news_image_url"
                };
                mCursor = getDatabase().query(true, DB_TABLE, colsImage, WHERE, new String[]{String.valueOf(pn.getNewsId())}, GROUP_BY, HAVING, ORDER_BY, LIMIT);
            }

            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    int count = mCursor.getCount();
                    mCursor.close();
                    return count > 0;
                } else {
                    mCursor.close();
                }
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    private int countNotifications() {
        // The count comes from the cursor's getCount over every row, which is the number of rows
        // in the table.
        Cursor mCursor = getDatabase().rawQuery("SELECT * FROM " + "t_notification", null);
        if (mCursor == null) {
            return 0;
        }
        int count = mCursor.getCount();
        mCursor.close();
        return count;
    }

    private void deleteOldest() {
        final String DB_TABLE = "t_notification";
        final String[] columns = {"_id"};
        final String WHERE = null;
        final String GROUP_BY = null;
        final String HAVING = null;
        final String ORDER_BY = "_id" + " ASC";
        final String LIMIT = null;
        // Only the first row of the ascending scan is used: the smallest _id, which is the
        // earliest inserted row still present.
        Cursor mCursor = getDatabase().query(true, DB_TABLE, columns, WHERE, null, GROUP_BY, HAVING, ORDER_BY, LIMIT);
        if (mCursor.moveToFirst()) {
            int id = mCursor.getInt(mCursor.getColumnIndex("_id"));
            String whereClause = "_id" + "=" + id;
            getDatabase().delete("t_notification", whereClause, null);
        }
        mCursor.close();
    }
}
