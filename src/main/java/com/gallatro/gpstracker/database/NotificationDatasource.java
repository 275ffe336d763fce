/*
 * Writes notification records. It packs the title, body, read flag and time into ContentValues,
 * hands them to the content resolver at NotificationProvider.CONTENT_URI, and returns the id
 * parsed from the Uri that comes back. It also keeps its own database handle through open and
 * close, which insert does not use.
 */
package com.gallatro.gpstracker.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.gallatro.gpstracker.provider.NotificationProvider;

public class NotificationDatasource {

    private SQLiteDatabase database;
    private LocatorSqliteOpenHelper helper;
    private ContentResolver contentResolver;
    private Context context;

    public NotificationDatasource(Context context) {
        helper = new LocatorSqliteOpenHelper(context);
        contentResolver = context.getContentResolver();
        this.context = context;
    }

    /**
     * Closes both the database and the helper and drops them, so a later open builds a fresh
     * helper. Does nothing if open was never called.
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
     * @return The row ID of the inserted row
     */
    public long insert(String notification_title, String notification_message, int readStatus, String currentTime) {
        //Creating content values
        ContentValues cv = new ContentValues();
        cv.put(LocatorSqliteOpenHelper.KEY_MESSAGE, notification_title);
        cv.put(LocatorSqliteOpenHelper.KEY_DATA, notification_message);
        cv.put(LocatorSqliteOpenHelper.KEY_READ, readStatus);
        cv.put(LocatorSqliteOpenHelper.KEY_TIME_OF_NOTIFICAION, currentTime);

        //Inserting data to notification table
        Uri uri = contentResolver.insert(NotificationProvider.CONTENT_URI, cv);
        // parseId reads the numeric last path segment of the returned Uri; for example, a Uri
        // ending in /12 gives 12.
        long newMessageID = ContentUris.parseId(uri);

        return newMessageID;
    }

}
