/*
 * Stores invitations to join a circle, one row per circle ID held in _id. Inserts and deletes go
 * through the InvitationProvider content URI. getInfo reads the database handle directly, so it
 * needs open() first and turns the matching row into a JSON string.
 */
package com.gallatro.gpstracker.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallatro.gpstracker.provider.InvitationProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationDatasource {
    private ContentResolver contentResolver;
    private SQLiteDatabase database;
    private LocatorSqliteOpenHelper helper;
    private Context context;

    public InvitationDatasource(Context context) {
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
     * CircleId is stored in the _id column, which getInfo and delete later match on.
     */
    public void insertInvitationInfo(String firstName, int userTypeId, String ContactNo, int CircleId, int RequestSenderId, String CircleName, int receiverid) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("sender_first_name", firstName);
        initialValues.put("user_type_id", userTypeId);
        initialValues.put("sender_contact_no", ContactNo);
        initialValues.put("_id", CircleId);
        initialValues.put("circle_name", CircleName);
        initialValues.put("req_sender_id", RequestSenderId);
        initialValues.put("receiver_id", receiverid);
        contentResolver.insert(InvitationProvider.CONTENT_URI, initialValues);
    }

    /**
     * Returns JSON for the first matching row, or null when no row matches or building the JSON
     * fails. Its keys differ from the column names; for example, receiver_id becomes
     * request_receiver_id and circle_name becomes circleName.
     */
    public String getInfo(int circle_id) {
        String response = null;
        String[] columns = {"receiver_id",
                "user_type_id",
                "req_sender_id",
                "sender_first_name",
                "circle_name"};
        String selection = "_id = ? ";
        String[] selectionArgs = {String.valueOf(circle_id)};
        Cursor cursor = database.query("invitation_info", columns, selection, selectionArgs, null, null, null);
        JSONObject jsonObject = new JSONObject();
        try {
            if (cursor.moveToNext()) {
                int request_receiver_id = cursor.getInt(cursor.getColumnIndex("receiver_id"));
                int user_type_id = cursor.getInt(cursor.getColumnIndex("user_type_id"));
                int req_sender_id = cursor.getInt(cursor.getColumnIndex("req_sender_id"));
                String senderFirstName = cursor.getString(cursor.getColumnIndex("sender_first_name"));
                String circleName = cursor.getString(cursor.getColumnIndex("circle_name"));
                jsonObject.put("request_receiver_id", request_receiver_id);
                jsonObject.put("user_type_id", user_type_id);
                jsonObject.put("req_sender_id", req_sender_id);
                jsonObject.put("senderFirstName", senderFirstName);
                jsonObject.put("circleName", circleName);
                response = jsonObject.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }finally {
            // Closing in finally frees the cursor even when a JSONException was raised.
            cursor.close();
        }

        return response;
    }

    /**
     * Both the circle and the request sender must match, so invitations for the same circle from
     * other senders are kept.
     */
    public void delete(int circle_id , int req_sender_id) {
        String where = "_id = ? AND req_sender_id = ?";
        String[] selectionArgs = {String.valueOf(circle_id),String.valueOf(req_sender_id)};
        contentResolver.delete(InvitationProvider.CONTENT_URI, where, selectionArgs);
    }
}
