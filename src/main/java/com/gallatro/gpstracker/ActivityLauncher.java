/*
 * Builds a phone number from an ISD code chosen on a separate list screen plus the digits typed
 * here, checks it, and asks a server whether an account exists for that number. The OK button and
 * the Enter key both run the same validate-then-request path, and the chosen code comes back
 * through onActivityResult. The normalized number is kept in a field so the background task's
 * result handler can pass it on. A "yes" reply opens the login screen with the returned profile
 * fields, a "no" reply opens registration, and this screen finishes in both cases; other outcomes
 * show a toast and leave it open.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class ActivityLauncher extends Activity implements
		View.OnClickListener, View.OnKeyListener {

	private RelativeLayout isd_code_layout;
	private Button ok;
	private TextView isd;
	private EditText ph_no;
	private String isd_code,mo_no;
	/**
	 * Request code that onActivityResult checks to recognize the reply from the ISD code list.
	 */
	private static final int ISD_CODE_REQUEST=1;
	private ConnectionDetector cd;
	private LocatorApplication locatorApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.launcher_activity);
		locatorApplication=(LocatorApplication) getApplication();
		cd=new ConnectionDetector(getApplicationContext());

		ok = (Button) this.findViewById(R.id.ok);  //ok button
		isd = (TextView) this.findViewById(R.id.isd);  //isd code text view
		isd_code_layout=(RelativeLayout) this.findViewById(R.id.isd_code_layout); //isd code layout
		ph_no=(EditText) this.findViewById(R.id.ph); //phone no

		isd_code_layout.setOnClickListener(this);
		ok.setOnClickListener(this);
		ph_no.setOnKeyListener(this);


	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A reply with no data leaves the earlier code and label in place.
		if ((data != null)&&(requestCode==ISD_CODE_REQUEST)) {
			isd_code = data.getStringExtra("code");
			isd.setText(isd_code);
		}


	}
	/**
	 * Joins "+", the digits of the ISD code and the typed text, then converts the result; for
	 * example "(+44)" and "7700900123" give "+447700900123". A null result from the conversion
	 * counts as invalid. As a side effect it sets mo_no, which the request and the result handler
	 * read, and it shows a toast when it fails.
	 */
	private boolean isFormValid(){
		boolean isValid=false;
		String phone_no=null;
		if(isd_code!=null){
				// keep only the digits of the selected ISD code
				phone_no=  isd_code.replaceAll("\\D+","");
				phone_no=  "+"+phone_no+ph_no.getText().toString();
				mo_no=locatorApplication.getContactInInternationalFormat(phone_no, false, this);
				if(mo_no!=null){
					isValid=true;
				}else{
					Toast.makeText(getApplicationContext(), "Enter A Valid  Mobile Number", Toast.LENGTH_SHORT).show();
				}

		}else{
			Toast.makeText(getApplicationContext(), "Please select ISD CODE", Toast.LENGTH_SHORT).show();
		}
		return isValid;
	}
	/**
	 * Validation runs first so mo_no holds the converted number before the task sends it. Without
	 * a connection nothing is sent.
	 */
	private void verifyUser(){
		boolean formValidity=isFormValid();
		if(formValidity){
			if(!cd.isConnectingToInternet()){
				Toast.makeText(this, "Not connected to Internet.", Toast.LENGTH_SHORT).show();
			}else{
				FetchUserExistenceOnServer userInfo=new FetchUserExistenceOnServer(
						Container.VERIFY_URL);
				userInfo.execute(mo_no);
			}
		}	
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){

		case R.id.isd_code_layout:

			Intent i = new Intent(this,IsdCodeListActivity.class);
			startActivityForResult(i,ISD_CODE_REQUEST);
			break;
		case R.id.ok:	
			verifyUser();
			break;
		}
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean consumed=false;
		// Only the key-down event is handled, so one Enter press starts one request rather than
		// two.
		if((event.getAction()== KeyEvent.ACTION_DOWN)&&(keyCode == KeyEvent.KEYCODE_ENTER)){
			verifyUser();
			consumed=true;
		}
		return consumed;		
	}
	/**
	 * Single-use background request: its fields carry the reply from doInBackground to
	 * onPostExecute, where the two flags decide which message or screen follows.
	 */
	private class FetchUserExistenceOnServer extends  AsyncTask<String,Void,Void>{
		private JSONObject jsonObj;
		private HttpParams httpParameters;
		private  int timeoutConnection ;
		private  List<NameValuePair>  reqEntity;
		private HttpPost httpPost;
		private DefaultHttpClient httpClient;
		private HttpResponse httpResponse;
		private String  response;
		private ProgressDialog pDialog;
		private String  lastName;
		private String  mail;
		private String  user;
		private String pswd;
		private int userId;
		private String imagePath;
		private String firstName;
		private boolean successFetchingRecord,connectedToServer;

		/**
		 * Built on the UI thread so the progress dialog is created with the activity as its
		 * context. Only the connection phase is limited to 5000 ms.
		 */
		public FetchUserExistenceOnServer(String url) {
			httpParameters = new BasicHttpParams();
			timeoutConnection = 5000;
			pDialog = new ProgressDialog(ActivityLauncher.this);
			httpPost = new HttpPost(url);
			reqEntity = new ArrayList<NameValuePair>();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			httpClient = new DefaultHttpClient();
			httpClient.setParams(httpParameters);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog.setMessage("Please wait....");
			pDialog.show();

		}

		/**
		 * connectedToServer is set once any HTTP response arrives, and successFetchingRecord only
		 * after the body parses as JSON and contains "user_exists". A caught exception leaves the
		 * later flag false, and onPostExecute uses that to choose its message.
		 */
		@Override
		protected Void doInBackground(String...params) {
			try {	
				reqEntity.add(new BasicNameValuePair("queryForUserVerification","yes"));
				reqEntity.add(new BasicNameValuePair("contact_no",params[0]));
				httpPost.setEntity(new UrlEncodedFormEntity(reqEntity));
				httpResponse = httpClient.execute(httpPost);
				connectedToServer=true;
				response = EntityUtils.toString(httpResponse.getEntity());
				jsonObj = new JSONObject(response);	
				user  = jsonObj.getString("user_exists");
				successFetchingRecord=true;
			}catch (ClientProtocolException e) {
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
			// No response gives the connection message, and a response that could not be parsed
			// gives the generic one.
			if(connectedToServer){
				if(successFetchingRecord){
					// The profile fields are read only here, so a missing field surfaces as the
					// JSONException below and the screen stays open. A value other than "yes" or
					// "no" falls through with no message and only closes the dialog.
					if("yes".equals(user)){
						try {
							firstName= jsonObj.getString("name");
							pswd=jsonObj.getString("password");
							mail=jsonObj.getString("email");
							userId=jsonObj.getInt("user_id");
							imagePath=jsonObj.getString("image_path");
							lastName=jsonObj.getString("last_name");
							Intent loginIntent=new Intent(ActivityLauncher.this, ActivityLogin.class);
							loginIntent.putExtra("name",firstName);
							loginIntent.putExtra("pswd",pswd);
							loginIntent.putExtra("mail",mail);
							loginIntent.putExtra("user_id",userId);
							loginIntent.putExtra("image_path",imagePath);
							loginIntent.putExtra("last_name",lastName);
							loginIntent.putExtra("mobile",mo_no);
							startActivity(loginIntent);
							overridePendingTransition(R.anim.slide_in_right,
									R.anim.slide_out_left);
							finish();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "Something went wrong,plz try later.", Toast.LENGTH_SHORT).show();
						}
					}else if("no".equals(user)){
						Intent ii=new Intent(ActivityLauncher.this,ActivityRegister.class);
						ii.putExtra("mobile",mo_no);
						startActivity(ii);
						overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);
						finish();
					}
				}else{
					Toast.makeText(getApplicationContext(), "Something went wrong,plz try later.", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(getApplicationContext(), "Unable to conect now , please try later.", Toast.LENGTH_SHORT).show();
			}
			// The dialog is closed only while this activity is not finishing.
			if(!ActivityLauncher.this.isFinishing())
				if(pDialog!=null)
					pDialog.dismiss();
			}}
			}
