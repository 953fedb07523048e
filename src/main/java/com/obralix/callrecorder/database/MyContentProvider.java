/*
 * Serves the local call_table for reads only: of the data methods only query does work, running
 * the caller's projection, selection and sort order on the table through SQLController's database,
 * while insert, update and delete change nothing and getType returns null.
 */
package com.obralix.callrecorder.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class MyContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.coolappoujdid.call.autocallrecorder.MyContentProvider";
    public static final Uri BASE_URI = Uri.parse("content://com.coolappoujdid.call.autocallrecorder.MyContentProvider");
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "call_table");
    private SQLiteDatabase database;
    private SQLController databasehelper;
    private String TAG = getClass().getSimpleName();

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public String getType(Uri uri) {
        return null;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Only fetches the shared SQLController; the database itself is opened on each query.
     */
    public boolean onCreate() {
        this.databasehelper = SQLController.getInstance(getContext());
        return false;
    }

    /**
     * Prefers a writable handle and falls back to a readable one when opening for writing throws
     * SQLiteException.
     */
    public void openDatabase() {
        try {
            this.database = this.databasehelper.getWritableDatabase();
        } catch (SQLiteException e) {
            this.database = this.databasehelper.getReadableDatabase();
        }
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        openDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("call_table");
        Cursor cursor = queryBuilder.query(this.database, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the request URI so observers of the cursor are told when a change is notified
        // on that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
