/*
 * Lets the signed-in user create a new group (circle). A tap on Save first checks connectivity and
 * then a non-blank name, and AddNewCircleAsync posts the name and user id to the server in the
 * background. When the server's JSON says success, the returned circle id is written to three
 * local tables: the circle itself, the user's membership and an enabled location-sharing row. The
 * progress dialog shown before the request is dismissed afterwards. The screen closes only when
 * the whole chain succeeded; every other outcome leaves it open with a toast.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatro.gpstracker.database.CircleDatasource;
import com.gallatro.gpstracker.database.LocationShareDatasource;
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

public class NewCircleActivity extends Activity implements
		View.OnClickListener {
	/*UI components*/
	private TextView back;
	private Button save,cancel;
	private EditText circle_name;
	
	/*Database*/
	private CircleDatasource circleDatasource;
	private UserCircleDatasource userCircleDatasource;
	private LocationShareDatasource locationShareDatasource;
	/*others*/
	private SharedPreferences sharedPreferences;
	/**
	 * Read from the MyPref preferences in onCreate; it is -1 when no UserId has been stored, and
	 * that value is then sent to the server and stored locally as is.
	 */
	private int applicationUserId;
	private ConnectionDetector cd;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_circle);
		
		/*for database*/
		circleDatasource =new CircleDatasource(this);
		userCircleDatasource =new UserCircleDatasource(this);
		locationShareDatasource =new LocationShareDatasource(this);
		
		/*user id*/
		sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
		applicationUserId = sharedPreferences.getInt("UserId", -1);
		
		/*UI components*/
		back =(TextView) findViewById(R.id.addcircle_back);
		TextView title= (TextView) findViewById(R.id.title);	
		save=(Button) findViewById(R.id.save);
		cancel=(Button) findViewById(R.id.cancel);
		circle_name =(EditText) findViewById(R.id.et_circle_name);

		cd =new ConnectionDetector(this);
		
		/*adding listeners*/
		back.setOnClickListener(this);
		save.setOnClickListener(this);
		title.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		
	// The title and the back text share one branch, so either closes the screen with the same
	// slide-out animation as Cancel.
	switch(view.getId()){
		case R.id.title:
		case R.id.addcircle_back :
			finish();
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			break;
		
		case R.id.save:
			
			// Connectivity is checked before the name, so with no connection the user sees the
			// network toast even for an empty name.
			if(cd.isConnectingToInternet()){
			// Trimming makes a name of only spaces empty, so it is rejected; for example "  Family
			// " is sent as "Family".
			String circleName = circle_name.getText().toString().trim();
			if(!circleName.equals("") && circleName.length()>0){
				new AddNewCircleAsync(circleName).execute();
			}
			else{
				Toast.makeText(getApplicationContext(), "Please Enter A Group Name", Toast.LENGTH_SHORT).show();
			}
            }
            else {
			    Toast.makeText(this, "Check your internet connection.",Toast.LENGTH_LONG).show();
		    }
				
			break;
			
		case R.id.cancel:
			finish();
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			break;
		}//switch end 

	}//onClick end

	/**
	 * Runs one create-circle request. The form fields are fixed in the constructor, the network
	 * and database work run off the main thread, and the two flags it sets decide which toast
	 * onPostExecute shows.
	 */
	private class AddNewCircleAsync extends AsyncTask<Void,Void,Void>
	{
		private HttpParams httpParameters= new BasicHttpParams();
        private DefaultHttpClient httpClient= new DefaultHttpClient();
		/**
		 * Connection timeout in milliseconds, applied to httpClient through httpParameters in the
		 * constructor.
		 */
		private int timeoutConnection = 5000;
		private HttpPost httpPost=new HttpPost(Container.NEW_CIRCLE_URL);
		private List<NameValuePair> queryParam= new ArrayList<NameValuePair>();
		private  HttpResponse httpResponse;
		private boolean isConnectedToServer;
		private String circleName;
		private int new_circle_id;
		private String response;
		private ProgressDialog pd;
		private boolean successInsertData;


		public AddNewCircleAsync(String circleName) {
			this.circleName = circleName;
			//Set the connection timeout to the server
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);	
			httpClient.setParams(httpParameters);
			queryParam.add(new BasicNameValuePair("requestForNewCircle", "yes"));
			queryParam.add(new BasicNameValuePair("circle_name", this.circleName));
			// The id is sent as text; with no stored user this is "-1".
			queryParam.add(new BasicNameValuePair("user_id", ""+applicationUserId));
			queryParam.add(new BasicNameValuePair("user_type_id", "1"));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd= new ProgressDialog(NewCircleActivity.this);
			pd.setMessage("Please Wait..........");
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try { 
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam, "UTF-8"));
				httpResponse=httpClient.execute(httpPost);
				// Set as soon as execute returns, before the body is read, so a later body or JSON
				// failure counts as a server error rather than a connection failure.
				isConnectedToServer=true;
				response = EntityUtils.toString(httpResponse.getEntity());
				Log.d("tag", response);
				JSONObject jsonObj=new JSONObject(response);
				// Any other value of response, or a missing key (JSONException), leaves
				// successInsertData false and writes nothing locally.
				if("success".equals(jsonObj.getString("response"))){
					// All three datasources are opened before any insert; the finally block closes
					// them whatever happened.
					circleDatasource.open();
					userCircleDatasource.open();
					locationShareDatasource.open();

					new_circle_id=jsonObj.getInt("new_circle_id");	
					
					circleDatasource.insertCircleInfo(new_circle_id, circleName);
					userCircleDatasource.insertCircleUserInfo(new_circle_id, applicationUserId, 1);
					locationShareDatasource.insertLocSharing(applicationUserId, Container.LOCATION_SHARE_ENABLE,new_circle_id);
					// Reached only if the id was read and all three inserts returned without
					// throwing.
					successInsertData=true;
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
			} finally {
				circleDatasource.close();
				userCircleDatasource.close();
				locationShareDatasource.close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			// There are three outcomes: no response at all, a response without a completed local
			// insert, or full success, which is the only case that closes the screen.
			if(isConnectedToServer){
				if(successInsertData)
				{
					Toast.makeText(NewCircleActivity.this, "New Group "+circleName+" created.", Toast.LENGTH_SHORT).show();
					finish();
					overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
				}
				else
				{
					Toast.makeText(NewCircleActivity.this, "Something went wrong plz try later.", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				Toast.makeText(NewCircleActivity.this, "Unable to connect now, plz try later.", Toast.LENGTH_SHORT).show();
			}
		}		
	}//class AddNewCircleAsync ends

	
	}
