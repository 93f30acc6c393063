/*
 * Opens a writable SQLite database whose file is chosen by the locale id read at construction, and
 * holds that handle for the repositories that extend it. getDatabase() opens the database on first
 * use, and the handle stays open until close() sets it back to null, so a later call opens it
 * again.
 */
package id.co.quavinia.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import id.co.talrolor.core.edition.LocalePrefs;
import id.co.quavinia.util.ErrorCode;

@SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
public class DatabaseAccess {
    private final Context context;
    private final String dbName;
    private SQLiteDatabase database;

    public DatabaseAccess(Context context) {
        this.context = context.getApplicationContext();
        this.dbName = LocalePrefs.getLocaleId(context);
    }

    public ErrorCode open() {
        SQLiteOpenHelper mSQLiteOpenHelper = new DatabaseHelper(context, dbName);
        try {
            // On SQLiteException the field keeps its previous value, so getDatabase() returns null
            // if no earlier open succeeded.
            database = mSQLiteOpenHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            return ErrorCode.EErrAccessDenied;
        }
        return ErrorCode.EErrNone;
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public void checkAccess() {
        ErrorCode mErrorCode = open();
        if (mErrorCode != ErrorCode.EErrAccessDenied) {
            close();
        }
    }

    SQLiteDatabase getDatabase() {
        if (database == null) {
            open();
        }
        return database;
    }
}
