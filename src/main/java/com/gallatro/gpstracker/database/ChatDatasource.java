/*
 * Writes chat messages and rewrites chat partner IDs through the ChatProvider content URI. open
 * and close manage a writable database handle for this object, but the two data methods here go
 * only through the content resolver.
 */
package com.gallatro.gpstracker.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.gallatro.gpstracker.provider.ChatProvider;

public class ChatDatasource {
    private ContentResolver contentResolver;
    private SQLiteDatabase database;
    private LocatorSqliteOpenHelper helper;
    private Context context;

    public ChatDatasource(Context context) {
        helper = new LocatorSqliteOpenHelper(context);
        this.contentResolver = context.getContentResolver();
        this.context = context;
    }

    /**
     * Releases the helper only when open() produced a database, then nulls both fields so a later
     * open() builds a new helper.
     */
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
     * The new row ID is taken from the last path segment of the URI that the provider returns. The
     * chat partner column is filled with the sender ID.
     */
    public long save(int read_status, String senderRegID,String receiverRegId, String message, String currentTime, String sender_contact_no) {
        ContentValues values = new ContentValues();
        values.put("read", read_status);
        values.put("sender_device_id", senderRegID);
        values.put("receiver_device_id", receiverRegId);
        values.put("message", message);
        values.put("time_of_chat", currentTime);
        values.put("chat_with_device_id", senderRegID);

        Uri uri = contentResolver.insert(ChatProvider.CONTENT_URI, values);
        return  ContentUris.parseId(uri);
    }

    /**
     * Every message whose chat partner column equals the old device ID is moved to the new ID.
     */
    public void update(String updated_device_id, String userOldDeviceID) {
        String where = "chat_with_device_id = ? ";
        String[] selectionArgs = {userOldDeviceID};
        ContentValues cv = new ContentValues();
        cv.put("chat_with_device_id",updated_device_id);
        contentResolver.update(ChatProvider.CONTENT_URI, cv, where, selectionArgs);
    }
}
