/*
 * Reads the sign-up form, checks it on the device, then posts it with a default photo as a
 * multipart request on a background task. onClick first checks the connection and then calls
 * isFormDataValid. The validator also copies the trimmed fields into fName, lName, emailId and
 * pass, and the SignUp constructor reads those fields, so validation has to run before the task is
 * built. The task's result flags decide in onPostExecute whether to move on to login or show one
 * of two error toasts.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.gallatro.gpstracker.utils.ConnectionDetector;
import com.gallatro.gpstracker.utils.Container;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs up a number the server does not know (extra "mobile", international form), then hands the
 * new account to ActivityLogin with the same extras ActivityLauncher gives it.
 */
public class ActivityRegister extends Activity implements View.OnClickListener {

	private EditText first_name, last_name, email_id, password, confirm_password;
	private Button register;
	private ConnectionDetector cd;
	/**
	 * Trimmed form values filled in by isFormDataValid, plus mobileNo from the launching intent.
	 * All of them are sent to the server and passed on to ActivityLogin.
	 */
	private String fName, lName, emailId, pass, mobileNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);

		cd = new ConnectionDetector(getApplicationContext());
		// The same number serves as the contact_no field and as the uploaded photo's file name.
		mobileNo = getIntent().getStringExtra("mobile");

		first_name = (EditText) findViewById(R.id.register_first_name);
		last_name = (EditText) findViewById(R.id.register_last_name);
		email_id = (EditText) findViewById(R.id.register_email);
		password = (EditText) findViewById(R.id.register_password);
		confirm_password = (EditText) findViewById(R.id.register_confirm_password);
		register = (Button) findViewById(R.id.register);
		register.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register:
			// The network check comes first, so no form-validation toast appears while offline.
			if (!cd.isConnectingToInternet()) {
				Toast.makeText(ActivityRegister.this,
						"Not connected to Internet", Toast.LENGTH_SHORT).show();
			} else {
				if (isFormDataValid()) {
					new SignUp().execute();
				}
			}
			break;
		}
	}

	/**
	 * Returns true only when the first name is non-empty, the trimmed password has 6 to 15
	 * characters, and it equals the trimmed confirmation. The first check that fails shows its own
	 * toast and the method returns false. For example, "  abc12 " trims to five characters and is
	 * refused.
	 */
	private boolean isFormDataValid() {
		boolean valid = false;

		fName = first_name.getText().toString().trim();
		lName = last_name.getText().toString().trim();
		emailId = email_id.getText().toString().trim();
		pass = password.getText().toString().trim();
		String confirmpass = confirm_password.getText().toString().trim();

		if (!fName.equals("")) {
			int passLength = pass.length();
			if (passLength >= 6 && passLength <= 15) {
				if (pass.equals(confirmpass)) {
					valid = true;
				} else {
					Toast.makeText(ActivityRegister.this,
							"Password confirmation failed.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ActivityRegister.this,
						"Password of length 6 to 15 digit is accepted.",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(ActivityRegister.this, "Enter a valid Name.",
					Toast.LENGTH_SHORT).show();
		}
		return valid;
	}

	/**
	 * Runs one sign-up request. successSignUp and isConnectedToServer start false and are only set
	 * in doInBackground, so any exception leads to the matching error path in onPostExecute.
	 */
	private class SignUp extends AsyncTask<Void, Void, Void> {

		private ProgressDialog pDialog;
		private boolean successSignUp;
		private boolean isConnectedToServer;
		private HttpParams httpParameters;
		private HttpResponse httpResponse;
		/**
		 * Only the connection timeout of 5000 ms is set on the client.
		 */
		private int timeoutConnection = 5000;
		private DefaultHttpClient httpClient;
		private HttpPost httpPost;
		private MultipartEntity reqEntity;
		private String imagePath;
		private int userId;

		/**
		 * The first photo is the bundled default icon as JPEG, named after the phone number.
		 */
		public SignUp() {
			// Runs on the main thread before execute(). The default icon is decoded and
			// JPEG-encoded at quality 100, and every part is assembled from the fields
			// isFormDataValid has just filled.
			httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			httpClient = new DefaultHttpClient();
			httpClient.setParams(httpParameters);
			httpPost = new HttpPost(Container.SIGNUP_URL);
			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.user_default_icon);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			// The upload is named after the phone number, and imagePath repeats that name under
			// URL_USER_IMAGE, so the stored path points at the uploaded file.
			ByteArrayBody bab = new ByteArrayBody(bos.toByteArray(), mobileNo
					+ ".jpg");
			reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("imagefile", bab);
			imagePath = Container.URL_USER_IMAGE + mobileNo + ".jpg";
			try {
				reqEntity.addPart("requestForSignUp", new StringBody("yes"));
				reqEntity.addPart("firstName", new StringBody(fName));
				reqEntity.addPart("lastName", new StringBody(lName));
				reqEntity.addPart("email", new StringBody(emailId));
				reqEntity.addPart("password", new StringBody(pass));
				reqEntity.addPart("contact_no", new StringBody(mobileNo));
				reqEntity.addPart("imagePath", new StringBody(imagePath));
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(ActivityRegister.this);
			pDialog.setTitle("Please Wait..");
			pDialog.setMessage("Connecting...");
			pDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				httpPost.setEntity(reqEntity);
				httpResponse = httpClient.execute(httpPost);
				// Set as soon as any response arrives. A reply that is not the expected JSON
				// therefore counts as reaching the server and leads to the generic error toast,
				// not the connection one.
				isConnectedToServer = true;
				String res = EntityUtils.toString(httpResponse.getEntity());
				JSONObject json_object = new JSONObject(res);
				// Success needs "response" to equal "success", and only then is "user_id" read as
				// an int. A missing key throws JSONException, which is caught below and leaves
				// successSignUp false.
				if ("success".equals(json_object.getString("response"))) {
					userId = json_object.getInt("user_id");
					successSignUp = true;
				}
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
			pDialog.dismiss();

			// A connection failure and a server refusal give different toasts. The activity stays
			// open with the form filled, so the user can try again.
			if (isConnectedToServer) {
				if (successSignUp) {
					// user_id is an int extra and the rest are strings. The keys have to match the
					// ones ActivityLogin reads.
					Intent loginIntent = new Intent(ActivityRegister.this,
							ActivityLogin.class);
					loginIntent.putExtra("name", fName);
					loginIntent.putExtra("pswd", pass);
					loginIntent.putExtra("mail", emailId);
					loginIntent.putExtra("user_id", userId);
					loginIntent.putExtra("image_path", imagePath);
					loginIntent.putExtra("last_name", lName);
					loginIntent.putExtra("mobile", mobileNo);
					startActivity(loginIntent);
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.slide_out_left);
					// Finishing after login starts removes the register page from the back stack.
					finish();
				} else
					Toast.makeText(getApplicationContext(),
							"Something went wrong,plz try later.",
							Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(getApplicationContext(),
						"Unable to connect now,plz try later.",
						Toast.LENGTH_SHORT).show();
		}
	}
}
