/*
 * Lists stored notifications, highest _id first, by loading them with a CursorLoader from the
 * notification content provider and binding them through an adapter subclass. The activity is the
 * loader callback and also the click listener for its own buttons and for the delete icon on every
 * bound row, so one onClick serves both. On creation every unread row is marked read. The
 * clean-history icon deletes all rows, and a row's delete icon removes only that row, using the
 * _id shown in that row.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.gpstracker.provider.NotificationProvider;

public class ActivityNotificationList extends Activity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    private ImageView back, ivCleanHistory;
    private CursorLoader cursorLoader;
    /**
     * Arbitrary loader id that onLoadFinished checks before handing the cursor to the adapter.
     */
    private static final int CONTACT_LOADER_ID = 78;
    private ListView mListView;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallback;
    private MyCursorAdapter simpleCursorAdapter;
    private TextView tvBack;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_notification_listview);
        back = (ImageView) findViewById(R.id.notification_back);
        tvBack = (TextView) findViewById(R.id.setting_edit_account_back);
        ivCleanHistory = (ImageView) findViewById(R.id.ivCleanHistory);
        mListView = (ListView) findViewById(R.id.listView);
        // These columns pair by position with the four view ids below. CursorAdapter needs an
        // "_id" column, and the projection in onCreateLoader must contain every column listed
        // here.
        String[] uiBindFrom = {"_id", "message", "data", "time_of_notification"};
        // The adapter starts with a null cursor and stays empty until onLoadFinished swaps in the
        // loaded one.
        simpleCursorAdapter = new MyCursorAdapter(this, R.layout.custom_notification, null, uiBindFrom,
                new int[]{R.id.tvNotificationId, R.id.tvNotificationTitle,R.id.tvNotificationMessage,R.id.tvNotificationTime}, 0);
        loaderCallback = this;
        // initLoader reuses a loader already registered under this id, or else calls
        // onCreateLoader to build one.
        getLoaderManager().initLoader(CONTACT_LOADER_ID, new Bundle(), loaderCallback);
        mListView.setAdapter(simpleCursorAdapter);
        back.setOnClickListener(this);
        tvBack.setOnClickListener(this);
        ivCleanHistory.setOnClickListener(this);
        // Flags every unread notification as read as soon as the list is opened.
        updateReadStatus();
    }

    /**
     * A null selection matches and removes every row at the provider URI.
     */
    private void deleteNotification(){
        getContentResolver().delete(NotificationProvider.CONTENT_URI,null,null);
    }

    /**
     * Only rows whose read_status is 0 are changed to 1.
     */
    private void updateReadStatus(){
        ContentValues cv = new ContentValues();
        cv.put("read_status", 1);
        getContentResolver().update(NotificationProvider.CONTENT_URI, cv, "read_status" + " = 0",null);
    }
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        {
            String[] projection = {
                    "_id",
                    "message",
                    "data",
                    "time_of_notification"
            };

            // "_id DESC" puts the highest id at the top of the list.
            cursorLoader = new CursorLoader(this, NotificationProvider.CONTENT_URI, projection, null, null, "_id" + " DESC ");
            return cursorLoader;
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case CONTACT_LOADER_ID:{

                /*
                 * Moves the query results into the adapter, causing the
                 * ListView fronting this adapter to re-display
                 */

                simpleCursorAdapter.swapCursor(cursor);


                break;
            }
            default:
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursor) {

        // Drops the adapter's hold on the old cursor so the loader can close it.
        simpleCursorAdapter.swapCursor(null);

    }

    @Override
    public void onClick(View v) {
        // Both back controls finish with the same slide-out animation.
        switch (v.getId()){
            case R.id.setting_edit_account_back:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.notification_back:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.ivCleanHistory:
                deleteNotification();
                break;
            // The icon's parent must also contain tvNotificationId, which bindView filled with the
            // row's _id. If that text is "12", the selection becomes "_id = 12".
            case R.id.delete_notification:
                ViewGroup vg = (ViewGroup) v.getParent();
                TextView id = (TextView) vg.findViewById(R.id.tvNotificationId);
                String notificationId = id.getText().toString();
                int no_of_row_deleted = getContentResolver().delete(NotificationProvider.CONTENT_URI, "_id" + " = " + notificationId, null);
                // notifyDataSetChanged redraws from the current cursor, and is called only when a
                // row was actually removed.
                if (no_of_row_deleted > 0) {
                    simpleCursorAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    private class MyCursorAdapter extends SimpleCursorAdapter{

        public MyCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor){
            // The super call already fills the four text views through the from/to mapping. The
            // lines that follow set the same texts again by column name and attach the activity to
            // the row's delete icon.
            super.bindView(view, context, cursor);
            TextView notification_id = (TextView) view.findViewById(R.id.tvNotificationId);
            TextView notification_title = (TextView) view.findViewById(R.id.tvNotificationTitle);
            TextView notification_message = (TextView) view.findViewById(R.id.tvNotificationMessage);
            TextView notification_time = (TextView) view.findViewById(R.id.tvNotificationTime);
            ImageView delete_notification = (ImageView) view.findViewById(R.id.delete_notification);
            // getColumnIndex gives -1 for a missing column, so these names must match the loader's
            // projection.
            String notificationID = cursor.getString(cursor.getColumnIndex("_id"));
            String notificationTitle = cursor.getString(cursor.getColumnIndex("message"));
            String notificationData = cursor.getString(cursor.getColumnIndex("data"));
            String notificationTime = cursor.getString(cursor.getColumnIndex("time_of_notification"));
            notification_id.setText(notificationID);
            notification_title.setText(notificationTitle);
            notification_message.setText(notificationData);
            notification_time.setText(notificationTime);
            delete_notification.setOnClickListener(ActivityNotificationList.this);
        }
    }
}
