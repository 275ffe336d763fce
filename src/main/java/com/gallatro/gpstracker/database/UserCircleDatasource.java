/*
 * Reads and changes circle membership in the circle_user table, joined with user where names,
 * pictures or phone numbers are needed. Callers must call open first, because every query goes
 * through the database field that open fills; close releases both the helper and the connection. A
 * member's role is the user_type_id column, with the literals 1 for admin and 2 for member
 * matching the rows seeded by LocatorSqliteOpenHelper. Methods that return a cursor leave closing
 * it to the caller. The circle id lookups instead return JSON array text of {"circle_id": "<id>"}
 * objects, with the ids as strings.
 */
package com.gallatro.gpstracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCircleDatasource {
    private SQLiteDatabase database;
    private Context context;
    private LocatorSqliteOpenHelper helper;

    public UserCircleDatasource(Context context) {
        helper = new LocatorSqliteOpenHelper(context);
        this.context = context;
    }

    /**
     * Nulls both fields after closing so the next open recreates the helper. If the database was
     * never opened, nothing is closed or reset.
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
     * A second call reuses the existing connection instead of opening another.
     */
    public void open() {
        if (helper == null) {
            helper = new LocatorSqliteOpenHelper(context);
        }
        if (database == null) {
            database = helper.getWritableDatabase();
        }

    }

    /**
     * Returns the new rowid, or -1 if the insert is rejected. That happens, for example, when the
     * same (circle, user, type) triple already exists, or, with foreign keys on, when the circle,
     * user or type id has no matching row.
     */
    public long insertCircleUserInfo(int circle_id, int userId, int userTypeId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(LocatorSqliteOpenHelper.KEY_CIRCLE_ID, circle_id);
        initialValues.put(LocatorSqliteOpenHelper.KEY_USER_ID, userId);
        initialValues.put(LocatorSqliteOpenHelper.KEY_USER_TYPE_ID, userTypeId);
        return database.insert(LocatorSqliteOpenHelper.TABLE_CIRCLE_USER, null, initialValues);
    }


    /**
     * Joins circle_user to user on the user id and filters on both the stored phone number and the
     * circle, so the number must match the stored text exactly. Returns true if at least one row
     * matches, whatever the role.
     */
    public boolean userExistInCircle(int selectedCircleId, String contactInInternationalFormat) {
        String userExistInParticularCircleQuery = "SELECT " + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER + "." + LocatorSqliteOpenHelper.KEY_USER_ID + "," + LocatorSqliteOpenHelper.TABLE_USER + "." + LocatorSqliteOpenHelper.KEY_ID
                + " FROM " + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER + " INNER JOIN " + LocatorSqliteOpenHelper.TABLE_USER
                + " ON " + LocatorSqliteOpenHelper.TABLE_USER + "." + LocatorSqliteOpenHelper.KEY_ID + " = " + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER + "." + LocatorSqliteOpenHelper.KEY_USER_ID
                + " WHERE " + LocatorSqliteOpenHelper.TABLE_USER + "." + LocatorSqliteOpenHelper.KEY_CONTACT_NO
                + " = ? AND "
                + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER
                + "." + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " = ? ";

        // Argument order follows the placeholders: contact number first, then circle id.
        String[] args = new String[]{contactInInternationalFormat, String.valueOf(selectedCircleId)};
        Cursor cursor = database.rawQuery(userExistInParticularCircleQuery, args);
        int count = cursor.getCount();
        cursor.close();
        return (count > 0);
    }


    /**
     * Lists the id, first_name and image of everyone in the circle except the given user. It
     * yields one row per circle_user row, so a user listed as both admin and member appears twice.
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getMembers(int selectedCircleId, int applicaitonUserId) {
        String getMemberQuery = "SELECT " + LocatorSqliteOpenHelper.TABLE_USER + "." + LocatorSqliteOpenHelper.KEY_ID
                + ","
                + LocatorSqliteOpenHelper.TABLE_USER
                + "."
                + LocatorSqliteOpenHelper.KEY_FIRST_NAME
                + ","
                + LocatorSqliteOpenHelper.TABLE_USER + "." + LocatorSqliteOpenHelper.KEY_IMAGE_PATH
                + " FROM "
                + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER
                + " INNER JOIN "
                + LocatorSqliteOpenHelper.TABLE_USER
                + " ON "
                + LocatorSqliteOpenHelper.TABLE_USER + "." + LocatorSqliteOpenHelper.KEY_ID
                + " = "
                + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER
                + "."
                + LocatorSqliteOpenHelper.KEY_USER_ID + " WHERE "
                + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER
                + "."
                + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " = ? AND "
                + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER + "." + LocatorSqliteOpenHelper.KEY_USER_ID
                + " != ?";

        String[] args = new String[]{String.valueOf(selectedCircleId), String.valueOf(applicaitonUserId)};

        Cursor cursor = database.rawQuery(getMemberQuery, args);
        return cursor;
    }

    /**
     * The return cursor contais all the members in circle including the application user
     */
    public Cursor getMembers(int selectedCircleId) {

        // Same join as the two-argument overload, but nobody is excluded. circle_user.user_type_id
        // comes first so callers can tell admins (1) from members (2).
        String getAllMembersInCircleQuery = "SELECT "
                + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER + "." + LocatorSqliteOpenHelper.KEY_USER_TYPE_ID
                + ","
                + LocatorSqliteOpenHelper.TABLE_USER + "." + LocatorSqliteOpenHelper.KEY_ID
                + ","
                + LocatorSqliteOpenHelper.TABLE_USER
                + "."
                + LocatorSqliteOpenHelper.KEY_FIRST_NAME
                + ","
                + LocatorSqliteOpenHelper.TABLE_USER + "." + LocatorSqliteOpenHelper.KEY_IMAGE_PATH
                + " FROM "
                + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER
                + " INNER JOIN "
                + LocatorSqliteOpenHelper.TABLE_USER
                + " ON "
                + LocatorSqliteOpenHelper.TABLE_USER + "." + LocatorSqliteOpenHelper.KEY_ID
                + " = "
                + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER
                + "."
                + LocatorSqliteOpenHelper.KEY_USER_ID + " WHERE "
                + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER
                + "."
                + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " = ? ";


        String[] args = new String[]{String.valueOf(selectedCircleId)};
        Cursor cursor = database.rawQuery(getAllMembersInCircleQuery, args);
        return cursor;
    }


    /**
     * Finds circles where this user is admin (type 1) and nobody at all holds a member row (type
     * 2). Example: user 7 administers circles 3 and 4, and circle 4 also has a member; the result
     * is [{"circle_id":"3"}]. With no match the result is "[]".
     */
    public String getonlyAdminCircleId(int user_id) {
        String sql = "SELECT DISTINCT uc." + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " FROM " + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER + "  uc "
                + "WHERE uc." + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " NOT IN ( "
                + "SELECT uci." + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " FROM " + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER + " uci "
                + " WHERE uci." + LocatorSqliteOpenHelper.KEY_USER_TYPE_ID + " = 2) AND uc." + LocatorSqliteOpenHelper.KEY_USER_ID + " = " + user_id
                + " AND uc." + LocatorSqliteOpenHelper.KEY_USER_TYPE_ID + " = 1";

        Cursor cursor = database.rawQuery(sql, null);
        JSONArray json_array1 = new JSONArray();
        while (cursor.moveToNext()) {
            int circle_id = cursor.getInt(cursor.getColumnIndex(LocatorSqliteOpenHelper.KEY_CIRCLE_ID));
            try {
                JSONObject json_object2 = new JSONObject();
                json_object2.put("circle_id", String.valueOf(circle_id));
                json_array1.put(json_object2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return json_array1.toString();
    }


    /**
     * Takes every circle where the user is admin and removes the ones the inner
     * getonlyAdminCircleId query returns. What remains are admin circles that have at least one
     * member. With that method's example (admin of 3 and 4, a member only in 4), the result is
     * [{"circle_id":"4"}]. No DISTINCT is needed, because the table key allows only one admin row
     * per user per circle.
     */
    public String getAdminandMemberCircleId(int user_id) {
        String sql2 = "SELECT u_c." + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + "  FROM " + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER + " u_c "
                + "WHERE u_c." + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " NOT IN  ("
                + "SELECT DISTINCT uc." + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " FROM " + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER + "  uc "
                + "WHERE uc." + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " NOT IN ( "
                + "SELECT uci." + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " FROM " + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER + " uci "
                + " WHERE uci." + LocatorSqliteOpenHelper.KEY_USER_TYPE_ID + " = 2)  AND uc." + LocatorSqliteOpenHelper.KEY_USER_ID + " = " + user_id
                + " AND uc." + LocatorSqliteOpenHelper.KEY_USER_TYPE_ID + " = 1 ) AND u_c." + LocatorSqliteOpenHelper.KEY_USER_ID + " = " + user_id
                + "  AND u_c." + LocatorSqliteOpenHelper.KEY_USER_TYPE_ID + " = 1";
        JSONArray json_array2 = new JSONArray();
        Cursor cursor = database.rawQuery(sql2, null);

        while (cursor.moveToNext()) {
            int circle_id = cursor.getInt(cursor.getColumnIndex(LocatorSqliteOpenHelper.KEY_CIRCLE_ID));
            try {
                JSONObject json_object2 = new JSONObject();
                json_object2.put("circle_id", String.valueOf(circle_id));
                json_array2.put(json_object2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return json_array2.toString();
    }


    /**
     * Lists circles where the user holds a member row (type 2), in the same JSON form as the admin
     * lookups.
     */
    public String getMemberCircleId(int user_id) {
        String sql3 = "SELECT " + LocatorSqliteOpenHelper.KEY_CIRCLE_ID + "  FROM " + LocatorSqliteOpenHelper.TABLE_CIRCLE_USER + " WHERE " + LocatorSqliteOpenHelper.KEY_USER_ID + " =" + user_id
                + " AND " + LocatorSqliteOpenHelper.KEY_USER_TYPE_ID + " = 2";
        JSONArray json_array3 = new JSONArray();
        Cursor cursor = database.rawQuery(sql3, null);
        // The column index is looked up once before the loop and stays valid for every row of this
        // cursor.
        int id_circle = cursor.getColumnIndex(LocatorSqliteOpenHelper.KEY_CIRCLE_ID);
        while (cursor.moveToNext()) {
            JSONObject json_object2 = new JSONObject();
            int circle_id = cursor.getInt(id_circle);
            try {
                json_object2.put("circle_id", circle_id + "");
                json_array3.put(json_object2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return json_array3.toString();
    }


    /**
     * Deletes only the row with this exact circle, user and role, so a user who is both admin and
     * member keeps the other row. The user's location_share row for the circle is left as is.
     */
    public void removeMember(int circle_id, int leaving_mmbr_id, int userTypeId) {
        String where = LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " = ? AND "
                + LocatorSqliteOpenHelper.KEY_USER_ID + " = ? AND "
                + LocatorSqliteOpenHelper.KEY_USER_TYPE_ID + " = ? ";
        String[] whereArgs = new String[]{String.valueOf(circle_id), String.valueOf(leaving_mmbr_id), String.valueOf(userTypeId)};
        database.delete(LocatorSqliteOpenHelper.TABLE_CIRCLE_USER, where, whereArgs);
    }


    /**
     * Returns true if the user has a circle_user row in any circle with any role; it only checks
     * whether a first row exists.
     */
    public boolean userExist(int leaving_mmbr_id) {
        boolean user_exists = false;
        String[] columns = new String[]{LocatorSqliteOpenHelper.KEY_USER_ID};
        String where3 = LocatorSqliteOpenHelper.KEY_USER_ID + " = ? ";
        String[] whereArgs3 = new String[]{String.valueOf(leaving_mmbr_id)};
        Cursor cursor = database.query(LocatorSqliteOpenHelper.TABLE_CIRCLE_USER, columns, where3, whereArgs3, null, null, null);
        if (cursor.moveToNext()) {
            user_exists = true;
        }
        cursor.close();
        return user_exists;
    }


    /**
     * Sets the role on every row this user has in the circle, for example user_type_id 1 to make a
     * member the admin. It matches on circle and user only, not on the old role.
     */
    public void update(int circle_id, int new_admin_id, int user_type_id) {
        //make member another to admin
        ContentValues cv = new ContentValues();
        cv.put(LocatorSqliteOpenHelper.KEY_USER_TYPE_ID, user_type_id);
        String where = LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " = ? AND " + LocatorSqliteOpenHelper.KEY_USER_ID + " = ?";
        String[] whereArgs = new String[]{String.valueOf(circle_id), String.valueOf(new_admin_id)};
        database.update(LocatorSqliteOpenHelper.TABLE_CIRCLE_USER, cv, where, whereArgs);
    }


    /**
     * Unlike the three-argument overload, this removes the user's rows in the circle for every
     * role at once.
     */
    public void removeMember(int circle_id, int user_id) {
        String where = LocatorSqliteOpenHelper.KEY_CIRCLE_ID + " = ? AND " + LocatorSqliteOpenHelper.KEY_USER_ID + " = ? ";
        String[] whereArgs = new String[]{String.valueOf(circle_id), String.valueOf(user_id)};
        database.delete(LocatorSqliteOpenHelper.TABLE_CIRCLE_USER, where, whereArgs);
    }


    /**
     * @return the user admin circle count.
     */
    public int getAdminCircleCount(int applicationUserId) {
        // Counts the distinct circles where the user is admin. Grouping by circle_id collapses
        // each circle to one row, so getCount gives the number of circles; for example, admin rows
        // in circles 3 and 4 give 2.
        final String[] columns = new String[]{LocatorSqliteOpenHelper.KEY_CIRCLE_ID};
        final String where2 = LocatorSqliteOpenHelper.KEY_USER_ID + " = ? AND " + LocatorSqliteOpenHelper.KEY_USER_TYPE_ID + " = 1";
        final String[] whereArgs2 = new String[]{String.valueOf(applicationUserId)};
        final Cursor cursor = database.query(LocatorSqliteOpenHelper.TABLE_CIRCLE_USER, columns, where2, whereArgs2, LocatorSqliteOpenHelper.KEY_CIRCLE_ID, null, null);
        final int adminCircleCount = cursor.getCount();
        cursor.close();
        return adminCircleCount;
    }
}
