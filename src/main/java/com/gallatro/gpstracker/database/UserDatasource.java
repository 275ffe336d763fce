/*
 * Manages the user table. Writes go through the content resolver, while the id checks and the
 * member lookup use a direct SQLiteDatabase from LocatorSqliteOpenHelper. open() creates the
 * helper and handle only when they are missing, and close() discards both, so the pair can be
 * opened and closed again. The resolver is unaffected by either call. The three update overloads
 * each build a partial ContentValues and share updateRow, which matches by KEY_ID, so only the
 * columns given are changed.
 */
package com.gallatro.gpstracker.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallatro.gpstracker.provider.ContactProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inserts, updates and removes go through ContactProvider, so the loaders on the user table
 * reload. exist, getDeviceId and getMemberUserId read the database handle, so they need open()
 * first.
 */
public class UserDatasource {
    private ContentResolver contentResolver;
    private SQLiteDatabase database;
    private LocatorSqliteOpenHelper helper;
    private Context context;

    public UserDatasource(Context context) {
        helper = new LocatorSqliteOpenHelper(context);
        this.contentResolver = context.getContentResolver();
        this.context = context;
    }

    /**
     * Does nothing unless a handle is open. Setting helper and database to null lets a later
     * open() build fresh objects instead of reusing closed ones.
     */
    public void close() {
        if (database != null && database.isOpen()) {
            database.close();
            helper.close();
            database = null;
            helper = null;
        }
    }

    /**
     * Repeat calls reuse the existing handle. The first getWritableDatabase call may create or
     * upgrade the database file.
     */
    public void open() {
        if (helper == null) {
            helper = new LocatorSqliteOpenHelper(context);
        }
        if (database == null) {
            database = helper.getWritableDatabase();
        }
    }

    public boolean exist(int userId) {
        String[] columns = {LocatorSqliteOpenHelper.KEY_ID};
        String selection = LocatorSqliteOpenHelper.KEY_ID + " = ?";
        String[] selectionArgs = {String.valueOf(userId)};
        Cursor cursor = database.query(LocatorSqliteOpenHelper.TABLE_USER, columns, selection, selectionArgs, null, null, null);
        // moveToNext is true only when at least one row matched, so the row count never needs
        // reading.
        boolean exists = cursor.moveToNext();
        cursor.close();
        return exists;
    }

    /**
     * A row that breaks a constraint (the user id or mobile_no already stored) is not inserted;
     * no exception reaches the caller.
     */
    public void insertUserinfo(int userId, String firstName, String lastName, String contactNo, String latitude,
                               String longitude, byte[] image, String deviceId, String locationTime) {
        ContentValues cv = new ContentValues();
        cv.put(LocatorSqliteOpenHelper.KEY_ID, userId);
        cv.put(LocatorSqliteOpenHelper.KEY_FIRST_NAME, firstName);
        cv.put(LocatorSqliteOpenHelper.KEY_LAST_NAME, lastName);
        cv.put(LocatorSqliteOpenHelper.KEY_CONTACT_NO, contactNo);
        cv.put(LocatorSqliteOpenHelper.KEY_LATITUDE, latitude);
        cv.put(LocatorSqliteOpenHelper.KEY_LONGITUDE, longitude);
        // The image bytes are stored as a blob in the KEY_IMAGE_PATH column, the same column the
        // name-and-image update writes.
        cv.put(LocatorSqliteOpenHelper.KEY_IMAGE_PATH, image);
        cv.put(LocatorSqliteOpenHelper.KEY_DEVICE_ID, deviceId);
        cv.put(LocatorSqliteOpenHelper.KEY_LOCATION_TIME, locationTime);
        contentResolver.insert(ContactProvider.CONTENT_URI, cv);
    }

