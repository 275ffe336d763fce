/*
 * Shows the device's phone contacts in a list, filters it by display name as the user types, and
 * turns a tapped contact's number into an invitation for the circle given by the
 * "selectedCircleId" extra. onCreate queries the contacts provider and binds the cursor to a
 * SimpleCursorAdapter. Each text change runs the adapter's filter, which calls runQuery here for a
 * LIKE query. A tap parses the shown number with libphonenumber, first with no region and then
 * with the network country, checks the circle datasource for a duplicate, and starts
 * ActivityInvite with the country code, national number and international form.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gallatro.gpstracker.database.UserCircleDatasource;

import java.util.Locale;

public class ContactListActivity extends Activity implements View.OnClickListener,
		TextWatcher, AdapterView.OnItemClickListener, FilterQueryProvider {

	private ContentResolver contentResolver;
	private UserCircleDatasource userCircleDatasource;

	private TextView manual_contact;
	private LinearLayout invitefriends;
	private EditText searchbox;
	private ListView contact_list;
	private ImageView back;

	/**
	 * Used both as the query projection and as the adapter's source columns; its order must match
	 * `to` so _ID, DISPLAY_NAME and NUMBER land in idPerson, person_name and person_no.
	 */
	private String[] coloumns;
	private int[] to;

	private SimpleCursorAdapter simpleCursorAdapter;
	private int selectedCircleId;

	@Override

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_contact);

		// intialize database
		userCircleDatasource = new UserCircleDatasource(this);

		manual_contact = (TextView) findViewById(R.id.manual_contact);
		invitefriends = (LinearLayout) findViewById(R.id.invite_friends);
		contact_list = (ListView) findViewById(R.id.show_contact);
		searchbox = (EditText) findViewById(R.id.searchBox);
		back = (ImageView) findViewById(R.id.contact_back);

		manual_contact.setOnClickListener(this);
		invitefriends.setOnClickListener(this);

		to = new int[] { R.id.idPerson, R.id.person_name, R.id.person_no };

		coloumns = new String[] { ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };

		contentResolver = getContentResolver();
		Cursor cursor = null;
		try {
			// Without contacts permission the query throws SecurityException, cursor stays null
			// and the adapter starts with no rows.
			cursor = contentResolver.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					coloumns, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		} catch (SecurityException e) {
			e.printStackTrace();
		}


		simpleCursorAdapter = new SimpleCursorAdapter(this,
				R.layout.contact_item, cursor, coloumns, to, 0);
		// With this activity as FilterQueryProvider, every getFilter().filter(...) call goes
		// through runQuery, and the adapter swaps in the cursor it returns.
		simpleCursorAdapter.setFilterQueryProvider(this);
		contact_list.setAdapter(simpleCursorAdapter);
		searchbox.addTextChangedListener(this);

		// Defaults to 0 when the caller passes no circle id; both ActivityInvite launches forward
		// this value.
		selectedCircleId = getIntent().getIntExtra("selectedCircleId", 0);

		back.setOnClickListener(this);
		contact_list.setOnItemClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.manual_contact:
			Intent invite = new Intent(getApplicationContext(),
					ActivityInvite.class);
			invite.putExtra("selectedCircleId", selectedCircleId);
			startActivity(invite);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;

		case R.id.invite_friends:
			// open select friends to invite layout
			Intent inviteIntent = new Intent(this, InviteFriends.class);
			startActivity(inviteIntent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;

		case R.id.contact_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;

		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String text = searchbox.getText().toString()
				.toLowerCase(Locale.getDefault());
		simpleCursorAdapter.getFilter().filter(text);

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position,
			long id) {
		// The number is read back from the tapped row's bound views rather than from the cursor,
		// so it is the text shown in person_no.
		TextView tvName = (TextView) view.findViewById(R.id.person_name);
		TextView tvContactNo = (TextView) view.findViewById(R.id.person_no);

		String contactNo = tvContactNo.getText().toString();

		tvName.getText().toString();

		String contactInInternationalFormat = null;
		String nationalContactNo = null;
		int countryCode = 0;

		boolean validContactFound = false;

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

		Phonenumber.PhoneNumber phoneNumber;

		// try parsing without a default region
		try {
			// With an empty region only numbers written with a leading '+' parse; a local form
			// such as one starting with 0 throws NumberParseException and takes the fallback
			// below. A number that parses but fails isValidNumber skips the fallback and ends as
			// "Invalid Contact Number."
			phoneNumber = phoneUtil.parse(contactNo, "");

			if (phoneUtil.isValidNumber(phoneNumber)) {
				contactInInternationalFormat = phoneUtil.format(phoneNumber,
						PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

				countryCode = phoneNumber.getCountryCode();

				// getNationalNumber returns a long, so this is digits only, with spaces and
				// punctuation gone.
				nationalContactNo = String.valueOf(phoneNumber
						.getNationalNumber());

				validContactFound = true;
			}
		} catch (NumberParseException e) {
			System.err.println("NumberParseException was thrown: "
					+ e.toString());
			// fall back to the network country as default region

			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// libphonenumber expects upper-case region codes, so a network ISO of "gb" becomes
			// "GB".
			String defaultRegionCountryISO = telephonyManager
					.getNetworkCountryIso().toUpperCase();

			try {
				phoneNumber = phoneUtil.parse(contactNo,
						defaultRegionCountryISO);

				if (phoneUtil.isValidNumber(phoneNumber)) {
					// Unlike the first branch, this keeps the number exactly as displayed,
					// formatting characters included.
					nationalContactNo = contactNo;
					countryCode = phoneNumber.getCountryCode();
					contactInInternationalFormat = phoneUtil.format(phoneNumber,
							PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
					validContactFound = true;
				}
			} catch (NumberParseException e1) {
				e1.printStackTrace();
			}
		}

		if (validContactFound) {

			// Opened on every valid tap and closed only in onDestroy.
			userCircleDatasource.open();
			// The duplicate lookup key is the INTERNATIONAL-format string, not the raw or national
			// number.
			boolean userExist = userCircleDatasource.userExistInCircle(
					selectedCircleId, contactInInternationalFormat);

			if (userExist) {
				Toast.makeText(ContactListActivity.this,
						"This person is already in selected group.",
						Toast.LENGTH_SHORT).show();

			} else {
				Intent intent = new Intent(this, ActivityInvite.class);
				// Sent as text with a plus sign, e.g. country code 44 becomes "+44".
				intent.putExtra("countryCode", "+" + countryCode);
				intent.putExtra("nationalNo", nationalContactNo);
				intent.putExtra("internationalContact",
						contactInInternationalFormat);

				intent.putExtra("selectedCircleId", selectedCircleId);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);

			}

		} else
			Toast.makeText(ContactListActivity.this, "Invalid Contact Number.",
					Toast.LENGTH_SHORT).show();

	}

	@Override
	public Cursor runQuery(CharSequence constraint) {
		// The constraint is wrapped in % and bound as an argument, so typing "an" lists every
		// contact whose display name contains "an"; clearing the box gives "%%" and lists all
		// contacts again, sorted by name.
		return contentResolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, coloumns,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?",
				new String[] { "%" + constraint.toString() + "%" },
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the list's cursor (changeCursor closes the one it replaces) and the datasource
		// that onItemClick opens.
		simpleCursorAdapter.changeCursor(null);
		userCircleDatasource.close();
	}
}
