/*
 * Exposes one SQLite table, shortcut, through a content provider so that key/value settings can be
 * read and written by content URI. The bare cte path and any single segment below it match the
 * same ROWS code, so every operation acts on the whole table and callers narrow it with their own
 * selection. onCreate must run first, because it opens the writable database that delete, insert,
 * query and update all use. Each write then notifies observers of the URI it was given, and insert
 * behaves as an upsert keyed on MODULE and KEY.
 */
package com.tools.lgv30.floatingbar.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

@SuppressWarnings({"UnusedDeclaration", "UnusedParameters", "JavaDoc"})
public class AppProvider extends ContentProvider {
    /**
     * Authority of this content provider
     */
    private static final String PROVIDER_NAME = "com.tools.lgv30.floatingbar.provider.AppProvider";
    /**
     * Matcher's constant that including all rows inside db
     */
    private static final int ROWS = 1;

    /**
     * Content provider URI for all rows inside db
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/cte");
    /**
     * UriMatcher uses to match incoming uri to ROWS
     */
    static final UriMatcher uriMatcher;
    private static HashMap<String, String> projectionMap;
    private SQLiteDatabase database;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "cte", ROWS);
        // Both patterns map to ROWS, so a trailing segment after cte is accepted but never selects
        // a single row.
        uriMatcher.addURI(PROVIDER_NAME, "cte/*", ROWS);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case ROWS:
                // As with SQLiteDatabase.delete, a null selection removes every row in the table.
                int rowsDeleted = database.delete("shortcut", selection, selectionArgs);
                // Observers of this URI, including cursors returned by query, are told to reload.
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsDeleted;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ROWS:
                // One directory type serves both patterns, since every match is treated as a set
                // of rows.
                return "vnd.android.cursor.dir/cte";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int rowId;
        SQLiteDatabase db = database;
        String module = values.getAsString("MODULE");
        String key = values.getAsString("KEY");
        String[] params = new String[2];
        params[0] = module;
        params[1] = key;

        if (db != null) {
            // Counts rows with the same MODULE and KEY pair; when one exists, the whole
            // ContentValues overwrites it, so repeated saves of one key never add duplicate rows.
            if (DatabaseUtils.queryNumEntries(db, "shortcut", "MODULE = ? AND KEY = ?", params) != 0) {
                // update returns the number of rows changed, which is at least 1 here and so
                // counts as success below.
                rowId = database.update("shortcut", values, "MODULE = ? AND KEY = ?", params);
            } else {
                long id = db.insert("shortcut", null, values);
                if (id != -1) {
                    // Only success or failure matters to callers, so the new row id is reduced to
                    // 1 or -1.
                    rowId = 1;
                } else {
                    rowId = -1;
                }
            }
        } else {
            rowId = -1;
        }
        // On success the URI passed in is returned, not a URI for the new row; null signals a
        // failed write or an unopened database.
        if (rowId >= 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        // Opening the database through the helper creates or upgrades the table before any other
        // method runs.
        database = dbHelper.getWritableDatabase();
        return database != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("shortcut");
        switch (uriMatcher.match(uri)) {
            case ROWS:
                queryBuilder.setProjectionMap(projectionMap);
                // Without an explicit order, rows come back sorted by KEY.
                if (sortOrder == null || sortOrder.isEmpty()) {
                    sortOrder = "KEY";
                }
                cursor = queryBuilder.query(database, projection, selection, selectionArgs,
                        null, null, sortOrder);
                // Binding the cursor to the URI lets the notifyChange calls in the write methods
                // refresh it.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case ROWS:
                int rowsUpdated = database.update("shortcut", values, selection, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return rowsUpdated;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * DatabaseHelper constructor
         *
         * @param context Context
         */
        DatabaseHelper(Context context) {
            // The schema version passed here is 1; raising it makes onUpgrade run, which discards
            // every stored row.
            super(context, "floatingbarv30db", null, "1".length());
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // ID is only a surrogate key; rows are found by the MODULE and KEY pair, which the
            // schema does not make unique, so the upsert in insert is what keeps one row per pair.
            String CREATE_TABLE = " CREATE TABLE shortcut " +
                    "(ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "KEY TEXT NOT NULL, " +
                    "VALUE TEXT," +
                    "MODULE TEXT);";

            db.execSQL(CREATE_TABLE);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration is done: the table is dropped and rebuilt empty.
            db.execSQL("DROP TABLE IF EXISTS shortcut");
            onCreate(db);
        }
    }
}
