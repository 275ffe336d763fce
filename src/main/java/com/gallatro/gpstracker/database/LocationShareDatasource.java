/*
 * Keeps, for each user and circle, a share ID that sets how that user's location is shared in that
 * circle. All methods use the database handle directly, so open() must precede them.
 */
package com.gallatro.gpstracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallatro.gpstracker.utils.Container;

public class LocationShareDatasource {
    private SQLiteDatabase database;
    private LocatorSqliteOpenHelper helper;
    private Context context;

    public LocationShareDatasource(Context context) {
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
     * SQLiteDatabase.insert returns the new row ID, or -1 if the insert fails.
     */
    public long insertLocSharing(int user_id, int share_id, int circle_id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("circle_id", circle_id);
        initialValues.put("share_id", share_id);
        initialValues.put("user_id", user_id);
        return database.insert("location_share", null, initialValues);
    }

    /**
     * Returns 0 when no row matches the user and circle; otherwise returns the first matching
     * row's share ID.
     */
    public int getPolicyId(int applicaitonUserId, int selectedCircleId) {
        int policyId = 0;
        String query = "SELECT share_id FROM location_share WHERE user_id = ? AND circle_id = ?";

        String[] selectionArgs = {String.valueOf(applicaitonUserId), String.valueOf(selectedCircleId)};
        Cursor cursor = database.rawQuery(query, selectionArgs);
        if (cursor.moveToNext()) {
            policyId = cursor.getInt(cursor.getColumnIndex("share_id"));
        }
        cursor.close();
        return policyId;
    }

    /**
     * With fromSettings the new share ID applies only to the selected circle; otherwise it
     * overwrites the user's rows in every circle and selectedCircleId is ignored. Returns the
     * number of rows changed.
     */
    public int update(int applicaitonUserId, int shareId, int selectedCircleId, boolean fromSettings) {
        ContentValues cv = new ContentValues();
        cv.put("share_id", shareId);
        String whereClause;
        String[] whereArgs;
        if(fromSettings) {
             whereClause = "user_id = ? AND circle_id = ?";
            whereArgs = new String[]{String.valueOf(applicaitonUserId), String.valueOf(selectedCircleId)};
        }
        else
        {
             whereClause = "user_id = ? ";
             whereArgs = new String[]{String.valueOf(applicaitonUserId)};
        }
        return database.update("location_share", cv, whereClause, whereArgs);
    }

    public void delete(int circle_id,int user_id) {
            String whereClause = "circle_id = ? AND user_id = ?";
            String[] whereArgs = {String.valueOf(circle_id), String.valueOf(user_id)};
            database.delete("location_share", whereClause, whereArgs);
    }
    /**
     * True when at least one of the user's circle rows has the disabled share ID, even if other
     * circles still share.
     */
    public boolean isLocationShareDisabled(int moving_user_id){
        // share_id 2 marks disabled location sharing
        String whereClause = "user_id = ? AND share_id = ?";
        String whereArgs[] = {String.valueOf(moving_user_id),String.valueOf(Container.LOCATION_SHARE_DISABLE)};
        Cursor cursor = database.query("location_share", null, whereClause , whereArgs , null, null, null);
        boolean disabled = cursor.moveToNext();
        cursor.close();
        return disabled;
    }
}
