/*
 * Mirrors CategoryInfo objects into t_special_event and reads them back as a list. save() flattens
 * a category into columns, and insertOrUpdate picks the key: rows with a positive id are inserted
 * or updated by that id, while rows without one are inserted only when no row has the same event
 * URL. The two exists checks each run a DISTINCT query and report whether it returned any row.
 */
package id.co.quavinia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import id.co.quavinia.core.CategoryInfo;
import id.co.quavinia.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class SpecialEventRepository extends DatabaseAccess {

    public SpecialEventRepository(Context context) {
        super(context);
    }

    public void save(CategoryInfo category) {
        // getCat() supplies the row key; a value of zero or below sends the row down the URL-based
        // path.
        long id_category_event = category.getCat();
        String item_title = category.getTitle();
        String icon_url = category.getIconUrl();
        String event_url = category.getEventUrl();
        String header_color = category.getHeaderColor();

        insertOrUpdate(id_category_event, item_title, icon_url, event_url, header_color);
    }

    private void insertOrUpdate(long id_category_event, String item_title, String icon_url, String event_url, String header_color) {
        ContentValues values = new ContentValues();

        values.put("id_category_event", id_category_event);
        values.put("item_title", item_title);
        values.put("icon_url", icon_url);
        values.put("event_url", event_url);
        values.put("header_color", header_color);

        // With id 12, for example, an existing row with id 12 is updated in place, and otherwise a
        // new row is inserted. The id is a long, so it is appended to the update clause as plain
        // digits.
        if (id_category_event > 0) {
            if (!existsById(id_category_event)) {
                AppLogger.log("SpecialEventRepository", "Inserting id: " + id_category_event);
                getDatabase().insert("t_special_event", null, values);
            } else {
                AppLogger.log("SpecialEventRepository", "Updating id: " + id_category_event);
                // The update rewrites every column, including any null values from the category,
                // in all rows carrying this id.
                getDatabase().update("t_special_event", values, "id_category_event = " + id_category_event, null);
            }
        } else {
            // Events without an id are deduplicated by their URL
            if (!existsByUrl(event_url)) {
                // Only a URL not yet stored reaches this insert. An id-less event whose URL
                // already exists is skipped, so its new title, icon or color is not saved, and
                // with a null URL only the first such event is kept.
                AppLogger.log("SpecialEventRepository", "Inserting event: " + item_title);
                getDatabase().insert("t_special_event", null, values);
            }
        }
    }

    public void clearAll() {
        // A null where clause deletes every row; the table and its columns remain.
        getDatabase().delete("t_special_event", null, null);
    }

    private boolean existsById(long id_category_event) {
        final String DB_TABLE = "t_special_event";
        final String[] columns = new String[]{"id_category_event"};
        final String WHERE = "id_category_event" + " = ?";
        final String[] whereArgs = new String[]{Long.toString(id_category_event)};
        final String GROUP_BY = null;
        final String HAVING = null;
        final String ORDER_BY = null;
        final String LIMIT = null;

        // DISTINCT on the single id column folds repeated ids into one row, so the result only
        // tells whether the cursor is non-empty.
        Cursor mCursor = getDatabase().query(true, DB_TABLE, columns, WHERE, whereArgs, GROUP_BY, HAVING, ORDER_BY, LIMIT);

        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                int count = mCursor.getCount();
                mCursor.close();
                return count > 0;
            } else {
                mCursor.close();
            }
        }

        return false;
    }

    private boolean existsByUrl(String event_url) {
        final String DB_TABLE = "t_special_event";
        final String[] columns = new String[]{"event_url"};
        final String WHERE = event_url == null ? "event_url IS NULL" : "event_url" + " = ?";
        // A null event_url is matched with IS NULL, since a null bind argument is not accepted.
        final String[] whereArgs = event_url == null ? null : new String[]{event_url};
        final String GROUP_BY = null;
        final String HAVING = null;
        final String ORDER_BY = null;
        final String LIMIT = null;

        Cursor mCursor = getDatabase().query(true, DB_TABLE, columns, WHERE, whereArgs, GROUP_BY, HAVING, ORDER_BY, LIMIT);
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                int count = mCursor.getCount();
                mCursor.close();
                return count > 0;
            } else {
                mCursor.close();
            }
        }

        return false;
    }

    public List<CategoryInfo> getAll() {
        final String DB_TABLE = "t_special_event";
        final String[] columns = {
                "id_category_event",
                "item_title",
                "icon_url",
                "event_url",
                "header_color"
        };
        final String WHERE = null;
        final String GROUP_BY = null;
        final String HAVING = null;
        final String ORDER_BY = null;
        final String LIMIT = null;

        // Returns an empty list when the table has no rows and null only when the query returns no
        // cursor. No ordering is requested, so rows come in whatever order SQLite returns them,
        // and DISTINCT over all five columns folds identical rows into one.
        Cursor mCursor = getDatabase().query(true, DB_TABLE, columns, WHERE, null, GROUP_BY, HAVING, ORDER_BY, LIMIT);
        List<CategoryInfo> res = null;
        if (mCursor != null) {
            if (mCursor.moveToFirst()) {
                res = new ArrayList<>();
                for (int i = 0; i < mCursor.getCount(); i++) {
                    CategoryInfo categoryInfo = new CategoryInfo(
                            mCursor.getInt(mCursor.getColumnIndex("id_category_event")),
                            mCursor.getString(mCursor.getColumnIndex("item_title")),
                            mCursor.getString(mCursor.getColumnIndex("icon_url")),
                            mCursor.getString(mCursor.getColumnIndex("event_url")),
                            mCursor.getString(mCursor.getColumnIndex("header_color"))

                    );
                    res.add(categoryInfo);
                    mCursor.moveToNext();
                }
                mCursor.close();
            } else {
                mCursor.close();
                res = new ArrayList<>();
            }
        }
        return res;
    }
}
