/*
 * Lists the phone's contacts that are not yet chat contacts, so the user can send them an
 * invitation to install the app. onCreate builds two maps keyed by phone number. The phone's
 * contacts are keyed by the number returned from getContactInInternationalFormat, and the app's
 * provider contacts by their stored mobile_no. A phone contact whose number is not a key of the
 * second map becomes a User in userList, which the adapter shows. Tapping a row, or a row's invite
 * text, opens a share chooser.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.gpstracker.provider.ContactProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteFriends extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ListView invitationList;
	private List<User> userList;
	/**
	 * Both maps go from phone number to contact name, so a number that appears twice keeps only
	 * the last name read.
	 */
	private Map<String, String> allContacts;
	private Map<String, String> chatContacts;
	private Context context;
	private LocatorApplication locatorApplication;
	private ContactsAdapter contactsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friend_list);
		locatorApplication = (LocatorApplication) getApplication();
		context = getApplicationContext();

		// Filled once in onCreate before the adapter is attached; the adapter reads this list
		// directly, not from its own storage.
		userList = new ArrayList<InviteFriends.User>();
		invitationList = (ListView) findViewById(R.id.lvFriendList);
		contactsAdapter = new ContactsAdapter(this, R.layout.friend_invitaion);

		allContacts = getAllDeviceContacts();
		chatContacts = getAllChatContacts();

		// Only device contacts that are not chat contacts yet
		for (String key : allContacts.keySet()) {
			// A phone contact is listed only when its formatted number is not a key in
			// chatContacts. The match is exact against the stored mobile_no text, so a number
			// written in any other form keeps the contact in the invite list.
			if (chatContacts.get(key) == null) {
				User user = new User(allContacts.get(key), key);
				userList.add(user);
			}
		}

		invitationList.setAdapter(contactsAdapter);
		invitationList.setOnItemClickListener(this);

	}

	/**
	 * Reads every row of the app's contact provider into a number-to-name map. A null cursor or an
	 * empty result gives an empty map, and the cursor is closed once read.
	 */
	private Map<String, String> getAllChatContacts() {
		// Columns that we requires
		String[] projection = new String[] { "_id", "first_name",
				"mobile_no" };

		Cursor cursor = getContentResolver().query(ContactProvider.CONTENT_URI, projection,
				null, null, null);

		Map<String, String> chatUsers = new HashMap<String, String>();
		String name = null;
		String contact = null;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					name = cursor.getString(cursor
							.getColumnIndex("first_name"));
					contact = cursor.getString(cursor
							.getColumnIndex("mobile_no"));
					chatUsers.put(contact, name);
				}
			}
			cursor.close();
		}
		return chatUsers;
	}

	/**
	 * Phone.NUMBER names the same column as Phone.DATA1 in the projection. Each number goes
	 * through getContactInInternationalFormat, with the flag false when it already starts with +
	 * and true otherwise. A null result drops that contact.
	 */
	private Map<String, String> getAllDeviceContacts() {
		String[] projection = new String[] { Phone._ID, Phone.DISPLAY_NAME,
				Phone.DATA1 };

		// If the contacts permission is denied, query throws SecurityException. The cursor then
		// stays null and no device contact is listed.
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(Phone.CONTENT_URI,
					projection, null, null, null);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		Map<String, String> allContacts = new HashMap<String, String>();
		String name = null;
		String number = null;
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					name = cursor.getString(cursor
							.getColumnIndex(Phone.DISPLAY_NAME));
					number = cursor.getString(cursor
							.getColumnIndex(Phone.NUMBER));

					/*
					 * To modify number in international format
					 */
					if (number.startsWith("+")) {
						number = locatorApplication
								.getContactInInternationalFormat(number, false,
										context);

						// Discarded non matching number
						if (number == null)
							continue;

					} else {

						number = locatorApplication
								.getContactInInternationalFormat(number, true,
										context);
						if (number == null)
							continue;
					}

					allContacts.put(number, name);
				}
			}
			cursor.close();
		}

		return allContacts;

	}

	private class ContactsAdapter extends ArrayAdapter<InviteFriends.User> {

		private LayoutInflater inflater;

		/**
		 * The resource id is given to the superclass, but getView inflates its own layout and
		 * getCount and getItem read userList, so the ArrayAdapter's internal list stays empty.
		 */
		public ContactsAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return userList.size();
		}

		@Override
		public InviteFriends.User getItem(int position) {
			return userList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused when one is passed in; only new rows are inflated.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.friend_invitaion, null);
			}
			TextView contactName = (TextView) convertView
					.findViewById(R.id.tvUserContactName);
			TextView contactNo = (TextView) convertView
					.findViewById(R.id.tvUserContactNo);
			TextView invite = (TextView) convertView
					.findViewById(R.id.tvInviteFriend);
			// The invite text on every row goes to onClick, which opens the share chooser. The
			// listener is set again on each bind because rows are reused.
			invite.setOnClickListener(InviteFriends.this);

			User user = getItem(position);

			contactName.setText(user.name);
			contactNo.setText(user.contactNo);

			return convertView;
		}

	}

	/**
	 * One invite candidate: a display name and its formatted number.
	 */
	private class User {
		String name;
		String contactNo;

		public User(String name, String contactNo) {
			this.name = name;
			this.contactNo = contactNo;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tvInviteFriend:
			shareApp();
			break;

		}
	}

	private void shareApp() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		share.putExtra(Intent.EXTRA_SUBJECT, "Install Phone Locator ! \n");
		share.putExtra(
				Intent.EXTRA_TEXT,
				"Hey use this cool android app and get in touch with me \n"
						+ " https://store.example/apps/developer?id=ExampleDev&hl=en");
		startActivity(Intent.createChooser(share, "Share via..."));
	}

	/**
	 * Tapping anywhere on a row shares the app, the same as tapping its invite text.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		shareApp();

	}

}
