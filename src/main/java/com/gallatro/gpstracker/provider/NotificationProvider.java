/*
 * Serves the notification table through TableProvider. CONTENT_URI is used both to query it and to
 * signal each insert, update or delete.
 */
package com.gallatro.gpstracker.provider;

import android.net.Uri;

import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;

public class NotificationProvider extends TableProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.gallatro.gpstracker.provider.notification");

    public NotificationProvider() {
        super(LocatorSqliteOpenHelper.TABLE_NOTIFICATION, CONTENT_URI);
    }
}
