/*
 * Checks the password typed on the login screen against the one passed in the launching intent,
 * then fetches the user's circles and members from the server into local SQLite tables. The flow
 * runs from login() through an optional Google Cloud Messaging registration in
 * registerToGCMServer() to FetchUserInfo. FetchUserInfo saves the session into the "MyPref"
 * preferences, starts GPSTrackerService and opens MainActivity. Throughout, the progress dialog,
 * registrationID, userId, the preferences editor and five datasources are shared fields. The
 * datasources are opened in initialize and closed in onDestroy. The forgot-password dialog posts
 * the intent's email and password through PassAsync.
 */
package com.gallatro.gpstracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.gallatro.gpstracker.database.ChatDatasource;
import com.gallatro.gpstracker.database.CircleDatasource;
import com.gallatro.gpstracker.database.LocationShareDatasource;
import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;
import com.gallatro.gpstracker.database.UserCircleDatasource;
import com.gallatro.gpstracker.database.UserDatasource;
import com.gallatro.gpstracker.services.GPSTrackerService;
import com.gallatro.gpstracker.utils.ConnectionDetector;
import com.gallatro.gpstracker.utils.Container;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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

public class ActivityLogin extends Activity implements OnClickListener,
		OnKeyListener {

	private Button login;
	private TextView forgetpass;
	private EditText pass;
	private ConnectionDetector cd;
	private ProgressDialog progress;
	private String email, password, firstName, lastName, mobileNo;
	private int userId;
	private Dialog dial;
	private LocatorSqliteOpenHelper helper;
	private UserDatasource userDatasource;
	private CircleDatasource circleDatasource;
	private UserCircleDatasource userCircleDatasource;
	private LocationShareDatasource locationShareDatasource;
	private ChatDatasource chatDatasource;
	private SharedPreferences prefs;
	private SharedPreferences.Editor edit;
	private GoogleCloudMessaging gcm;
	private String registrationID;
	private LocatorApplication locatorApplication;

	/**
	 * The no-title window feature has to be requested before setContentView, and initialize needs
	 * the inflated layout to find its views.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login_activity);
		initialize();
	}

	/**
	 * On API 23 and later, this asks for all eight runtime permissions when any one of them is
	 * missing. It then opens the datasources and copies the user fields from the intent. userId
	 * becomes 0 if the "user_id" extra is absent.
	 */
	private void initialize() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					|| (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
					|| (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					|| (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					|| (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					|| (checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
					|| (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
					|| (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
					) {
				Toast.makeText(ActivityLogin.this,"Please accept all permissions,otherwise your app may not work properly.",Toast.LENGTH_LONG).show();
				// Request code 100 matches the only case handled in onRequestPermissionsResult.
				requestPermissions(new String[]{
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.CAMERA,
						Manifest.permission.READ_CALENDAR,
						Manifest.permission.WRITE_CALENDAR,
						Manifest.permission.READ_CONTACTS
				}, 100);
			}
		}

		locatorApplication = (LocatorApplication) getApplication();

		userDatasource = new UserDatasource(this);
		circleDatasource = new CircleDatasource(this);
		userCircleDatasource = new UserCircleDatasource(this);
		locationShareDatasource = new LocationShareDatasource(this);
		chatDatasource = new ChatDatasource(this);

		// These stay open for the Activity's whole life, because FetchUserInfo writes through them
		// from its background thread. onDestroy closes them.
		userDatasource.open();
		circleDatasource.open();
		userCircleDatasource.open();
		locationShareDatasource.open();
		chatDatasource.open();

		cd = new ConnectionDetector(getApplicationContext());

		progress = new ProgressDialog(this);
		progress.setTitle("Please Wait...");
		progress.setMessage("Connecting...");

		login = (Button) findViewById(R.id.login);

		// login() compares the saved "UserId" here with the intent's userId to decide whether
		// local data belongs to someone else.
		prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
		edit = prefs.edit();

		Intent i = getIntent();
		firstName = i.getStringExtra("name");
		lastName = i.getStringExtra("last_name");
		email = i.getStringExtra("mail");
		password = i.getStringExtra("pswd");
		i.getStringExtra("image_path");
		userId = i.getIntExtra("user_id", 0);
		mobileNo = i.getStringExtra("mobile");

		forgetpass = (TextView) findViewById(R.id.forget_password);
		pass = (EditText) findViewById(R.id.pass);

		forgetpass.setOnClickListener(this);
		login.setOnClickListener(this);
		pass.setOnKeyListener(this);
	}

	/**
	 * If the result triggers a retry, finish() followed by startActivity(getIntent()) relaunches
	 * this screen with the same extras. initialize then runs again and issues a new request.
	 * Permissions that are denied but have no rationale to show do not cause a relaunch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 100:
				boolean flag = true;
				// asks again only for a denied permission the system still lets it ask for
				for (int loop = 0; loop < grantResults.length; loop++) {
					if (grantResults[loop] != PackageManager.PERMISSION_GRANTED && shouldShowRequestPermissionRationale(permissions[loop])) {
						flag = false;
						break;
					}
				}
				if (!flag) {
					finish();
					startActivity(getIntent());
				}
				break;
		}
	}

	/**
	 * The dialog is only built here, and onClick shows it right after. Send posts the email and
	 * password taken from the intent, not anything typed into the dialog.
	 */
	private void openForgetPasswordDialog() {
		dial = new Dialog(this);

		dial.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dial.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dial.setContentView(R.layout.dialog_forget_password);

		Button send = (Button) dial.findViewById(R.id.send);
		Button cancel = (Button) dial.findViewById(R.id.cancel);

		send.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new PassAsync().execute(email, password);
				dial.dismiss();
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dial.dismiss();
			}
		});
	}

	/**
	 * The GCMRegistrar checks run on the calling thread before the background task starts. In the
	 * background, any earlier registration is dropped and a new ID is requested for the sender ID.
	 */
	private void registerToGCMServer() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				progress.setMessage("Fetching device ID...");
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					gcm.unregister();
					// If register throws IOException, registrationID keeps whatever value the
					// field held before. The method then returns that value.
					registrationID = gcm.register("YOUR_GCM_SENDER_ID");
				} catch (IOException e) {
					e.printStackTrace();
				}
				return registrationID;
			}

			@Override
			protected void onPostExecute(String result) {
				// Only a non-null ID moves on to FetchUserInfo. Otherwise the progress dialog that
				// login() showed is dismissed here.
				if (registrationID != null) {
					new FetchUserInfo().execute();
				} else {
					progress.dismiss();
					Toast.makeText(ActivityLogin.this,
							"Something went wrong,plz try later.",
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * Nothing happens when the intent carried no password. Example: prefs hold UserId 7 with a
	 * saved ID and the intent has user_id 7, so the saved ID is reused and FetchUserInfo runs at
	 * once. If prefs hold UserId 9 instead, every local table is wiped and a new ID is registered.
	 * If prefs have no UserId (-1), the user is simply registered. In every branch the prefs are
	 * cleared first, and FetchUserInfo rewrites them only on success.
	 */
	private void login() {
		if (!cd.isConnectingToInternet())
			Toast.makeText(this, "Not connected to Internet",
					Toast.LENGTH_SHORT).show();
		else {
			if (password != null) {
				// This compares the typed text with the password that came in the intent.
				if (pass.getText().toString().equals(password)) {
					progress.show();
					int u_id = prefs.getInt("UserId", -1);
					if (u_id != -1) {
						if (userId == u_id) {
							// The saved ID must be read before edit.clear() commits, because the
							// clear removes it from prefs. The field keeps the value.
							registrationID = prefs.getString("registrationID",
									null);
							edit.clear();
							edit.commit();
							if (registrationID == null) {
								registerToGCMServer();
							} else
								new FetchUserInfo().execute();
						} else {
							// clear all data of previously registered user.
							helper = new LocatorSqliteOpenHelper(this);
							helper.deleteAllData();
							edit.clear();
							edit.commit();
							registerToGCMServer();
						}
					} else {
						edit.clear();
						edit.commit();
						registerToGCMServer();
					}
				} else {
					// On a wrong password, the field is emptied and the hint asks for the password
					// again. The progress dialog is not shown.
					pass.setText(null);
					pass.setHint("Please Re-Enter Your Password.");
					Toast.makeText(getApplicationContext(),
							"Your Password is Incorrect", Toast.LENGTH_SHORT)
							.show();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// openForgetPasswordDialog assigns dial, so it has to run before show().
		case R.id.forget_password:
			openForgetPasswordDialog();
			dial.show();
			break;

		case R.id.login:
			login();
			break;
		}
	}

	/**
	 * Only the key-down of Enter triggers login, and returning true consumes it. Key-up events and
	 * other keys return false so the view handles them normally.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			login();
			return true;
		}
		return false;
	}

	/**
	 * This closes the five datasources opened in initialize.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		userDatasource.close();
		circleDatasource.close();
		userCircleDatasource.close();
		locationShareDatasource.close();
		chatDatasource.close();
	}

	/**
	 * Posts registrationID and userId to LOGIN_URL and expects a JSON object. Each key except
	 * "geo_details" is a circle ID, and its value is an array whose first element is an array of
	 * member rows. Each row fills the user, circle, user-circle and location-share tables.
	 * isConnectedToServer is set only after execute returns, so onPostExecute can tell a network
	 * failure from a parse failure.
	 */
	public class FetchUserInfo extends AsyncTask<Void, Void, Void> {

		private DefaultHttpClient httpClient;
		private HttpParams httpParameters = new BasicHttpParams();
		/**
		 * This 5000 ms limit applies only to establishing the connection. No socket read timeout
		 * is set.
		 */
		private int timeoutConnection = 5000;
		private HttpPost httpPost;
		private List<NameValuePair> queryParam;
		private boolean successInFetchingUserData;
		private HttpResponse httpResponse;
		private byte[] myImage;
		private String longitude, latitude;
		private boolean isConnectedToServer;

		public FetchUserInfo() {
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			queryParam = new ArrayList<NameValuePair>();
			httpPost = new HttpPost(Container.LOGIN_URL);
			httpClient = new DefaultHttpClient();
			httpClient.setParams(httpParameters);
			successInFetchingUserData = false;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setMessage("Fetching data from server...");
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {
			// The parameters are added here rather than in the constructor, so they carry the
			// registrationID current when the task runs.
			queryParam
					.add(new BasicNameValuePair("newdeviceId", registrationID));
			queryParam.add(new BasicNameValuePair("userIdForDetails", userId
					+ ""));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				httpResponse = httpClient.execute(httpPost);
				isConnectedToServer = true;
				String response = EntityUtils.toString(httpResponse
						.getEntity());
				// A user who belongs to several circles gets one user row and one image download.
				// The circle link and sharing row are still written for every circle. Example: if
				// user 12 is in circles 3 and 5, this writes one user row and two user-circle
				// rows.
				Set<Integer> userSet = new HashSet<Integer>();
				JSONObject jsonObject = new JSONObject(response);
				Iterator<String> keys = jsonObject.keys();

				while (keys.hasNext()) {
					String key = keys.next();
					if (!key.equals("geo_details"))// ignore geofence details
													// which return from server.
					{
						JSONArray jsonArray = jsonObject.getJSONArray(key);
						// Only the first inner array of each circle's value is read.
						JSONArray jsonArray1 = jsonArray.getJSONArray(0);

						JSONObject json_object_user[] = new JSONObject[jsonArray1
								.length()];
						for (int i = 0; i < jsonArray1.length(); i++) {
							json_object_user[i] = jsonArray1.getJSONObject(i);
							String user_id = json_object_user[i]
									.getString("user_id");
							String first_name = json_object_user[i]
									.getString("first_name");
							String circle_name = json_object_user[i]
									.getString("circle_name");
							String last_name = json_object_user[i]
									.getString("last_name");
							String user_type_id = json_object_user[i]
									.getString("user_type_id");
							String contact_no = json_object_user[i]
									.getString("contact_no");
							String lat = json_object_user[i]
									.getString("latitude");
							String lang = json_object_user[i]
									.getString("longitude");
							json_object_user[i].getString("type");
							String image_path = json_object_user[i]
									.getString("image_path");
							String share_id = json_object_user[i]
									.getString("policyID");
							String device_id = json_object_user[i]
									.getString("device_id");
							String location_time = "";
							if (json_object_user[i].has("location_time"))
								location_time = json_object_user[i]
										.getString("location_time");

							// A non-numeric user_id or key throws NumberFormatException, which the
							// outer catch takes. That ends the whole parse with
							// successInFetchingUserData still false, and rows inserted before the
							// failure stay in the tables.
							if (!userSet.contains(Integer.parseInt((user_id)))) {
								// The image is fetched on this background thread, once for each
								// new user.
								byte[] imageData = locatorApplication
										.getImageData(image_path);

								// The row whose contact number equals the intent's mobile number
								// supplies the coordinates and picture that onPostExecute saves to
								// prefs.
								if (contact_no.equals(mobileNo)) {
									latitude = lat;
									longitude = lang;
									myImage = imageData;
								}

								userDatasource.insertUserinfo(
										Integer.parseInt(user_id), first_name,
										last_name, contact_no, lat, lang,
										imageData, device_id, location_time);
								userSet.add(Integer.parseInt(user_id));
							}
							// The circle row is written once per key, named from its first member
							// row. A circle with no rows gets no circle entry.
							if (i == 0) {
								try {
									circleDatasource.insertCircleInfo(
											Integer.parseInt(key), circle_name);
								} catch (SQLException e) {
									e.printStackTrace();
								}
							}
							// Each insert catches its own SQLException, so one failing row does
							// not stop the remaining inserts.
							try {
								userCircleDatasource.insertCircleUserInfo(
										Integer.parseInt(key),
										Integer.parseInt(user_id),
										Integer.parseInt(user_type_id));
							} catch (SQLException e) {
								e.printStackTrace();
							}
							try {
								locationShareDatasource.insertLocSharing(
										Integer.parseInt(user_id),
										Integer.parseInt(share_id),
										Integer.parseInt(key));
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}

				// This is reached only when the whole response was parsed without an exception.
				successInFetchingUserData = true;
			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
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
			// There are three outcomes: no connection, a connection with bad or unparsable data,
			// or success.
			if (isConnectedToServer) {
				if (successInFetchingUserData) {
					// no row of the user's own number: no picture is stored
					String byteImage = myImage == null ? null : Base64.encodeToString(myImage,
							Base64.NO_WRAP);
					// Saving registrationID and UserId here is what lets the next login by the
					// same user skip GCM registration and the local wipe. "time_interval" starts
					// at "3".
					edit.putString("registrationID", registrationID);
					edit.putString("pass", password);
					edit.putBoolean("log_out", false);
					edit.putInt("UserId", userId);
					edit.putString("first_name", firstName);
					edit.putString("last_name", lastName);
					edit.putString("mail", email);
					edit.putString("phone_number", mobileNo);
					edit.putString("image_path", byteImage);
					edit.putString("longitude", longitude);
					edit.putString("latitude", latitude);
					edit.putBoolean("notification_tone", true);
					edit.putString("time_interval", "3");
					edit.commit();

					progress.setMessage("Starting..");
					progress.dismiss();
					// The tracking service starts before MainActivity opens. finish() then takes
					// the login screen off the back stack.
					Intent serviceIntent = new Intent(ActivityLogin.this
							.getApplicationContext(), GPSTrackerService.class);
					startService(serviceIntent);

					Intent home = new Intent(ActivityLogin.this,
							MainActivity.class);
					startActivity(home);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
					finish();
				} else {
					progress.dismiss();
					Toast.makeText(ActivityLogin.this,
							"Some problem occured, plz try later.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				progress.dismiss();
				Toast.makeText(ActivityLogin.this,
						"Unable to connect now,plz try later.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Posts the email and password to URL_SEND_EMAIL under its own progress dialog. It expects a
	 * JSON object whose "response" field is "success" when the send worked.
	 */
	private class PassAsync extends AsyncTask<String, Void, Void> {

		private String response;
		private DefaultHttpClient httpClient;
		private HttpParams httpParameters = new BasicHttpParams();
		private int timeoutConnection = 5000;
		private ProgressDialog pd;
		private HttpPost httpPost;
		private List<NameValuePair> queryParam;
		private HttpResponse httpResponse;
		private boolean isConnectedToServer;

		public PassAsync() {
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			pd = new ProgressDialog(ActivityLogin.this);
			queryParam = new ArrayList<NameValuePair>();
			httpClient = new DefaultHttpClient();
			httpClient.setParams(httpParameters);
			httpPost = new HttpPost(Container.URL_SEND_EMAIL);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setTitle("Please Wait....");
			pd.setMessage("Connecting...");
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is the email and params[1] the password, in the order the dialog's send
			// button passes them.
			queryParam.add(0, new BasicNameValuePair("email", params[0]));
			queryParam.add(1, new BasicNameValuePair("password", params[1]));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				// These new parameters replace the 5000 ms ones set in the constructor, so the
				// 30-second connect timeout is the one that applies.
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				// The default value is zero, that means the timeout is not
				// used.
				int timeoutConnection = 30000;
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						timeoutConnection);
				httpClient.setParams(httpParameters);
				httpResponse = httpClient.execute(httpPost);
				isConnectedToServer = true;
				String res = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObjectResponse = new JSONObject(res);
				response = jsonObjectResponse.getString("response");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (isConnectedToServer) {
				// The constant-first equals makes a null response, left by any caught exception
				// after connecting, fall into the failure message.
				if ("success".equals(response))
					Toast.makeText(
							getApplicationContext(),
							"Please Check your Inbox and Spam folder. Password sent successfully on "
									+ email + " .", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getApplicationContext(),
							"Something went wrong,plz try later.",
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(ActivityLogin.this,
						"Unable to connect now,plz try later.",
						Toast.LENGTH_SHORT).show();

			// The dialog is dismissed on every path, after the message toast.
			pd.dismiss();
		}
	}
}
