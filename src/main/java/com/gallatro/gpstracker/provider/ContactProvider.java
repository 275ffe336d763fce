/*
 * Serves the user table through TableProvider. UserDatasource writes here, so anything observing
 * CONTENT_URI refreshes on each user change.
 */
package com.gallatro.gpstracker.provider;

import android.net.Uri;

import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;

public class ContactProvider extends TableProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.gallatro.gpstracker.provider.contact");

    public ContactProvider() {
        super(LocatorSqliteOpenHelper.TABLE_USER, CONTENT_URI);
    }
}
