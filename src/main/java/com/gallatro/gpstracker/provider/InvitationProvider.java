/*
 * Serves the invitation-record table through TableProvider. CONTENT_URI is used for reads and is
 * the URI notified after every write.
 */
package com.gallatro.gpstracker.provider;

import android.net.Uri;

import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;

public class InvitationProvider extends TableProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.gallatro.gpstracker.provider.invitation");

    public InvitationProvider() {
        super(LocatorSqliteOpenHelper.TABLE_INVITATION_RECORD, CONTENT_URI);
    }
}
