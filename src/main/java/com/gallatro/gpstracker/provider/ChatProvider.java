/*
 * Binds TableProvider to the chats table. CONTENT_URI is both the address clients query and the
 * URI that every chat change notifies.
 */
package com.gallatro.gpstracker.provider;

import android.net.Uri;

import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;

public class ChatProvider extends TableProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.gallatro.gpstracker.provider.chat");

    public ChatProvider() {
        super(LocatorSqliteOpenHelper.CHATS_TABLE_NAME, CONTENT_URI);
    }
}
