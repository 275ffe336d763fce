/*
 * Shows the contacts from the app's contact provider in a list, leaving out the row whose
 * device_id equals this device's registration ID. onCreate reads that ID from the "MyPref"
 * preferences before onCreateView starts the loader, because onCreateLoader puts it in the query.
 * The loader's cursor reaches the list through onLoadFinished, and ContactBinder fills each row
 * from it. Tapping a row opens ChatActivity with the contact's name, device ID and picture.
 * Tapping the footer opens a share chooser.
 */
package com.gallatro.gpstracker;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.gpstracker.provider.ContactProvider;
import com.gallatro.gpstracker.roundedimage.RoundedImageView;

import java.io.ByteArrayOutputStream;

public class FragmentContacts extends Fragment implements
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Loader id; onLoadFinished swaps the cursor only when the finished loader has this id, so
	 * another loader on the same activity LoaderManager cannot replace the list.
	 */
	private static final int CONTACT_LOADER_ID = 77;
	private ListView friendList;
	private MainActivity mainFragmentActivity;
	/**
	 * Set in onCreate from the "MyPref" preferences and used by onCreateLoader to exclude this
	 * device's own row; it is null when no registration ID has been stored.
	 */
	private String deviceID;
	/**
	 * Holds this fragment and is passed to initLoader, so the framework calls back into
	 * onCreateLoader, onLoadFinished and onLoaderReset below.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallback;
	private SimpleCursorAdapter contactCursorAdapter;
	private CursorLoader cursorLoader;
	private SharedPreferences sharedPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mainFragmentActivity = (MainActivity) getActivity();
		sharedPreference = mainFragmentActivity.getSharedPreferences("MyPref",
				Context.MODE_PRIVATE);
		deviceID = sharedPreference.getString("registrationID", null);
	}

	@Override
	public View onCreateView(LayoutInflater viewInflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = viewInflater.inflate(R.layout.friend_list, container,
				false);
		View inviteFriendView = view.findViewById(R.id.container_footer_lyt);
		friendList = (ListView) view.findViewById(R.id.lvFriendList);

		// Data bind <From> (Database columns)
		String from[] = new String[] { "first_name", "device_id",
				"image", };
		// Bind <to> contact row
		int to[] = new int[] { R.id.tvFriendName, R.id.tvDeviceID,
				R.id.ivContactProfile, };

		loaderCallback = this;

		// The adapter starts with no cursor, so rows appear only after onLoadFinished swaps in the
		// loader's result. Flags of 0 leave change tracking to the loader.
		contactCursorAdapter = new SimpleCursorAdapter(mainFragmentActivity,
				R.layout.custom_friend_list, null, from, to, 0);
		// The binder fills all three row views itself, so the adapter's default text and image
		// binding is bypassed.
		contactCursorAdapter.setViewBinder(new ContactBinder());

		friendList.setAdapter(contactCursorAdapter);
		friendList.setOnItemClickListener(this);

		// Hide bottom layout
		mainFragmentActivity.showBottomLayout(false);
		inviteFriendView.setOnClickListener(this);
		// This uses the activity's framework LoaderManager. If a loader with this id already
		// exists there, initLoader reuses it and delivers its last cursor again instead of running
		// a new query.
		mainFragmentActivity.getLoaderManager().initLoader(CONTACT_LOADER_ID,
				new Bundle(), loaderCallback);

		return view;

	}

	/**
	 * Asks the contact provider for _id, which the cursor adapter needs, plus name, device ID and
	 * image blob, excluding rows whose device_id equals this device's ID. String.valueOf turns a
	 * null deviceID into the text "null", so with no stored ID only a row holding that literal
	 * text is excluded.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Columns that we requires
		String[] projection = new String[] { "_id", "first_name",
				"device_id", "image" };
		// All contacts except this device
		cursorLoader = new CursorLoader(getActivity(), ContactProvider.CONTENT_URI, projection,
				"device_id != ?", new String[] { String.valueOf(deviceID) }, null);

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> LoaderLocationContacts,
			Cursor contacts) {
		switch (LoaderLocationContacts.getId()) {
		case CONTACT_LOADER_ID:
			contactCursorAdapter.swapCursor(contacts);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> locationContactLoader) {
		// Drops the adapter's reference to the old cursor before the loader closes it, so the list
		// never reads a closed cursor.
		contactCursorAdapter.swapCursor(null);
	}

	/**
	 * Name and device ID are read back from the tapped row's text views, not from the cursor. The
	 * profile image view is rendered to a bitmap and PNG-encoded so the picture can travel in the
	 * intent as bytes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		/* Starting Chat Activity and Passing user paramaters ! */
		if (view.getId() != R.id.tvInviteMoreFriends) {
			TextView name = (TextView) view.findViewById(R.id.tvFriendName);
			TextView deviceID = (TextView) view.findViewById(R.id.tvDeviceID);
			ImageView profilePic = (ImageView) view
					.findViewById(R.id.ivContactProfile);
			String nameOfUser = name.getText().toString();
			String device_reg_ID = deviceID.getText().toString();
			// The drawing cache must be enabled and built before getDrawingCache returns the
			// view's rendered image.
			profilePic.setDrawingCacheEnabled(true);

			profilePic.buildDrawingCache();
			Bitmap bm = profilePic.getDrawingCache();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();

			Intent chat = new Intent(getActivity(), ChatActivity.class);
			chat.putExtra("TOUSER", device_reg_ID);
			chat.putExtra("USERNAME", nameOfUser);
			chat.putExtra("USERPIC", byteArray);
			// The chat opens with an unread count of zero.
			chat.putExtra("UNREAD_MESSAGE", 0);
			startActivity(chat);
			// Called right after startActivity so the slide animation replaces the default
			// transition.
			mainFragmentActivity.overridePendingTransition(
					R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	/**
	 * Builds a plain-text ACTION_SEND intent with a subject and a store link, then lets the user
	 * pick the sending app through a chooser.
	 */
	private void shareApp() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		share.putExtra(Intent.EXTRA_SUBJECT, "Install Family Locator App \n");
		share.putExtra(
				Intent.EXTRA_TEXT,
				"Download this amazing app for chat & track location to your friends \n"
						+ " https://store.example/apps/details?id=com.example.tracker");
		startActivity(Intent.createChooser(share, "Share via..."));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hide bottom layout
		mainFragmentActivity.showBottomLayout(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Only the footer view is registered with this listener, in onCreateView.
		case R.id.container_footer_lyt:
			shareApp();
			break;
		}
	}

	/** Binding : Tells what data we want to take from cursor */

	private class ContactBinder implements SimpleCursorAdapter.ViewBinder {

		/**
		 * Each row view is filled from its own named column, and column_index is not used.
		 * Returning true for every view, including ones no case matches, tells the adapter the
		 * binding is done, so its default binding never runs.
		 */
		@Override
		public boolean setViewValue(View view, Cursor cursor, int column_index) {

			switch (view.getId()) {
			case R.id.tvFriendName:
				TextView tvFriendName = (TextView) view;
				String name = cursor.getString(cursor
						.getColumnIndex("first_name"));
				tvFriendName.setText(name);
				break;

			case R.id.ivContactProfile:

				RoundedImageView profilePic = (RoundedImageView) view;
				byte[] imagePath = cursor.getBlob(cursor
						.getColumnIndex("image"));
				Bitmap bitmap = BitmapFactory.decodeByteArray(imagePath, 0,
						imagePath.length);
				profilePic.setImageBitmap(bitmap);
				break;

			case R.id.tvDeviceID:

				TextView tvDeviceId = (TextView) view;
				String deviceId = cursor.getString(cursor
						.getColumnIndex("device_id"));
				tvDeviceId.setText(deviceId);
				break;
			}
			return true;
		}

	}

	/** Display : How it looks to see in list view */

	private class ContactCursorAdapter extends SimpleCursorAdapter {

		public ContactCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			super.bindView(view, context, cursor);

			TextView tvFriendName = (TextView) view
					.findViewById(R.id.tvFriendName);
			TextView tvDeviceId = (TextView) view.findViewById(R.id.tvDeviceID);
			RoundedImageView profilePic = (RoundedImageView) view
					.findViewById(R.id.ivContactProfile);

			String name = cursor.getString(cursor
					.getColumnIndex("first_name"));
			byte[] imagePath = cursor.getBlob(cursor
					.getColumnIndex("image"));
			String deviceId = cursor.getString(cursor
					.getColumnIndex("device_id"));

			tvFriendName.setText(name);
			tvDeviceId.setText(deviceId);
			final Bitmap bitmap = BitmapFactory.decodeByteArray(imagePath, 0,
					imagePath.length);
			profilePic.setImageBitmap(bitmap);

		}

	}
}
