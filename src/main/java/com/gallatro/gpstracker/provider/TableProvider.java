package com.gallatro.gpstracker.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;

/**
 * Serves one table of the app's database at the subclass's CONTENT_URI. Rows are addressed only
 * through the selection. The projection is passed on as given, so it may hold SQL expressions
 * with aliases. Every insert, update and delete notifies CONTENT_URI, which is how the loaders
 * watching it reload.
 */
public abstract class TableProvider extends ContentProvider {
    private final String table;
    private final Uri contentUri;
    private LocatorSqliteOpenHelper helper;

    protected TableProvider(String table, Uri contentUri) {
        this.table = table;
        this.contentUri = contentUri;
    }

    @Override
    public boolean onCreate() {
        helper = new LocatorSqliteOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), contentUri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A rejected row (duplicate key, missing NOT NULL value) gives row id -1 instead of an
     * exception.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = helper.getWritableDatabase().insert(table, null, values);
        getContext().getContentResolver().notifyChange(contentUri, null);
        return ContentUris.withAppendedId(contentUri, rowId);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(contentUri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(contentUri, null);
        return count;
    }
}
