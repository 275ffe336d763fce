/*
 * Keeps the list of circles. Inserts and deletes go through the CircleProvider content URI, while
 * getCircles queries the database handle directly, so open() must be called before it.
 */
package com.gallatro.gpstracker.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallatro.gpstracker.provider.CircleProvider;

public class CircleDatasource {
    private ContentResolver contentResolver;
    private SQLiteDatabase database;
    private LocatorSqliteOpenHelper helper;
    private Context context;

    public CircleDatasource(Context context) {
        helper = new LocatorSqliteOpenHelper(context);
        this.contentResolver = context.getContentResolver();
        this.context = context;
    }

    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
            helper.close();
            database = null;
            helper = null;
        }
    }

    public void open() {
        if (helper == null) {
            helper = new LocatorSqliteOpenHelper(context);
        }
        if (database == null) {
            database = helper.getWritableDatabase();
        }
    }

    /**
     * The circle ID is written as the row's _id rather than generated by the table.
     */
    public void insertCircleInfo(int circle_id, String name) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", circle_id);
        initialValues.put("name", name);
        contentResolver.insert(CircleProvider.CONTENT_URI, initialValues);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getCircles() {

        String query = "SELECT _id,name FROM circle";
        Cursor cursor = database.rawQuery(query, null);
        return cursor;
    }

    public void delete(int circle_id) {
        String where = "_id = ?";
        String[] selectionArgs = {String.valueOf(circle_id)};
        contentResolver.delete(CircleProvider.CONTENT_URI, where, selectionArgs);
    }
}
