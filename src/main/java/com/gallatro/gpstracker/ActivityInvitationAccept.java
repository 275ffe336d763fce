/*
 * Shows one pending circle invitation, read from the local invitation store, and lets the user
 * accept or decline it. Declining only deletes the stored invitation and clears the notification.
 * Accepting posts to the server through AcceptInvitation, which on success copies the returned
 * circle, its members and their sharing policies into the local tables. Its onPostExecute then
 * deletes the invitation and chains sendAcknowledgement, which reports the new member and closes
 * the screen. The one progress dialog is shown by the first task and dismissed by whichever task
 * ends the flow, and the datasources opened in onCreate stay open until onDestroy.
 */
package com.gallatro.gpstracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatro.gpstracker.database.CircleDatasource;
import com.gallatro.gpstracker.database.InvitationDatasource;
import com.gallatro.gpstracker.database.LocationShareDatasource;
import com.gallatro.gpstracker.database.UserCircleDatasource;
import com.gallatro.gpstracker.database.UserDatasource;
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

public class ActivityInvitationAccept extends Activity implements
		OnClickListener {

	// others.
	private ConnectionDetector cd;
	private ProgressDialog progress;
	private Button btnAccept, btnDecline;
	/**
	 * circle_id comes from the intent; request_receiver_id, user_type_id and req_sender_id come
	 * from the stored invitation JSON; user_id is overwritten by each member in AcceptInvitation's
	 * loop.
	 */
	private int circle_id, request_receiver_id, user_id, user_type_id,req_sender_id;

	// Database related
	private InvitationDatasource invitationDatasource;
	private CircleDatasource circleDatasource;
	private UserDatasource userDatasource;
	private UserCircleDatasource userCircleDatasource;
	private LocationShareDatasource locationShareDatasource;
	private LocatorApplication locatorApplication;

	private TextView tvMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invitation_accept);

		locatorApplication = (LocatorApplication) getApplication();

		// Database related
		userDatasource = new UserDatasource(this);
		circleDatasource = new CircleDatasource(this);
		userCircleDatasource = new UserCircleDatasource(this);
		locationShareDatasource = new LocationShareDatasource(this);
		invitationDatasource = new InvitationDatasource(this);

		userDatasource.open();
		circleDatasource.open();
		userCircleDatasource.open();
		locationShareDatasource.open();
		// All five stay open until onDestroy because both tasks write through them from background
		// threads after onCreate returns.
		invitationDatasource.open();

		progress = new ProgressDialog(this);
		progress.setTitle("Please Wait...");
		progress.setMessage("Connecting....");
		// Not cancelable: back would close the dialog and then the screen, whose onDestroy closes
		// the datasources that AcceptInvitation still writes through.
		progress.setCancelable(false);
		btnAccept = (Button) findViewById(R.id.accept);
		btnDecline = (Button) findViewById(R.id.decline);
		tvMessage = (TextView) findViewById(R.id.message);
		btnAccept.setOnClickListener(this);
		btnDecline.setOnClickListener(this);

		cd = new ConnectionDetector(this);

		Bundle extras = getIntent().getExtras();
		// getInt gives 0 when the key is absent. The same id keys the invitation lookup, the
		// server request and the name of the member array in the reply.
		circle_id = extras.getInt("invitation_circle_id");

		// When getInfo returns null, the three ids stay 0 and the message keeps its layout text,
		// so accepting would send zeros.
		String details = invitationDatasource.getInfo(circle_id);
		if (details != null) {
			JSONObject json;
			try {
				json = new JSONObject(details);
				// Parsing stops at the first missing key, so any fields after it keep 0 and the
				// message is not set.
				request_receiver_id = json.getInt("request_receiver_id");
				user_type_id = json.getInt("user_type_id");	
				req_sender_id=json.getInt("req_sender_id");	
				String senderFirstName = json.getString("senderFirstName");
				String circleName = json.getString("circleName");
				tvMessage.setText("Accept Invitation from " + senderFirstName
						+ " for group " + circleName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.accept:

			// Offline, no task starts and the progress dialog is never shown.
			if (cd.isConnectingToInternet()) {
				new AcceptInvitation().execute();
			} else {
				Toast.makeText(getApplicationContext(),
						"Check your internet connection.", Toast.LENGTH_LONG)
						.show();
			}

			break;

		case R.id.decline:			
			// Declining is local only: nothing is sent to the server, and the row is found by
			// circle and sender.
			invitationDatasource.delete(circle_id,req_sender_id);

			// clear notification tray
			locatorApplication.clearNotification(this);

			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		userDatasource.close();
		circleDatasource.close();
		userCircleDatasource.close();
		locationShareDatasource.close();
		invitationDatasource.close();
	}

	// send the user add to circle acknowledgement.
	private class sendAcknowledgement extends AsyncTask<Void, Void, Void> {

		private int timeoutConnection = 5000;
		private List<NameValuePair> queryParam;
		private HttpParams httpParameters = new BasicHttpParams();
		/**
		 * The constructor reads the activity's fields, so the task must be built after
		 * AcceptInvitation has stored its data, as AcceptInvitation's onPostExecute does.
		 */
		private HttpPost httpPost = new HttpPost(Container.NEW_MEMBER_URL);
		private DefaultHttpClient httpClient = new DefaultHttpClient(
				httpParameters);

		public sendAcknowledgement() {
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			String currentTime = locatorApplication.getSystemCurrentTime();

			queryParam = new ArrayList<NameValuePair>();
			queryParam.add(new BasicNameValuePair(
					"new_member_added_to_circle", "yes"));
			// The invitee is reported as request_receiver_id, not the user_id field left by the
			// member loop.
			queryParam.add(new BasicNameValuePair("user_id", ""
					+ request_receiver_id));
			queryParam.add(new BasicNameValuePair("circle_id", ""
					+ circle_id));
			queryParam.add(new BasicNameValuePair("currentTime", currentTime));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog AcceptInvitation showed is still up, so it is only relabelled here, not
			// shown again.
			progress.setMessage("Updating...");
		}

		@Override
		@SuppressLint("NewApi")
		protected Void doInBackground(Void... params) {

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				// The reply is only drained, to release the connection. Failures are swallowed,
				// so the success toast below appears either way.
				EntityUtils.consume(httpClient.execute(httpPost).getEntity());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// This is the only place the successful accept flow dismisses the dialog.
			progress.dismiss();
			
			Toast.makeText(getApplicationContext(), "Now you are the member of this group",
					Toast.LENGTH_LONG).show();
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);	
		}
	}

	// Accept Invitation
	private class AcceptInvitation extends AsyncTask<Void, Void, Void> {

		private HttpResponse httpResponse;
		private boolean connectedToServer, successFetchingData;
		private int timeoutConnection = 5000;
		private List<NameValuePair> queryParam;
		private HttpParams httpParameters = new BasicHttpParams();
		private HttpPost httpPost = new HttpPost(Container.INVITAION_ACCEPTED_URL);
		private DefaultHttpClient httpClient = new DefaultHttpClient(
				httpParameters);
		private String response;

		/**
		 * Built on the UI thread in onClick, so it captures the ids as they are at click time.
		 */
		public AcceptInvitation() {
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			httpClient.setParams(httpParameters);
			queryParam = new ArrayList<NameValuePair>();

			queryParam.add(new BasicNameValuePair("invitationAccepted", "yes"));
			queryParam.add(new BasicNameValuePair("circle_id", ""
					+ circle_id));
			queryParam.add(new BasicNameValuePair("request_receiver_id", ""
					+ request_receiver_id));
			queryParam.add(new BasicNameValuePair("user_type_id", ""
					+ user_type_id));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progress.setMessage("synchronizing...");
			progress.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				httpResponse = httpClient.execute(httpPost);
				// Set before the body is read, so a reply that fails to parse counts as connected
				// and reaches "Something went wrong", not the connection-failure message.
				connectedToServer = true;

				String res = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObject = new JSONObject(res);
				response = jsonObject.getString("response");

				// Any other response value leaves successFetchingData false.
				if ("success".equals(response)) {

					// The members sit under a key equal to the circle id, for example circle 7
					// gives key "7", and that array's first element is itself the array of member
					// objects.
					JSONArray jsonArray = jsonObject.getJSONArray(""
							+ circle_id);
					JSONArray jsonArray1 = jsonArray.getJSONArray(0);
					JSONObject[] json_object_user = new JSONObject[jsonArray1
							.length()];

					for (int i = 0; i < jsonArray1.length(); i++) {

						json_object_user[i] = jsonArray1.getJSONObject(i);
						// Stays empty when a member object has no location_time.
						String location_time="";						
					
						user_id = json_object_user[i].getInt("user_id");
						String first_name = json_object_user[i].getString("first_name");
						String circle_name = json_object_user[i].getString("circle_name");
						String last_name = json_object_user[i].getString("last_name");
						// This local hides the user_type_id field and holds this member's role; a
						// non-numeric value makes Integer.parseInt below throw
						// NumberFormatException, which is caught after the loop.
						String user_type_id = json_object_user[i].getString("user_type_id");
						String contact_no = json_object_user[i].getString("contact_no");
						String lat = json_object_user[i].getString("latitude");
						String lang = json_object_user[i].getString("longitude");
						String image_path = json_object_user[i].getString("image_path");
						String share_id = json_object_user[i].getString("policyID");
						String device_id = json_object_user[i].getString("device_id");
						if(json_object_user[i].has("location_time"))
						location_time = json_object_user[i].getString("location_time");

						// Users already stored are left unchanged, so the image is fetched only
						// for new ones.
						if (!userDatasource.exist(user_id)) {
							byte[] image = locatorApplication.getImageData(image_path);
							
							userDatasource
									.insertUserinfo(user_id,
											first_name, last_name, contact_no,
											lat, lang, image,device_id,location_time);
						}
						// The circle row is written once, with the first member's circle_name; an
						// empty member list writes no circle row, yet still reports success.
						if (i == 0) {
														
							circleDatasource.insertCircleInfo(circle_id,
									circle_name);
						}

						userCircleDatasource.insertCircleUserInfo(circle_id,
								user_id, Integer.parseInt(user_type_id));

						locationShareDatasource.insertLocSharing(user_id,
								Integer.parseInt(share_id), circle_id);
					}
					// Reached only after every member is stored; an exception part way leaves the
					// earlier rows in the tables while the task reports failure.
					successFetchingData = true;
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

			// Success keeps the dialog up and chains the acknowledgement; a reply without success
			// and no reply at all each dismiss the dialog, keep the invitation and close the
			// screen.
			if (connectedToServer) {
				if (successFetchingData) {
					
					invitationDatasource.delete(circle_id,req_sender_id);

					// clear notification tray
					locatorApplication.clearNotification(ActivityInvitationAccept.this);
					new sendAcknowledgement().execute();

				} else {
					progress.dismiss();
					Toast.makeText(ActivityInvitationAccept.this,
							"Something went wrong, plz try later.",
							Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				}
			} else {
				progress.dismiss();
				Toast.makeText(ActivityInvitationAccept.this,
						"Unable to connect now,plz try later.",
						Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		}
	}
}
