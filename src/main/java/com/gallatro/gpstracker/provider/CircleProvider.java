/*
 * Serves the circle table through TableProvider under its own URI, which queries watch and every
 * write notifies.
 */
package com.gallatro.gpstracker.provider;

import android.net.Uri;

import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;

public class CircleProvider extends TableProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.gallatro.gpstracker.provider.circle");

    public CircleProvider() {
        super(LocatorSqliteOpenHelper.TABLE_CIRCLE, CONTENT_URI);
    }
}
