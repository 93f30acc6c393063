/*
 * Keeps one status value per comment in t_comment_status, with id_update holding the time of the
 * last write in milliseconds. saveCommentStatus is the only public writer. A status of 0 deletes
 * the row; any other status is inserted or updated after an existence probe on the comment id.
 * getCommentStatus reports 0 when no row matches, so a missing row and a cleared status read the
 * same. deleteOldComments prunes rows by the age of their last write.
 */
package id.co.quavinia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import id.co.quavinia.util.AppLogger;

/*
* Comment status table, keyed by comment id.
*
* Column:
*   - comment id
*   - parent id
*   - article id
*   - status
*   - last update (timestamp)
* */

public class CommentStatusRepository extends DatabaseAccess {
    private final String tag = "CommentStatusRepository";
    public CommentStatusRepository(Context context){
        super(context);
    }
    /**
     * Every non-zero save sets id_update to the current time, so deleteOldComments measures age
     * from the last save, not from creation.
     */
    public void saveCommentStatus(long commentId, long parentId, long articleId, long status) {
        ContentValues values = new ContentValues();
        values.put("id_comment",commentId);
        values.put("id_parent",parentId);
        values.put("id_article",articleId);
        values.put("id_status",status);
        values.put("id_update",System.currentTimeMillis());
        // A status of 0 is never stored; the row is deleted instead, which getCommentStatus then
        // reads back as 0.
        if (status == 0) {
            deleteComment(commentId);
        } else if (!existsComment(commentId)) {
            AppLogger.log(tag, "Inserting id: "+commentId);
            getDatabase().insert("t_comment_status", null, values);
        } else {
            AppLogger.log(tag, "Updating id: "+commentId);
            getDatabase().update("t_comment_status", values, "id_comment = "+commentId, null);
        }
    }

    public int getCommentStatus(long articleId, long commentId, long parentId) {
        int status = 0;
        // All three ids must match, bound as string arguments, so a row saved with a different
        // parent or article id reads as 0.
        Cursor list = getDatabase().query(true,"t_comment_status",new String[]{"id_comment","id_status"}, "id_comment = ? AND id_article = ? AND id_parent = ? ",new String[]{""+commentId,""+articleId,""+parentId},null,null,null,null);
        if(list != null) {
            if (list.moveToFirst()) {
                int index = list.getColumnIndex("id_status");
                if (index == -1) {
                    status = 0;
                } else {
                    status = list.getInt(index);
                }
            }
            list.close();
        }
        return status;
    }

    private void deleteComment(long commentId) {
        getDatabase().delete("t_comment_status","id_comment = ?",new String[]{""+commentId});
    }

    /**
     * Returns true only when a row with this comment id exists. A null or empty cursor gives
     * false. It has no try/catch, so query exceptions reach the caller of saveCommentStatus.
     */
    private boolean existsComment(long commentId) {
        boolean isExists = false;
        Cursor list = getDatabase().query(true, "t_comment_status", new String[]{"id_comment"}, "id_comment = ?", new String[]{""+commentId}, null, null, null, null);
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
        return isExists;
    }

    /**
     * A row's age is now minus id_update. Example: with a timeout of 86400000, a row saved 25
     * hours ago (age 90000000) is deleted, while one saved 23 hours ago is kept. If the query
     * throws, the method returns without deleting anything.
     */
    public void deleteOldComments(long timeoutInMillis) {
        Cursor list;
        try {
            list = getDatabase().query(true, "t_comment_status", new String[] {"id_comment", "id_update"}, null, null, null, null, null, null);
        } catch (Exception e) {
            return;
        }
        AppLogger.log(tag,"Query Success");
        if (list != null) {
            if (!list.moveToFirst()) {
                list.close();
                return;
            }
            long timeNow = System.currentTimeMillis();
            for (int i = 0; i < list.getCount(); i++) {
                // The comparison is strict, so a row whose age equals the timeout exactly is kept.
                if (timeNow - list.getLong(list.getColumnIndex("id_update")) > timeoutInMillis) {
                    deleteComment(list.getLong(list.getColumnIndex("id_comment")));
                }
                list.moveToNext();
            }
            list.close();
        }
    }
}
