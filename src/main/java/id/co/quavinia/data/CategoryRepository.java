/*
 * Stores and reads category rows in the t_category table through the database handle inherited
 * from DatabaseAccess. saveCategory, setPreferenceIndex and setCategoryDisplay first call the
 * private existsCategory probe. As a result, saveCategory inserts only for new ids, and the other
 * two touch only rows that already exist. hideAllCategories and removeCategory write without that
 * probe. All three readers build Category objects from the same eight columns in the same
 * constructor order, so a new column needs matching changes in saveCategory and in each reader.
 */
package id.co.quavinia.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.webkit.URLUtil;

import id.co.quavinia.util.AppLogger;
import id.co.quavinia.util.ErrorCode;
import id.co.quavinia.core.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryRepository extends DatabaseAccess {

    /**
     * Log tag passed to every AppLogger call in this class.
     */
    private final String tag = "CategoryRepository";

    public CategoryRepository(Context context) {
        super(context);
    }

    /**
     * Inserts a new category with all eight columns. If the id already exists and isUpdating is
     * true, it overwrites only title, type, icon, color and layout. pref_index and display of an
     * existing row are left alone, so values set through setPreferenceIndex and setCategoryDisplay
     * survive a refresh. If the row exists and isUpdating is false, the call writes nothing.
     */
    public void saveCategory(Category category, boolean isUpdating) {
        String iconUrl = "default";
        ContentValues values = new ContentValues();
        // category 3 is never stored
        if (category.getId() == 3)
            return;
        if (!existsCategory(category.getId())) {
            iconUrl = category.getIcon();
            // A null, empty or malformed icon URL is stored as the literal "default", so icon_url
            // is never saved null or empty. The null test must come first because length() would
            // throw on null. Example: "not a url" fails URLUtil.isValidUrl and is saved as
            // "default".
            if (iconUrl == null) {
                AppLogger.log(tag, "iconUrl is null");
                iconUrl = "default";
            } else if (iconUrl.length() == 0) {
                AppLogger.log(tag, "iconUrl length is 0");
                iconUrl = "default";
            } else if (!URLUtil.isValidUrl(iconUrl)) {
                AppLogger.log(tag, "iconUrl is not valid path");
                iconUrl = "default";
            }
            AppLogger.log(tag, "iconUrl: " + iconUrl);
            values.put("id_category", Integer.valueOf(category.getId()));
            values.put("type_category", Byte.valueOf(category.getType()));
            values.put("title", category.getTitle());
            values.put("icon_url", iconUrl);
            // display is kept as the integer 1 or 0. The readers map only exactly 1 to true.
            values.put("display", category.isSelected() ? 1 : 0);
            // getPreferredCategories returns only rows whose pref_index is above zero, so a
            // priority of 0 or less keeps a new category out of that list.
            values.put("pref_index", Integer.valueOf(category.getPriority()));
            values.put("color", category.getHeaderColor());
            values.put("layout_type", Byte.valueOf(category.getPageType()));
            AppLogger.log(tag, "save to db category id: "+category.getId()+" - title: "+category.getTitle());
            // The early return keeps a freshly inserted row from falling through to the update
            // branch.
            getDatabase().insert("t_category", "id_category", values);
            return;
        }
        if (isUpdating) {
            iconUrl = category.getIcon();
            // Same icon normalisation as the insert branch, so an update can also reset a bad URL
            // to "default".
            if (iconUrl == null) {
                AppLogger.log(tag, "iconUrl is null");
                iconUrl = "default";
            } else if (iconUrl.length() == 0) {
                AppLogger.log(tag, "iconUrl length is 0");
                iconUrl = "default";
            } else if (!URLUtil.isValidUrl(iconUrl)) {
                AppLogger.log(tag, "iconUrl is not valid path");
                iconUrl = "default";
            }
            AppLogger.log(tag, "iconUrl: " + iconUrl);
            values.put("title", category.getTitle());
            values.put("type_category", Byte.valueOf(category.getType()));
            values.put("icon_url", iconUrl);
            values.put("color", category.getHeaderColor());
            values.put("layout_type", Byte.valueOf(category.getPageType()));
            AppLogger.log(tag, "update to db category id: "+category.getId()+" - title: "+category.getTitle());
            // Only existing rows reach this branch, so the update matches exactly the row found by
            // existsCategory.
            getDatabase().update("t_category", values, "id_category = " + category.getId(), null);
        }
    }

    /**
     * Changes only pref_index, and only on an existing row. An unknown id is ignored and no row is
     * created. An index of 0 or below removes the category from getPreferredCategories.
     */
    public void setPreferenceIndex(int id, int index) {
        AppLogger.log(tag, "SetCategoryPreferenceIndex : catid - " + id + "value: " + index);
        ContentValues values = new ContentValues();
        values.put("pref_index", Integer.valueOf(index));
        if (existsCategory(id)) {
            getDatabase().update("t_category", values, "id_category = "+id, null);
        }
    }

    /**
     * Reports true only when the query returns a first row for this id. A null cursor, an empty
     * cursor and any exception thrown by the query all yield false. So for saveCategory a failed
     * query looks the same as a missing row and leads to the insert branch.
     */
    private boolean existsCategory(int catId) {
        boolean z = false;
        try {
            Cursor list = getDatabase().query(true, "t_category", new String[]{"id_category"}, "id_category = " + catId, null, null, null, null, null);
            if (list != null) {
                if (!list.moveToFirst()) {
                    list.close();
                } else {
                    int count = list.getCount();
                    list.close();
                    if (count > 0) {
                        z = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return z;
    }

    /**
     * Returns every category in table order. It returns null when the table is empty, the cursor
     * is null or reading throws, so callers must treat null as "no categories". Unlike
     * getPreferredCategories, an empty result gives null here, not an empty list.
     */
    public List<Category> getAllCategories() {
        List<Category> categories = null;

        try {
            Cursor cursor = getDatabase().query(
                    true,
                    "t_category",
                    new String[]{"id_category", "type_category", "title", "icon_url", "display", "pref_index", "color", "layout_type"},
                    null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    categories = new ArrayList<Category>();
                    // moveToFirst above leaves the cursor on row 0. Each pass reads the current
                    // row and then advances it, getCount times in all.
                    for (int index = 0; index < cursor.getCount(); index++) {
                        categories.add(new Category(
                                cursor.getInt(cursor.getColumnIndex("id_category")),
                                (byte) cursor.getInt(cursor.getColumnIndex("type_category")),
                                cursor.getString(cursor.getColumnIndex("title")),
                                cursor.getString(cursor.getColumnIndex("icon_url")),
                                cursor.getInt(cursor.getColumnIndex("display")) == 1,
                                cursor.getInt(cursor.getColumnIndex("pref_index")),
                                cursor.getString(cursor.getColumnIndex("color")),
                                (byte) cursor.getInt(cursor.getColumnIndex("layout_type"))));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            categories = null;
        }
        return categories;
    }

    /**
     * Returns up to limit categories with a positive pref_index, highest first, with ties in
     * ascending id order. When shouldBeSelected is true, only displayed rows are included.
     * Example: rows (id 5, pref 2), (id 1, pref 2) and (id 9, pref 7) with limit 2 give ids 9,
     * then 1. No match gives an empty list; a null cursor or an exception gives null.
     */
    public List<Category> getPreferredCategories(int limit, boolean shouldBeSelected) {
        List<Category> categories = null;

        try {
            String where;
            if (shouldBeSelected) {
                where = "pref_index>0 AND display=1";
            } else {
                where = "pref_index>0";
            }
            Cursor cursor = getDatabase().query(
                    true,
                    "t_category", new String[]{"id_category", "type_category", "title", "icon_url", "display", "pref_index", "color", "layout_type"},
                    where,
                    null,
                    null,
                    null,
                    "pref_index DESC, id_category ASC",
                    Integer.toString(limit));
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    categories = new ArrayList<Category>();
                    for (int index = 0; index < cursor.getCount(); index++) {
                        categories.add(new Category(
                                cursor.getInt(cursor.getColumnIndex("id_category")),
                                (byte) cursor.getInt(cursor.getColumnIndex("type_category")),
                                cursor.getString(cursor.getColumnIndex("title")),
                                cursor.getString(cursor.getColumnIndex("icon_url")),
                                cursor.getInt(cursor.getColumnIndex("display")) == 1 ? true : false,
                                cursor.getInt(cursor.getColumnIndex("pref_index")),
                                cursor.getString(cursor.getColumnIndex("color")),
                                (byte) cursor.getInt(cursor.getColumnIndex("layout_type"))));
                        cursor.moveToNext();
                    }
                    cursor.close();
                } else {
                    // An empty match still closes the cursor and returns a non-null empty list,
                    // which callers can tell apart from the null failure case.
                    cursor.close();
                    categories = new ArrayList<Category>();
                }
            }
        } catch (Exception e) {
            categories = null;
        }
        return categories;
    }

    /**
     * The long id is concatenated into the where clause as digits, so it matches the int ids
     * written by saveCategory. Returns the first matching row, or null if none matches or the
     * query throws.
     */
    public Category getCategoryById(long catId) {
        AppLogger.log(tag, "start get cat by id: "+catId);
        Category category = null;
        try {
            Cursor cursor = getDatabase().query(true, "t_category", new String[]{"id_category", "type_category", "title", "icon_url", "display", "pref_index", "color", "layout_type"}, "id_category=" + catId, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    category = new Category(
                            cursor.getInt(cursor.getColumnIndex("id_category")),
                            (byte) cursor.getInt(cursor.getColumnIndex("type_category")),
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("icon_url")),
                            cursor.getInt(cursor.getColumnIndex("display")) == 1,
                            cursor.getInt(cursor.getColumnIndex("pref_index")),
                            cursor.getString(cursor.getColumnIndex("color")),
                            (byte) cursor.getInt(cursor.getColumnIndex("layout_type")));
                }
                cursor.close();
            }
        } catch(Exception e) {
            category = null;
        }
        return category;
    }

    /**
     * Sets display to 0 on every row because there is no where clause. Single categories can then
     * be switched back on with setCategoryDisplay.
     */
    public void hideAllCategories() {
        ContentValues cv = new ContentValues();
        cv.put("display", 0);
        getDatabase().update("t_category", cv, null, null);
    }

    /**
     * Returns EErrNotFound without writing when the id is absent. Otherwise it updates display and
     * returns EErrNone.
     */
    public ErrorCode setCategoryDisplay(int catId, boolean shouldDisplay) {
        ContentValues values = new ContentValues();
        values.put("display", shouldDisplay ? 1 : 0);
        ErrorCode resultCode;
        if (!existsCategory(catId)){
            resultCode = ErrorCode.EErrNotFound;
        }else {
            getDatabase().update("t_category", values,"id_category = "+catId,null);
            resultCode = ErrorCode.EErrNone;
        }
        return resultCode;
    }
    /**
     * Deletes without an existence check, so an absent id simply removes nothing. The id is
     * written into the condition as a quoted literal.
     */
    public void removeCategory(int id){
        AppLogger.log(tag, "Removing id: "+id);
        getDatabase().delete("t_category","id_category = '"+String.valueOf(id)+"'",null);
    }
}
