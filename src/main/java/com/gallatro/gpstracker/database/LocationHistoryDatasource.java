/*
 * Records each user's location fixes in the location_history table. Every method uses the database
 * handle directly, so open() must be called before get, insert or delete, and close() after.
 */
package com.gallatro.gpstracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class LocationHistoryDatasource {
    private SQLiteDatabase database;
    private LocatorSqliteOpenHelper helper;
    private Context context;

    public LocationHistoryDatasource(Context context) {
        helper = new LocatorSqliteOpenHelper(context);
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
     * Returns all columns for the user with the highest _id first. The caller must close the
     * cursor.
     */
    public Cursor get(int userId){
        String selection = "user_id = ? ";
        String[] selectionArgs = {String.valueOf(userId)};
        Cursor cursor = database.query("location_history", null, selection, selectionArgs, null, null, "_id DESC ");
        return cursor;
    }

    /**
     * Latitude and longitude are stored as the strings passed in, without parsing.
     */
    public void insert(String new_lattitude,String new_longitude, int moving_user_id,String location_time, String address1, String address2){
        ContentValues cv = new ContentValues();
        cv.put("latitude",new_lattitude);
        cv.put("longitude",new_longitude);
        cv.put("location_time", location_time);
        cv.put("address1",address1);
        cv.put("address2",address2);
        cv.put("user_id", moving_user_id);
        database.insert("location_history", null, cv);
    }


    /**
     * The argument is a user ID, not a row ID: it deletes that user's whole history and returns
     * the number of rows removed.
     */
    public int delete(int id){
        String whereClause = "user_id = ? ";
        String whereArgs[] = {String.valueOf(id)};
        return database.delete("location_history", whereClause, whereArgs);
    }
}
