/*
 * Defines the schema of the per-locale database and migrates it when the stored version differs
 * from 16. onCreate creates the five tables only where they are missing, so onUpgrade can reuse it
 * after adding columns to or dropping tables. onDowngrade passes straight to onUpgrade, so a
 * downgrade takes the same branches, chosen by the old version number.
 */
package id.co.quavinia.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import id.co.quavinia.util.AppLogger;

class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open; a stored version above
     * it makes it call onDowngrade instead.
     */
    private static final int DATABASE_VERSION = 16;

    private final String tag = "DatabaseHelper";

    DatabaseHelper(Context context, String dbName) {
        // The file name embeds the locale id, so each locale id gets its own database with its own
        // tables and its own stored version.
        super(context, String.format("db_jalantikus_%s", dbName), null, DATABASE_VERSION);
    }

    /**
     * Every statement uses IF NOT EXISTS, so running this against a database that already has some
     * tables only adds the missing ones and leaves existing rows and columns as they are.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String query = "CREATE TABLE IF NOT EXISTS t_special_event (id_category_event INTEGER, item_title TEXT, icon_url TEXT, event_url TEXT, header_color TEXT);";
        AppLogger.log(tag, "Create Table SQL: " + query);

        db.execSQL("CREATE TABLE IF NOT EXISTS t_category (" +
                "id_category INTEGER, " +
                "type_category INTEGER, " +
                "title TEXT, " +
                "icon_url TEXT, " +
                "display INTEGER, " +
                "pref_index INTEGER, " +
                "color TEXT, " +
                "layout_type INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_comment_status (" +
                "id_comment INTEGER, " +
                "id_parent INTEGER, " +
                "id_article INTEGER, " +
                "id_update INTEGER, " +
                "id_status INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_notification (" +
                "_id INTEGER PRIMARY KEY," +
                "type INTEGER, " +
                "id_news TEXT, " +
                "news_title TEXT, " +
                "news_content TEXT, " +
                "news_image_url TEXT, " +
                "id_comment TEXT, " +
                "id_update_time BIGINT, " +
                "read_status INT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_special_event (id_category_event INTEGER, item_title TEXT, icon_url TEXT, event_url TEXT, header_color TEXT);");

        db.execSQL("CREATE TABLE IF NOT EXISTS t_babe_content_item (" +
                "_id INTEGER PRIMARY KEY," +
                "c_content_id TEXT, " +
                "c_content_type INTEGER, " +
                "c_display_type INTEGER, " +
                "c_analytic_data TEXT, " +
                "c_attribute TEXT, " +
                "c_click_date INTEGER, " +
                "c_flag_favorite INTEGER, " +
                "c_flag_history INTEGER, " +
                "c_flag_last_ten INTEGER, " +
                "c_flag_notification INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLogger.log(tag, "onUpgrade - enter");

        // Runs first on every path; in the old-schema branch below this table is dropped again
        // with all the others and then recreated by onCreate.
        db.execSQL("CREATE TABLE IF NOT EXISTS t_babe_content_item (" +
                "_id INTEGER PRIMARY KEY," +
                "c_content_id TEXT, " +
                "c_content_type INTEGER, " +
                "c_display_type INTEGER, " +
                "c_analytic_data TEXT, " +
                "c_attribute TEXT, " +
                "c_click_date INTEGER, " +
                "c_flag_favorite INTEGER, " +
                "c_flag_history INTEGER, " +
                "c_flag_last_ten INTEGER, " +
                "c_flag_notification INTEGER);");

        // Versions 7 and up keep their data. For example, an upgrade from 10, or a downgrade from
        // 20, creates any missing tables, adds the two category columns, drops two tables the
        // schema no longer defines, and then returns.
        if (oldVersion >= 7) {
            AppLogger.log(tag, "onUpgrade >= 7 - enter");
            onCreate(db);

            // ADD COLUMN throws SQLException when the column already exists, which is the case
            // whenever onCreate has just created t_category with it; catching the exception lets
            // the remaining steps still run.
            try {
                db.execSQL("ALTER TABLE t_category ADD COLUMN color TEXT");
            } catch (SQLException e) {
                e.printStackTrace();

                AppLogger.log(tag, "column color already exist");
            }

            try {
                db.execSQL("ALTER TABLE t_category ADD COLUMN layout_type INTEGER");

                AppLogger.log(tag, "onUpgrade ALTER_TABLE_CATEGORY_FIELD_PAGE_LAYOUT - success");
            } catch (SQLException e) {
                e.printStackTrace();

                AppLogger.log(tag, "column layout_type already exist");
            }

            try {
                db.execSQL("DROP TABLE IF EXISTS t_content_item");
                db.execSQL("DROP TABLE IF EXISTS t_article");
            } catch (SQLException e) {
                e.printStackTrace();

                AppLogger.log(tag, "e.getMessage() : " + e.getMessage());
            }

            return;
        }

        // Older schemas: drop every table and recreate from scratch
        Cursor cursor = db.query(true, "sqlite_master", new String[]{"name"}, "type='table' AND name<>'android_metadata'", null, null, null, null, null);

        if (cursor.moveToFirst()) {
            // Steps through the rows by count and moveToNext. Coming from version 5, for example,
            // every listed table is dropped, including t_babe_content_item, and onCreate then
            // rebuilds all five tables empty.
            for (int i = 0; i < cursor.getCount(); i++) {
                final String sqlToExecute = String.format("DROP TABLE IF EXISTS %s;", cursor.getString(cursor.getColumnIndex("name")));
                db.execSQL(sqlToExecute);
                AppLogger.log(tag, sqlToExecute + " executed");
                cursor.moveToNext();
            }
        }

        onCreate(db);

        cursor.close();
    }

    @SuppressLint("NewApi")
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
