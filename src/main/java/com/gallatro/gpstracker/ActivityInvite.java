/*
 * Lets the user invite a phone number into a circle, with the country code and national number
 * prefilled from the intent. Tapping the code field opens a picker whose result replaces the code.
 * On send, the number is put into international form, checked against the circle's stored members,
 * then posted by SendInvitation. The server's success flag either closes the screen with a toast
 * or opens a dialog offering to share the app, whose buttons come back through the same onClick as
 * the screen's.
 */
package com.gallatro.gpstracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gallatro.gpstracker.database.UserCircleDatasource;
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
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInvite extends Activity implements OnClickListener {

	// Views
	private Button invite;
	private Dialog share_dialog;


	private EditText _isd;
	private EditText _phoneno;
	/**
	 * Sent with the picker request; onActivityResult acts only when the picker returns this code
	 * together with result code 1.
	 */
	private static final int CODE_REQUEST_CODE = 1;

	// Others
	private ConnectionDetector connectionDetector;
	/**
	 * Starts as the intent's number and is replaced by the normalized number on each send;
	 * SendInvitation's constructor reads it.
	 */
	private String p_no;
	private UserCircleDatasource userCircleDatasource;
	private LocatorApplication locatorApplication;
	private int circle_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_layout);

		locatorApplication = (LocatorApplication) getApplication();

		userCircleDatasource = new UserCircleDatasource(this);
		userCircleDatasource.open();

		_isd = (EditText) findViewById(R.id.editText4);
		_phoneno = (EditText) findViewById(R.id.editText5);
		invite = (Button) findViewById(R.id.send_invitation);
		connectionDetector = new ConnectionDetector(this);

		// get phone no passed from the calling activity.

		Intent getPhoneNo = getIntent();		
		String countryCode=getPhoneNo.getStringExtra("countryCode");
		String nationalNo=getPhoneNo.getStringExtra("nationalNo");
		p_no = getPhoneNo.getStringExtra("internationalContact");
		// Defaults to 0 when the extra is missing.
		circle_id = getPhoneNo.getIntExtra("selectedCircleId", 0);
		
		_phoneno.setText(nationalNo);
		_isd.setText(countryCode);
		
		invite.setOnClickListener(this);
		_isd.setOnClickListener(this);
	}

	/**
	 * Builds a fresh dialog on each call but does not show it; the caller does. Its cancel and
	 * share buttons both lead to finishing the screen.
	 */
	public void shareDialog() {
		share_dialog = new Dialog(this);
		share_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		share_dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		share_dialog.setContentView(R.layout.dialog_user_not_exists);

		Button cancel = (Button) share_dialog.findViewById(R.id.share_cancel);
		Button share = (Button) share_dialog.findViewById(R.id.share_);

		cancel.setOnClickListener(this);
		share.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.share_cancel:
			share_dialog.dismiss();
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;

		case R.id.share_:
			shareApp();
			share_dialog.dismiss();
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);

			break;

		case R.id.send_invitation:
			if (!connectionDetector.isConnectingToInternet()) {
				Toast.makeText(ActivityInvite.this, "Not connected to Internet.",
						Toast.LENGTH_SHORT).show();
				break;
			}
			// The raw text is joined before normalization, for example "+1" and "5550100" give
			// "+15550100".
			String completeMobileNo = _isd.getText().toString() + _phoneno.getText().toString();
			completeMobileNo = locatorApplication.getContactInInternationalFormat(completeMobileNo, false, ActivityInvite.this);			
			
			// A null result means the number could not be read, and no request is made.
			if (completeMobileNo == null) {
				Toast.makeText(ActivityInvite.this, "Invalid Contact no.",
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			p_no = completeMobileNo;
			
			// A local check against the numbers stored for this circle; the server is not asked.
			boolean userExist = userCircleDatasource.userExistInCircle(
					circle_id, p_no);

			if (userExist) {
				Toast.makeText(ActivityInvite.this,
						"Member is already in your circle.", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The only path from this screen that contacts the server.
				new SendInvitation().execute();
			}
			
			break;
			
		case R.id.editText4:
			Intent countryIntent = new Intent(this, IsdCodeListActivity.class);
			startActivityForResult(countryIntent, CODE_REQUEST_CODE);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		userCircleDatasource.close();
	}

	// sending invitation AsyncTask
	private class SendInvitation extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pd;
		/**
		 * res starts at -1, so a reply that connects but fails to parse takes neither the
		 * success nor the share-dialog branch.
		 */
		private int res = -1;
		private boolean connectedToServer;
		private HttpResponse httpResponse;
		private HttpPost httpPost = new HttpPost(Container.INVITE_FRIEND_URL);
		private HttpParams httpParameters = new BasicHttpParams();
		private DefaultHttpClient httpClient;
		private int timeoutConnection = 5000;
		private List<NameValuePair> queryParam = new ArrayList<NameValuePair>();

		/**
		 * Built on the UI thread, so it captures circle_id and p_no as they are at click time.
		 */
		public SendInvitation() {

			String currentTime = locatorApplication.getSystemCurrentTime();

			queryParam.add(new BasicNameValuePair("sendInvitationRequest",
					"yes"));
			queryParam.add(new BasicNameValuePair("circle_id", "" + circle_id));
			queryParam.add(new BasicNameValuePair("reciever_contact_no", p_no));
			queryParam.add(new BasicNameValuePair("currentTime", currentTime));

			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			httpClient = new DefaultHttpClient();
			httpClient.setParams(httpParameters);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(ActivityInvite.this);
			pd.setMessage("Please Wait..........");
			pd.show();
		}

		@SuppressLint("NewApi")
		@Override
		protected Void doInBackground(Void... params) {

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				httpResponse = httpClient.execute(httpPost);
				// Set as soon as any reply arrives, so a body that fails to parse counts as
				// connected and leaves res at -1.
				connectedToServer = true;

				String serverResponse = EntityUtils.toString(httpResponse
						.getEntity());

				Log.d("tag", "server response" + serverResponse);

				JSONObject jsonObject = new JSONObject(serverResponse);
				// A missing or non-integer "success" throws JSONException and leaves res at -1.
				res = jsonObject.getInt("success");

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
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Unlike the accept screen, an unreachable server leaves this screen open so the user
			// can try again.
			if (connectedToServer) {

				if (res == 1) {

					Toast.makeText(getApplicationContext(),
							"Invitation sent successfully", Toast.LENGTH_SHORT)
							.show();
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
				}

				else if (res == 0) {
					shareDialog();
					share_dialog.show();
				}
			} else {
				Toast.makeText(ActivityInvite.this,
						"Unable to connect now, plz try later.",
						Toast.LENGTH_SHORT).show();
			}
			// Runs on every path, including after finish().
			pd.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The picker must return result code 1 rather than RESULT_OK; on any other result data is
		// not read.
		if (resultCode == 1 && requestCode == CODE_REQUEST_CODE) {
			String countryCode = data.getStringExtra("code");
			// Non-digits are stripped and "+" is put in front, for example "1-345" becomes
			// "+1345".
			countryCode = "+" + countryCode.replaceAll("\\D+", "");			
			_isd.setText(countryCode);		
		}
	}

	private void shareApp() {
		// Opens the system chooser with a plain-text message; EXTRA_EMAIL holds a single empty
		// address.
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
		share.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Install Family Locator App \n");
		share.putExtra(
				android.content.Intent.EXTRA_TEXT,
				"Download this amazing app for chat & track location to your friends \n https://play.google.com/store/apps/details?id=com.gallatro.gpstracker");
		startActivity(Intent.createChooser(share, "Share via..."));
	}
}
