/*
 * Shows the members of the selected circle from the local database, the user's own picture, and an
 * on/off switch for the user's location sharing in that circle. Opening the screen opens two
 * datasources and a member cursor; these stay open for the activity's life, and the adapter reads
 * rows from that same cursor. A tap on the switch flips shareId and starts locationSharing, which
 * posts the new policy to the server. Only on a success answer is the local row updated, the
 * switch redrawn and an update_members broadcast sent. Afterwards shareId is reloaded from the
 * local row.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatro.gpstracker.database.LocationShareDatasource;
import com.gallatro.gpstracker.database.UserCircleDatasource;
import com.gallatro.gpstracker.roundedimage.RoundedImageView;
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

public class SettingLocationSharing extends Activity implements View.OnClickListener{
	/*Adapter*/
	private CircleMemberAdapter circleMemberAdapter;
	/*UI components*/
	private ListView circleMmberList;
	private ImageView onOff;
	private TextView tvOnOff,txtAdmin;
	private RoundedImageView profilePic;
	/*DB*/
	private UserCircleDatasource userCircleDatasource;
	private LocationShareDatasource locationShareDatasource;
	/**
	 * Member rows for the selected circle; shared with CircleMemberAdapter and closed in
	 * onDestroy.
	 */
	private Cursor cursor;
	/*Shared pref*/
	private SharedPreferences prefs;
	private String userImagePath;
	/*others*/
	private int selectedCircleId,shareId;
	private String selectedCircleName;
	private ConnectionDetector cd;
	private int applicaitonUserId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_location_sharing);
		
		/*for database*/
		userCircleDatasource=new UserCircleDatasource(this);
		locationShareDatasource = new LocationShareDatasource(this);
		
		/*Checks for the internet connection*/
		cd =new ConnectionDetector(this);
	
		prefs=getSharedPreferences("MyPref", MODE_PRIVATE);
		// This is -1 when no UserId is stored; it is used both for the member query and for the
		// policy lookup.
		applicaitonUserId=prefs.getInt("UserId", -1);
		// Expected to hold a Base64 (NO_WRAP) image, which is decoded below; absent, no picture.
		userImagePath=prefs.getString("image_path","");
		
		/*Components Referenced*/
		profilePic=(RoundedImageView) findViewById(R.id.profile_location);
		circleMmberList=(ListView) findViewById(R.id.list_location_share);
		onOff=(ImageView) findViewById(R.id.onoff_btn);
		tvOnOff=(TextView) findViewById(R.id.tv_on_off);
		txtAdmin=(TextView) findViewById(R.id.admin);
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.setting_back_layout);
		
		/*Selected circle data*/
		selectedCircleId = getIntent().getIntExtra("selectedCircleId", -1);
		selectedCircleName=getIntent().getStringExtra("selectedCircleName");
		txtAdmin.setText(selectedCircleName);
		
		/* executing the database query, getting the list of users for selected group from local database */
		userCircleDatasource.open();
		locationShareDatasource.open();
		cursor=userCircleDatasource.getMembers(selectedCircleId, applicaitonUserId);
		String[] from=new String[]{"first_name","image"};
		// The from and to arrays map first_name and image to the row views, but getView below
		// binds both itself.
		circleMemberAdapter= new CircleMemberAdapter(SettingLocationSharing.this,R.layout.location_share_circle_item,cursor,from
				,new int[]{R.id.name,R.id.profile_pic_loc},0);
		circleMmberList.setAdapter(circleMemberAdapter);
		
		/*Fetching the location sharing policy from local database*/
		shareId=locationShareDatasource.getPolicyId(applicaitonUserId,selectedCircleId);
		// A stored policy that matches neither constant runs neither branch, leaving the switch as
		// the layout defines it.
		if(shareId==Container.LOCATION_SHARE_ENABLE){
			tvOnOff.setText("ON");
			onOff.setImageResource(R.drawable.on);
		}
		else if(shareId==Container.LOCATION_SHARE_DISABLE){
			tvOnOff.setText("OFF");
			onOff.setImageResource(R.drawable.off);
		}
		
		/*profile pic*/
		byte[] imageByte = Base64.decode(userImagePath, Base64.NO_WRAP);
		Bitmap bmp = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
		profilePic.setImageBitmap(bmp);
		
		
		onOff.setOnClickListener(this);
		backLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back_layout:
			finish();
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			break;
			
		case R.id.onoff_btn:
			// With no connection, shareId is left unflipped and no request is made.
			if(cd.isConnectingToInternet()){
				// Flipped before the task is built because its constructor copies shareId into
				// policyID. The display changes only after the server and the local update
				// succeed; otherwise onPostExecute sets shareId back to the stored policy.
				if(shareId==Container.LOCATION_SHARE_ENABLE){shareId=Container.LOCATION_SHARE_DISABLE;}else{shareId=Container.LOCATION_SHARE_ENABLE;}
			new locationSharing().execute();
			}
			else{Toast.makeText(this, "Please check your internet connection.", Toast.LENGTH_SHORT).show();}
			
			break;
		default:
			break;
		}

	}
	
	/*Adapter for circle list items*/
	private class CircleMemberAdapter extends SimpleCursorAdapter{
		/**
		 * Kept from the constructor; this is the same cursor object the activity holds, so getView
		 * reads the row the outer cursor was moved to.
		 */
		LayoutInflater inflater;
		Cursor cursor;
		
		@SuppressWarnings("deprecation")
		public CircleMemberAdapter(Context context,int layout,Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			cursor=c;
			inflater=(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int pos, View view, ViewGroup viewGroup) {
			// A recycled row view is reused, and only its text and image are replaced.
			if(view==null){view=inflater.inflate(R.layout.location_share_circle_item , null);}
			TextView tvName=(TextView) view.findViewById(R.id.name);
			ImageView imageView=(ImageView) view.findViewById(R.id.profile_pic_loc);
			// Rows are found by list position; a position the cursor cannot reach leaves the row's
			// previous contents in place.
			if(SettingLocationSharing.this.cursor.moveToPosition(pos)){
				String name=cursor.getString(cursor.getColumnIndex("first_name"));
				// The image column is read as a blob and decoded to a bitmap on every bind.
				byte[] byteImage=cursor.getBlob(cursor.getColumnIndex("image"));
				Bitmap bitmap=BitmapFactory.decodeByteArray(byteImage, 0,byteImage.length);
				tvName.setText(name);
				imageView.setImageBitmap(bitmap);
			}
			return view;
		}

	}
	
	/*Destroying the activity, closing cursor and database connection*/
	@Override
	protected void onDestroy(){	
		super.onDestroy();
		// The cursor is closed before the datasource that produced it.
		cursor.close();
		userCircleDatasource.close();
		locationShareDatasource.close();
	}
	
	@Override
	public void onBackPressed(){
		// Same close and slide animation as the back layout.
		finish();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		
	}
	
	/*
	 * This asynctask sends the selected location sharing policy to the
	 * server and saves it into local database
	 */
	private class locationSharing extends AsyncTask<Void,Void,Void>{
		private ProgressDialog pd;
		private DefaultHttpClient httpClient= new DefaultHttpClient();
		private HttpParams httpParameters = new BasicHttpParams();
		private int timeoutConnection = 5000;
		private HttpPost httpPost=new HttpPost(Container.POLICY_CHANGE_URL);
		private List<NameValuePair> queryParam;
		private HttpResponse httpResponse ;
		/**
		 * True only after a response body parsed as JSON with a response key; it is checked after
		 * isConnectedToServer.
		 */
		private boolean successFetchingData;
		private boolean isConnectedToServer;
		private String res;
		
		public locationSharing(){
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			httpClient.setParams(httpParameters);
			queryParam= new ArrayList<NameValuePair>();
			
			// The dialog is created here on the main thread, shown in onPreExecute and dismissed
			// at the end of onPostExecute.
			pd= new ProgressDialog(SettingLocationSharing.this);
			pd.setTitle("Please Wait");
			pd.setMessage("Connecting....");
			
			queryParam.add(new BasicNameValuePair("locationSharingPolicyChanged","yes"));
			queryParam.add(new BasicNameValuePair("circleID",""+selectedCircleId));
			// Sent as text; this is "-1" when no user id is stored.
			queryParam.add(new BasicNameValuePair("userID",String.valueOf(applicaitonUserId)));
			queryParam.add(new BasicNameValuePair("policyID",String.valueOf(shareId)));
			
		}
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			pd.show();
		}
		@Override
		protected Void doInBackground(Void... params) {
			try { 
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				HttpParams httpParams= new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				// A new client with a 30-second connection timeout replaces the one set up in the
				// constructor, so this request uses 30000 ms, not timeoutConnection.
				httpClient = new DefaultHttpClient(httpParams);
				httpResponse = httpClient.execute(httpPost);
				// Set as soon as a response arrives, so a later body or JSON failure counts as a
				// server error, not a connection failure.
				isConnectedToServer=true;
				String body = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObj = new JSONObject(body);
				res=jsonObj.getString("response");
				
				// Reached only when the body parsed and had a response string; res keeps that
				// string.
				successFetchingData=true;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e){
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onDestroy closes the datasource if Back finished the screen while the request ran;
			// it is opened again here (open does nothing otherwise) and closed below on finishing.
			locationShareDatasource.open();
			if(isConnectedToServer){
				if(successFetchingData){
					// Any answer other than success shows no message; shareId is still reset
					// below.
					if("success".equals(res)){
						// The local row gets the flipped policy only after the server accepted it;
						// if zero rows change, the switch stays as it was and an error is shown.
						int  rowUpdatedCount=locationShareDatasource.update(applicaitonUserId, shareId, selectedCircleId, true);
						if(rowUpdatedCount>0){
							if(shareId==Container.LOCATION_SHARE_ENABLE){
								tvOnOff.setText("ON");
								onOff.setImageResource(R.drawable.on);
							}
							else if(shareId==Container.LOCATION_SHARE_DISABLE){
								tvOnOff.setText("OFF");
								onOff.setImageResource(R.drawable.off);
							}
							 Log.d("ready", "ready");
							 Intent in =new Intent();
							 // Sent only after both the server and the local row accepted the
							 // change.
							 in.setAction("update_members");
							 SettingLocationSharing.this.getApplicationContext().sendBroadcast(in);
						}
						else{
							Toast.makeText(SettingLocationSharing.this, "Something went wrong.", Toast.LENGTH_SHORT).show();
						}
					 }
				}
			 else{
				Toast.makeText(SettingLocationSharing.this, "Something went wrong,  plz try later.", Toast.LENGTH_SHORT).show();
			    }
			 }
		     else{
			    Toast.makeText(SettingLocationSharing.this, "Unable to connect now plz try later.", Toast.LENGTH_SHORT).show();
		       }
			// The tap flipped shareId; this keeps it to the stored policy, new only if saved above.
			shareId=locationShareDatasource.getPolicyId(applicaitonUserId,selectedCircleId);
			if(isFinishing()){locationShareDatasource.close();}
			pd.dismiss();

		}
		
	}

}
