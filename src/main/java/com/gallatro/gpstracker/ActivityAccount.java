/*
 * Account settings screen that lets the user change the password, pick a location update interval,
 * delete the account and switch the notification tone, keeping each choice in the "MyPref" shared
 * preferences. Each dialog is built fresh by its show method, which also fills the view fields
 * that the single onClick switch later reads, so a dialog's button cases only work after that
 * dialog has been shown. Password change and deletion run as AsyncTasks that post form data to
 * server URLs from Container and act only when the JSON "response" field equals "success". The
 * activity binds GPSTrackerService between onStart and onStop so that a new interval can be pushed
 * to the running service.
 */
package com.gallatro.gpstracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;
import com.gallatro.gpstracker.database.UserCircleDatasource;
import com.gallatro.gpstracker.database.UserDatasource;
import com.gallatro.gpstracker.services.GPSTrackerService;
import com.gallatro.gpstracker.services.GPSTrackerService.LocalBinder;
import com.gallatro.gpstracker.utils.ConnectionDetector;
import com.gallatro.gpstracker.utils.Container;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so that one onClick switch routes every registered view by
 * its id, and one onCheckedChanged serves both the show-password box and the notification box.
 */
public class ActivityAccount extends Activity implements OnClickListener,
		OnCheckedChangeListener {

	private RelativeLayout changePassword, locationUpdates, editAccount;
	private TextView btnOk, btnCancel, dialogBtnOk, dialogBtncancel;
	private CheckBox showPassword, checkBox;
	/**
	 * Each dialog field stays null until its show method runs, and every call of that method
	 * replaces it with a new Dialog.
	 */
	private Dialog dialogChangePassword, dialogDeleteAccount,
			dialogLocationUpdate;
	/**
	 * These point into the current change-password dialog and are read by passdataValid and the
	 * show-password toggle.
	 */
	private EditText currentPassword, newPassword, re_enterpass;
	private SharedPreferences prefs;
	private Editor edit;
	private ConnectionDetector cd;
	/**
	 * newpass is set by passdataValid and later read by the UpdatePassword constructor and its
	 * onPostExecute; mobile_no is filled on the DeleteAsync background thread.
	 */
	private String newpass, mobile_no;
	/**
	 * Assigned in showLocationUpdateDialog; the radio click cases and clearAllRadioButton
	 * dereference them, so those cases rely on that dialog having been built first.
	 */
	private RadioButton rbFifteen, rbThirty, rbOneHr, rbTwoHr, rbFiveHr,
			rbTwelve;
	private LocatorSqliteOpenHelper sqliteOpenHelper;
	private LocatorApplication locatorApplication;
	private UserDatasource userDatasource;
	private UserCircleDatasource userCircleDatasource;
	/**
	 * Read once in onCreate with a default of 0, then sent to the server and used in local
	 * database lookups.
	 */
	private int applicationUserId;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; mBounded records whether
	 * bindService succeeded so that onStop unbinds only a real binding.
	 */
	private GPSTrackerService gpsTrackerService;
	private boolean mBounded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_account);
		changePassword = (RelativeLayout) findViewById(R.id.change_password);
		locationUpdates = (RelativeLayout) findViewById(R.id.location_update);
		editAccount = (RelativeLayout) findViewById(R.id.edit_account);
		checkBox = (CheckBox) findViewById(R.id.cbNotification);
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.setting_back_layout);
		locatorApplication = (LocatorApplication) getApplication();
		prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
		applicationUserId = prefs.getInt("UserId", 0);
		edit = prefs.edit();
		cd = new ConnectionDetector(ActivityAccount.this);
		// A missing "notification_tone" key defaults to true, so the box starts checked until the
		// user turns it off.
		if(prefs.getBoolean("notification_tone", true)) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		// Both datasources are opened here and closed in onDestroy; getJsonData and DeleteAsync
		// query them.
		userCircleDatasource = new UserCircleDatasource(
				ActivityAccount.this);
		userCircleDatasource.open();
		userDatasource = new UserDatasource(ActivityAccount.this);
		userDatasource.open();
		sqliteOpenHelper = new LocatorSqliteOpenHelper(ActivityAccount.this);
		changePassword.setOnClickListener(this);
		locationUpdates.setOnClickListener(this);
		editAccount.setOnClickListener(this);
		findViewById(R.id.delete_account).setOnClickListener(this);
		backLayout.setOnClickListener(this);
		// The listener is attached after the initial setChecked, so restoring the saved state does
		// not fire onCheckedChanged and write the same value back.
		checkBox.setOnCheckedChangeListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// With flags of 0, BIND_AUTO_CREATE is left out, so this bind does not start the service;
		// gpsTrackerService is set only once the service is running.
		Intent mIntent = new Intent(this, GPSTrackerService.class);
		// the binding stays registered until unbound, even while the service is not running
		mBounded = bindService(mIntent, mConnection, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back_layout:
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		// changepass may stop at a failed check, yet the dialog is dismissed either way, so the
		// user must reopen it to try again.
		case R.id.btnOk:
			changepass();
			dialogChangePassword.dismiss();
			break;
		case R.id.btnCancel:
			dialogChangePassword.dismiss();
			break;
		case R.id.btnOk_delete_account:
			deleteAccount();
			dialogDeleteAccount.dismiss();
			break;
		case R.id.btnCancel_delete_account:
			dialogDeleteAccount.dismiss();
			break;
		// Selection is made exclusive here by clearing all six buttons before checking the clicked
		// one.
		case R.id.fifteen_min:
			clearAllRadioButton();
			rbFifteen.setChecked(true);
			break;
		case R.id.thirty_min:
			clearAllRadioButton();
			rbThirty.setChecked(true);
			break;
		case R.id.one_hour:
			clearAllRadioButton();
			rbOneHr.setChecked(true);
			break;
		case R.id.two_hour:
			clearAllRadioButton();
			rbTwoHr.setChecked(true);
			break;
		case R.id.five_hour:
			clearAllRadioButton();
			rbFiveHr.setChecked(true);
			break;
		case R.id.twelve_hour:
			clearAllRadioButton();
			rbTwelve.setChecked(true);
			break;
		// Maps the checked button to a code from "1" to "6" in "time_interval", the same mapping
		// showLocationUpdateDialog reads back; for example, thirty minutes stores "2". If no
		// button is checked, nothing is written.
		case R.id.btnOk_locationupdate:
			if(rbFifteen.isChecked()) {
				edit.putString("time_interval", "1");
				edit.commit();
			} else if(rbThirty.isChecked()) {
				edit.putString("time_interval", "2");
				edit.commit();
			} else if(rbOneHr.isChecked()) {
				edit.putString("time_interval", "3");
				edit.commit();
			} else if(rbTwoHr.isChecked()) {
				edit.putString("time_interval", "4");
				edit.commit();
			} else if(rbFiveHr.isChecked()) {
				edit.putString("time_interval", "5");
				edit.commit();
			} else if(rbTwelve.isChecked()) {
				edit.putString("time_interval", "6");
				edit.commit();
			} 
			// The service is told to reload the interval only while it is bound and connected;
			// otherwise the new value simply waits in the preferences.
			if(gpsTrackerService != null) {
				gpsTrackerService.updateLocationTimeInterval(true);		
			}
			dialogLocationUpdate.dismiss();
			break;
		case R.id.btnCancel_locationupdate:
			dialogLocationUpdate.dismiss();
			break;
		case R.id.change_password:
			showChangePasswordDialog();
			break;
		case R.id.location_update:
			showLocationUpdateDialog();
			break;
		case R.id.delete_account:
			showDeleteAccountDialog();
			break;
		case R.id.edit_account:
			Intent editAccountIntent = new Intent(ActivityAccount.this,
					EditAccountActivity.class);
			startActivity(editAccountIntent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbinding only when bindService returned true avoids unbinding a connection that was
		// never registered.
		if (mBounded) {
			unbindService(mConnection);
			mBounded = false;
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Sets mBounded again here, because the reference arrives from the system only after
			// bindService has returned.
			mBounded = true;
			LocalBinder mLocalBinder = (LocalBinder) service;
			gpsTrackerService = mLocalBinder.getServerInstance();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only drops the service reference; mBounded stays true, so onStop still unbinds the
			// registered connection.
			gpsTrackerService = null;
		}
	};

	/**
	 * Rebuilds the change-password dialog on every call and repoints the password fields and
	 * buttons at its views.
	 */
	private void showChangePasswordDialog() {

		dialogChangePassword = new Dialog(ActivityAccount.this);
		dialogChangePassword.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogChangePassword.setContentView(R.layout.dialog_change_password);
		dialogChangePassword
				.getWindow()
				.setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
		showPassword = (CheckBox) dialogChangePassword
				.findViewById(R.id.show_text);
		currentPassword = (EditText) dialogChangePassword
				.findViewById(R.id.current_password);
		newPassword = (EditText) dialogChangePassword
				.findViewById(R.id.new_password);
		re_enterpass = (EditText) dialogChangePassword
				.findViewById(R.id.reenter_pass);
		btnOk = (TextView) dialogChangePassword.findViewById(R.id.btnOk);
		btnCancel = (TextView) dialogChangePassword
				.findViewById(R.id.btnCancel);
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		showPassword.setOnCheckedChangeListener(this);
		re_enterpass.setOnClickListener(this);
		dialogChangePassword.show();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reference comparison tells the two checkboxes apart, because both send their events to
		// this one method.
		if (buttonView == showPassword) {
			// HideReturnsTransformationMethod shows the typed text in plain form, while
			// PasswordTransformationMethod masks it again; all three fields switch together.
			if (isChecked) {
				currentPassword
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				newPassword
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				re_enterpass
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				currentPassword
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				newPassword
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				re_enterpass
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
		} else if(buttonView == checkBox) {
			// commit writes the flag synchronously, so the new tone setting is stored before the
			// method returns.
			if(isChecked) {
				edit.putBoolean("notification_tone", true);
				edit.commit();
			} else {
				edit.putBoolean("notification_tone", false);
				edit.commit();
			}
		}
	}

	/**
	 * Checks connectivity first, so validation and the network task run only when a connection is
	 * reported.
	 */
	private void changepass() {
		if (!cd.isConnectingToInternet()) {
			Toast.makeText(ActivityAccount.this, "Not connected to Internet",
					Toast.LENGTH_SHORT).show();
		} else {
			if (passdataValid()) {
				new UpdatePassword().execute();
			}

		}
	}

	/**
	 * Runs three checks in order and shows a toast for the first that fails: the trimmed current
	 * password must equal the stored "pass", the new one must be 6 to 15 characters, and the
	 * confirmation must match. For example, "abc12" fails the length check at 5. If "pass" is
	 * absent, oldpass is null and the first check always fails. As a side effect it sets newpass
	 * for UpdatePassword.
	 */
	private boolean passdataValid() {
		boolean valid = false;
		String oldpass = prefs.getString("pass", null);
		String currentPass = currentPassword.getText().toString().trim();
		newpass = newPassword.getText().toString().trim();
		String confirmpass = re_enterpass.getText().toString().trim();

		if (currentPass.equals(oldpass)) {
			int passLength = newpass.length();
			if (passLength >= 6 && passLength <= 15) {
				if (newpass.equals(confirmpass)) {
					valid = true;
				} else {
					Toast.makeText(ActivityAccount.this,
							"Password confirmation failed.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ActivityAccount.this,
						"Password of length 6 to 15 digit is accepted.",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(ActivityAccount.this, "Old Password not matched.",
					Toast.LENGTH_SHORT).show();
		}
		return valid;
	}

	/**
	 * Posts the user id and new password; the two flags carry the outcome from doInBackground to
	 * onPostExecute.
	 */
	private class UpdatePassword extends AsyncTask<Void, Void, Void> {
		private HttpParams httpParameters = new BasicHttpParams();
		private int timeoutConnection = 5000;
		private ProgressDialog pd;
		private DefaultHttpClient httpClient;
		private HttpResponse httpResponse;
		private HttpPost httpPost;
		private List<NameValuePair> queryParam;
		private boolean isConnectedToServer, successUpdatingdata;

		/**
		 * Runs on the thread that calls execute, so the form body holds the value of newpass at
		 * that moment; the 5000 ms limit covers only opening the connection.
		 */
		public UpdatePassword() {
			pd = new ProgressDialog(ActivityAccount.this);
			pd.setTitle("Please Wait");
			pd.setMessage("Connecting...");
			httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			httpPost = new HttpPost(Container.CHANGE_PASSWORD_URL);
			httpClient.setParams(httpParameters);
			queryParam = new ArrayList<NameValuePair>();
			queryParam.add(new BasicNameValuePair("requestForChangePassword",
					"yes"));
			queryParam.add(new BasicNameValuePair("userID", String
					.valueOf(applicationUserId)));
			queryParam.add(new BasicNameValuePair("newPassword", newpass));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				httpResponse = httpClient.execute(httpPost);
				// Set as soon as any HTTP response arrives, so a reply that later fails to parse
				// still counts as connected and leads to the "Some problem" toast instead of the
				// connection one.
				isConnectedToServer = true;
				String res = EntityUtils
						.toString(httpResponse.getEntity());
				String resString = new JSONObject(res).getString("response");
				// Only an exact "success" value marks the update done; any other value or a
				// JSONException leaves the flag false.
				if("success".equals(resString)) {
					successUpdatingdata = true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (isConnectedToServer) {
				if (successUpdatingdata) {
					// The stored password changes only after the server confirms, so the next
					// passdataValid compares against the new value.
					edit.putString("pass", newpass);
					edit.commit();
					Toast.makeText(ActivityAccount.this,
							"Password updated Successfully.",
							Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(ActivityAccount.this,
							"Some problem occured plz try later.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ActivityAccount.this,
						"Unable to connect now plz try later.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Builds a new delete-confirmation dialog each time; its two buttons are routed through
	 * onClick by their ids.
	 */
	public void showDeleteAccountDialog() {
		dialogDeleteAccount = new Dialog(ActivityAccount.this);
		dialogDeleteAccount.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialogDeleteAccount.setContentView(R.layout.dialog_delete_account);
		dialogDeleteAccount
				.getWindow()
				.setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
		Button deleteDialogOk = (Button) dialogDeleteAccount
				.findViewById(R.id.btnOk_delete_account);
		Button deleteDialogCancel = (Button) dialogDeleteAccount
				.findViewById(R.id.btnCancel_delete_account);
		dialogDeleteAccount.show();
		deleteDialogOk.setOnClickListener(this);
		deleteDialogCancel.setOnClickListener(this);
	}

	/**
	 * Like changepass, checks connectivity before starting the network task, with no extra
	 * validation.
	 */
	private void deleteAccount() {

		if (!cd.isConnectingToInternet()) {
			Toast.makeText(ActivityAccount.this, "Not connected to Internet",
					Toast.LENGTH_SHORT).show();
		} else {
			new DeleteAsync().execute();
		}
	}

	/**
	 * Builds its request inside doInBackground, so the local database lookups also run off the
	 * main thread.
	 */
	private class DeleteAsync extends AsyncTask<Void, Void, Void> {

		private HttpParams httpParameters = new BasicHttpParams();
		private int timeoutConnection = 5000;
		private DefaultHttpClient httpClient;
		private HttpResponse httpResponse;
		private HttpPost httpPost;
		private List<NameValuePair> queryParam;
		private boolean isConnectedToServer, successDeletion;
		private ProgressDialog pd;
		private String responce;

		public DeleteAsync() {
			httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			httpPost = new HttpPost(Container.DELETE_ACCOUNT_URL);
			queryParam = new ArrayList<NameValuePair>();
			pd = new ProgressDialog(ActivityAccount.this);
			httpClient.setParams(httpParameters);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setTitle("Please Wait..");
			pd.setMessage("Processing...");
			pd.show();
		}

		@SuppressLint("InlinedApi")
		@Override
		protected Void doInBackground(Void... params) {

			// Collects the user's circle ids grouped by role, as produced by getJsonData.
			String deletedata = getJsonData();
			mobile_no = prefs.getString("phone_number", null);

			String memberData = userDatasource
					.getMemberUserId(applicationUserId);
			// Starts with an empty array so that, if the member data fails to parse as a JSON
			// array, "others_members_id" is sent as "[]".
			JSONArray uarry = new JSONArray();
			try {
				uarry = new JSONArray(memberData);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			queryParam.add(new BasicNameValuePair("requestForDeletingAccount",
					"yes"));
			queryParam.add(new BasicNameValuePair("userID", String
					.valueOf(applicationUserId)));
			queryParam
					.add(new BasicNameValuePair("deletingAccountData",
							deletedata));
			queryParam.add(new BasicNameValuePair("others_members_id", uarry
					.toString()));
			queryParam.add(new BasicNameValuePair("contact_no", mobile_no));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				httpResponse = httpClient.execute(httpPost);
				// As in UpdatePassword, set on any HTTP response, before the body is parsed.
				isConnectedToServer = true;
				String serverResponse = EntityUtils.toString(httpResponse.getEntity());
				Log.d("delete", serverResponse);
				try {
					// The inner catch handles a JSON parse failure here, leaving successDeletion
					// false while isConnectedToServer stays true.
					responce = new JSONObject(serverResponse).getString("response");

					if ("success".equals(responce)) {
						successDeletion = true;
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();

			if (isConnectedToServer) {
				// On confirmed deletion, stops the tracker service, wipes the local database,
				// clears every preference including "UserId" and "pass", and clears notifications.
				// It then restarts at ActivityLauncher with flags that drop the existing task and
				// back stack.
				if (successDeletion) {
					Intent service_stop = new Intent(ActivityAccount.this,
							GPSTrackerService.class);
					stopService(service_stop);
					sqliteOpenHelper.deleteAllData();
					edit.clear().commit();
					locatorApplication.clearNotification(ActivityAccount.this);
					Intent backtohome = new Intent(ActivityAccount.this,
							ActivityLauncher.class);
					backtohome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(backtohome);
					Toast.makeText(ActivityAccount.this,
							"Account deleted Successfully.",
							Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				} else {
					Toast.makeText(ActivityAccount.this,
							"Something went wrong , plz try later.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ActivityAccount.this,
						"Unable to connect now, plz try later.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Queries three circle-id lists for the user and wraps them as arrays under
	 * "only_member_admin", "admin_more_than_one_member" and "as_a_member". A list whose string
	 * fails to parse as a JSON array is sent as an empty array, so all three keys are always
	 * present.
	 */
	public String getJsonData() {
		JSONObject finalJsonData = new JSONObject();

		String onlyAdminData = userCircleDatasource
				.getonlyAdminCircleId(applicationUserId);
		JSONArray onlyAdminJsonArray = new JSONArray();
		try {
			onlyAdminJsonArray = new JSONArray(onlyAdminData);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String adminMemberData = userCircleDatasource
				.getAdminandMemberCircleId(applicationUserId);
		JSONArray memberAdminArray = new JSONArray();
		try {
			memberAdminArray = new JSONArray(adminMemberData);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		String onlyMemberData = userCircleDatasource
				.getMemberCircleId(applicationUserId);
		JSONArray onlyMemberJson = new JSONArray();
		try {
			onlyMemberJson = new JSONArray(onlyMemberData);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			finalJsonData.put("only_member_admin", onlyAdminJsonArray);
			finalJsonData.put("admin_more_than_one_member", memberAdminArray);
			finalJsonData.put("as_a_member", onlyMemberJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return finalJsonData.toString();
	}

	/**
	 * Rebuilds the interval dialog and preselects the button for the stored "time_interval" code;
	 * if the key is absent or holds another value, no button starts checked.
	 */
	public void showLocationUpdateDialog() {
		dialogLocationUpdate = new Dialog(ActivityAccount.this);
		dialogLocationUpdate.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogLocationUpdate.setContentView(R.layout.dialog_location_update);
		dialogLocationUpdate
				.getWindow()
				.setBackgroundDrawable(
						new ColorDrawable(android.graphics.Color.TRANSPARENT));
		rbFifteen = (RadioButton) dialogLocationUpdate
				.findViewById(R.id.fifteen_min);
		rbThirty = (RadioButton) dialogLocationUpdate
				.findViewById(R.id.thirty_min);
		rbOneHr = (RadioButton) dialogLocationUpdate
				.findViewById(R.id.one_hour);
		rbTwoHr = (RadioButton) dialogLocationUpdate
				.findViewById(R.id.two_hour);
		rbFiveHr = (RadioButton) dialogLocationUpdate
				.findViewById(R.id.five_hour);
		rbTwelve = (RadioButton) dialogLocationUpdate
				.findViewById(R.id.twelve_hour);
		dialogBtnOk = (TextView) dialogLocationUpdate
				.findViewById(R.id.btnOk_locationupdate);
		dialogBtncancel = (TextView) dialogLocationUpdate
				.findViewById(R.id.btnCancel_locationupdate);
		rbFifteen.setOnClickListener(this);
		rbThirty.setOnClickListener(this);
		rbOneHr.setOnClickListener(this);
		rbTwoHr.setOnClickListener(this);
		rbFiveHr.setOnClickListener(this);
		rbTwelve.setOnClickListener(this);
		dialogBtnOk.setOnClickListener(this);
		dialogBtncancel.setOnClickListener(this);
		String locationUpdateTime = prefs.getString("time_interval", null);
		if(locationUpdateTime != null) {
			if(locationUpdateTime.equals("1")) {
				rbFifteen.setChecked(true);
			} else if(locationUpdateTime.equals("2")) {
				rbThirty.setChecked(true);
			} else if(locationUpdateTime.equals("3")) {
				rbOneHr.setChecked(true);
			} else if(locationUpdateTime.equals("4")) {
				rbTwoHr.setChecked(true);
			} else if(locationUpdateTime.equals("5")) {
				rbFiveHr.setChecked(true);
			} else if(locationUpdateTime.equals("6")) {
				rbTwelve.setChecked(true);
			}	
		}
		
		dialogLocationUpdate.show();
	}

	/**
	 * Unchecks all six interval buttons; every caller is a radio click case, which can only fire
	 * after showLocationUpdateDialog has assigned them.
	 */
	public void clearAllRadioButton() {
		rbFifteen.setChecked(false);
		rbThirty.setChecked(false);
		rbOneHr.setChecked(false);
		rbTwoHr.setChecked(false);
		rbFiveHr.setChecked(false);
		rbTwelve.setChecked(false);
	}

	/**
	 * Closes the datasources opened in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		userDatasource.close();
		userCircleDatasource.close();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left,
				R.anim.slide_out_right);
	}
}