    /**
     * Changes only the last known position and its time. Name, image and device id stay as they
     * are.
     */
    public void update(int userId, String latitude, String longitude, String locationTime) {
        ContentValues cv = new ContentValues();
        cv.put(LocatorSqliteOpenHelper.KEY_LATITUDE, latitude);
        cv.put(LocatorSqliteOpenHelper.KEY_LONGITUDE, longitude);
        cv.put(LocatorSqliteOpenHelper.KEY_LOCATION_TIME, locationTime);
        updateRow(cv, userId);
    }

    public void update(int userId, String deviceId) {
        ContentValues cv = new ContentValues();
        cv.put(LocatorSqliteOpenHelper.KEY_DEVICE_ID, deviceId);
        updateRow(cv, userId);
    }

    public void update(String firstName, String lastName, byte[] image, int userId) {
        ContentValues cv = new ContentValues();
        cv.put(LocatorSqliteOpenHelper.KEY_FIRST_NAME, firstName);
        cv.put(LocatorSqliteOpenHelper.KEY_LAST_NAME, lastName);
        cv.put(LocatorSqliteOpenHelper.KEY_IMAGE_PATH, image);
        updateRow(cv, userId);
    }

    /**
     * Matches by KEY_ID with a bound argument. An unknown id updates zero rows but still triggers
     * the provider's change notification.
     */
    private void updateRow(ContentValues cv, int userId) {
        String where = LocatorSqliteOpenHelper.KEY_ID + " = ?";
        String[] whereArgs = {String.valueOf(userId)};
        contentResolver.update(ContactProvider.CONTENT_URI, cv, where, whereArgs);
    }

    /**
     * With foreign keys on, the user's circle_user, location_share and location_history rows go
     * too.
     */
    public void remove(int userId) {
        String where = LocatorSqliteOpenHelper.KEY_ID + " = ?";
        String[] whereArgs = {String.valueOf(userId)};
        // Deleting an id that does not exist removes nothing but still notifies observers.
        contentResolver.delete(ContactProvider.CONTENT_URI, where, whereArgs);
    }

    /**
     * Returns null when no user has this id.
     */
    public String getDeviceId(int userId) {
        String deviceId = null;
        String[] columns = {LocatorSqliteOpenHelper.KEY_DEVICE_ID};
        String selection = LocatorSqliteOpenHelper.KEY_ID + " = ?";
        String[] selectionArgs = {String.valueOf(userId)};
        Cursor cursor = database.query(LocatorSqliteOpenHelper.TABLE_USER, columns, selection, selectionArgs, null, null, null);
        // Only the first matching row's value is taken.
        if (cursor.moveToNext()) {
            deviceId = cursor.getString(0);
        }
        cursor.close();
        return deviceId;
    }

    /**
     * The other users who share at least one circle with the user, each once, as a JSON array
     * such as [{"user_id":"5"},{"user_id":"9"}], or "[]" when none.
     */
    public String getMemberUserId(int userId) {
        // Self-join on circle_user: a holds the user's memberships and b holds every member of
        // those circles. The b.user_id != ? condition drops the user, and DISTINCT merges people
        // met in several circles. For example, user 4 in circles 1 {4, 7} and 2 {4, 7, 8} yields 7
        // once, then 8.
        String query = "SELECT DISTINCT b.user_id FROM circle_user a INNER JOIN circle_user b"
                + " ON a.circle_id = b.circle_id WHERE a.user_id = ? AND b.user_id != ?";
        String[] selectionArgs = {String.valueOf(userId), String.valueOf(userId)};
        Cursor cursor = database.rawQuery(query, selectionArgs);
        JSONArray jsonArray = new JSONArray();
        while (cursor.moveToNext()) {
            try {
                JSONObject jsonObject = new JSONObject();
                // Ids are written as strings under KEY_USER_ID, so readers have to parse them back
                // to numbers.
                jsonObject.put(LocatorSqliteOpenHelper.KEY_USER_ID, String.valueOf(cursor.getInt(0)));
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                // A failed put skips only that row, and the rest of the array is still built.
                e.printStackTrace();
            }
        }
        cursor.close();
        return jsonArray.toString();
    }
}
