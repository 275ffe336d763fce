/*
 * Shows the members of one circle from the local database and lets the user leave the circle or,
 * as its admin, hand over the admin role or remove members. onCreate reads the app user's id from
 * shared preferences and the circle id and name from the launching intent. It walks the member
 * cursor once to build the list model and to set the admin flags and counts that the leave and
 * delete handlers depend on. The row adapter changes the shared list and groupAdminId when a
 * checkbox is clicked. LeaveCircle and MemberDeleted post the chosen action to the server and
 * close the screen once a response arrives; LeaveCircle also walks cursor_circle again to prune
 * local users.
 */
package com.gallatro.gpstracker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatro.gpstracker.database.CircleDatasource;
import com.gallatro.gpstracker.database.UserCircleDatasource;
import com.gallatro.gpstracker.database.UserCircleModel;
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

public class CircleDetailActivity extends Activity implements
		View.OnClickListener {

	private LinearLayout circleDetailBack;
	private TextView circleName;
	private ListView circleMemberList;
	private Button btnLeaveGroup;
	private UserCircleDatasource userCircleDatasource;
	/**
	 * Member rows of this circle; kept for the activity's lifetime because LeaveCircle rewinds and
	 * walks it again after an admin switch.
	 */
	private Cursor cursor_circle;
	private SharedPreferences sharedPreference;
	/**
	 * Falls back to 0 when "UserId" has not been stored in the preferences.
	 */
	private int applicationUserId;
	private CircleDetailsAdapter circleDetailsAdapter;
	/**
	 * Backing list shared with the adapter; the checkbox handler replaces its entries in place to
	 * move the admin mark.
	 */
	private List<UserCircleModel> adapaterData;
	/**
	 * True only when a row with user_type_id 1 carries the app user's id, which gates deleting
	 * members, choosing an admin and the admin leave path.
	 */
	private boolean isAdmin;
	private int circle_id;
	/**
	 * Number of circles the app user administers; an admin may leave only while this is greater
	 * than 1.
	 */
	private int adminCircleCount;
	private String selectedCircleName;
	/**
	 * Starts as the id of the last type-1 row seen in onCreate, is overwritten when a member's
	 * checkbox is clicked, and is sent as newAdminID on a switch_admin leave.
	 */
	private int groupAdminId;
	private ConnectionDetector cd;
	private UserDatasource userDatasource;
	private CircleDatasource circleDatasource;
	/**
	 * Set only when the cursor has more than one row; it picks switch_admin over remove_circle
	 * when an admin leaves.
	 */
	private boolean moreThanoneMember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_circle_detail);

		adapaterData = new ArrayList<UserCircleModel>();
		// get user detail for application
		sharedPreference = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		applicationUserId = sharedPreference.getInt("UserId", 0);

		circleDetailBack = (LinearLayout) findViewById(R.id.circle_detail_back);
		circleName = (TextView) findViewById(R.id.circle_name);
		btnLeaveGroup = (Button) findViewById(R.id.leave_circle);
		circleMemberList = (ListView) findViewById(R.id.circle_member_list);

		circleDetailBack.setOnClickListener(this);
		btnLeaveGroup.setOnClickListener(this);

		userCircleDatasource = new UserCircleDatasource(this);
		// Only this datasource is opened here, because getMembers and getAdminCircleCount need it;
		// the other two are opened inside LeaveCircle's background work.
		userCircleDatasource.open();
		circleDatasource = new CircleDatasource(this);
		userDatasource = new UserDatasource(this);
		cd = new ConnectionDetector(this);
		// get selected circle id from intent.
		Intent ii = getIntent();
		// A missing "circleId" extra gives 0, and the member query then runs with that id.
		circle_id = ii.getIntExtra("circleId", 0);
		selectedCircleName = ii.getStringExtra("circleName");
		circleName.setText(selectedCircleName);

		// get the cursor that store all membeers of circle.
		cursor_circle = userCircleDatasource.getMembers(circle_id);
		adminCircleCount = userCircleDatasource
				.getAdminCircleCount(applicationUserId);

		// The row count is read before iterating; for example, an admin plus one member gives 2,
		// so moreThanoneMember becomes true.
		if (cursor_circle.getCount() > 1) {
			moreThanoneMember = true;
		}

		// Column indexes are looked up once, before the loop, rather than on each row.
		int idColumnIndex = cursor_circle
				.getColumnIndex("_id");
		int userTypeColumnIndex = cursor_circle
				.getColumnIndex("user_type_id");
		int nameIndex = cursor_circle.getColumnIndex("first_name");

		// add all circle member to the list
		while (cursor_circle.moveToNext()) {
			// The cursor starts before the first row, so moveToNext visits each member exactly
			// once.
			int userId = cursor_circle.getInt(idColumnIndex);
			int userTypeId = cursor_circle.getInt(userTypeColumnIndex);
			String name = cursor_circle.getString(nameIndex);

			// if user type id is 1 then that member is admin.
			if (userTypeId == 1) {
				if (userId == applicationUserId) {
					// The app user counts as admin only if the type-1 row is their own.
					isAdmin = true;
				}
				// Set for every type-1 row, so if several exist the last one read wins.
				groupAdminId = userId;
				adapaterData
						.add(new UserCircleModel(userId, userTypeId, name, true));

			}
			// if is admin is false then member is normal member of the group.
			else
				adapaterData.add(new UserCircleModel(userId, userTypeId, name,
						false));

		}
		// The adapter wraps the same list object, so later set calls on adapaterData show up after
		// notifyDataSetChanged.
		circleDetailsAdapter = new CircleDetailsAdapter(this,
				R.layout.circle_detail_item, adapaterData);
		circleMemberList.setAdapter(circleDetailsAdapter);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.circle_detail_back:
			overridePendingTransition(0, 0);
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			break;

		case R.id.leave_circle:

			// Leave rules: a non-admin sends remove_me_from_circle; an admin with no more than one
			// administered circle is refused; a lone admin sends remove_circle; an admin with
			// other members must first choose someone else. Example: admin 7 checks member 9,
			// groupAdminId becomes 9, and LeaveCircle("switch_admin", 7, 9) is sent.
			if (cd.isConnectingToInternet()) {
				if (isAdmin) {
					Log.d("tag", "admin true");

					if (adminCircleCount > 1) {
						Log.d("tag", "admin count more than 1");
						// if more than one member is present in the group
						if (moreThanoneMember) {
							Log.d("tag", "more than one member");
							// the admin has to hand the admin right to
							// another member before leaving.
							if (groupAdminId == applicationUserId) {
								// groupAdminId still equal to the user's own id means no other
								// member has been checked yet.
								Toast.makeText(this, "Please select an admin.",
										Toast.LENGTH_SHORT).show();
							} else {
								new LeaveCircle("switch_admin",
										applicationUserId, groupAdminId)
										.execute();
							}
						}

						// if just admin is present i.e one member in the group.
						else {
							new LeaveCircle("remove_circle", applicationUserId)
									.execute();
						}
					}

					// if admin count is not more than 1
					else {
						Toast.makeText(this,
								"You have only one group.You can't leave it.",
								Toast.LENGTH_SHORT).show();
					}
				}
				// if user is not admin.
				else {
					// A plain member sends only their own id, with no new admin.
					new LeaveCircle("remove_me_from_circle", applicationUserId)
							.execute();
				}

			} else {
				Toast.makeText(this, "Not connected to Internet.",
						Toast.LENGTH_SHORT).show();
			}

			break;

		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All three datasources are closed here; LeaveCircle also closes circleDatasource and
		// userDatasource in its finally block.
		userDatasource.close();
		userCircleDatasource.close();
		circleDatasource.close();
	}

	/**
	 * Builds one row per member from circle_detail_item and handles clicks on each row's checkbox
	 * and delete icon itself.
	 */
	private class CircleDetailsAdapter extends ArrayAdapter<UserCircleModel>
			implements View.OnClickListener {

		private LayoutInflater inflater;

		public CircleDetailsAdapter(Context context, int resource,
				List<UserCircleModel> objects) {
			super(context, resource, objects);
			// The inflater comes from the enclosing activity's getSystemService.
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row is reused as is, so every view below is reset on each bind to stop
			// values from an earlier member carrying over.
			if (view == null) {
				view = inflater.inflate(R.layout.circle_detail_item, null);
			}

			CheckBox cbAdmin = (CheckBox) view.findViewById(R.id.cb_make_admin);
			TextView tvUserId = (TextView) view
					.findViewById(R.id.circle_member_id);
			TextView tvName = (TextView) view.findViewById(R.id.circle_mmbr_name);
			ImageView deleteMmbr = (ImageView) view.findViewById(R.id.delete);
			TextView tvUserTypeId = (TextView) view.findViewById(R.id.userTypeId);

			// get the UserCircleDetailModel obj from position.
			UserCircleModel userCircleModel = getItem(position);
			String name = userCircleModel.getName();
			int id = userCircleModel.getUserId();
			int userTypeId = userCircleModel.getUserTypeId();
			boolean isAdmin = userCircleModel.isAdmin();

			tvName.setText(name);
			// The member id is written into the row's text view so onClick can read it back by
			// parsing the text.
			tvUserId.setText(id + "");
			tvUserTypeId.setText(String.valueOf(userTypeId));

			// if user is admin then show delete member button else hide delete
			// member button
			if (CircleDetailActivity.this.isAdmin) {
				deleteMmbr.setVisibility(View.VISIBLE);
				deleteMmbr.setOnClickListener(this);
			} else {
				deleteMmbr.setVisibility(View.INVISIBLE);
			}

			// if a member already admin of circle then its checkbox is checked.
			if (isAdmin) {
				cbAdmin.setChecked(true);
			} else {
				cbAdmin.setChecked(false);
			}

			// The listener is attached on every bind; the adapter itself handles the click.
			cbAdmin.setOnClickListener(this);

			return view;
		}

		@Override
		public void onClick(View view) {

			switch (view.getId()) {
			// if button responsible member for admin is clicked
			case R.id.cb_make_admin:

				// Inside onClick, isAdmin is the activity's field, so only the circle admin can
				// move the admin mark.
				if (!isAdmin) {
					Toast.makeText(CircleDetailActivity.this,
							"Only Admin has this right.", Toast.LENGTH_SHORT)
							.show();
					break;
				}
				// get the member id to switch the admin right of circle to
				// selected one.
				ViewGroup ll = (ViewGroup) view.getParent();
				// Climbs two levels from the checkbox to reach the row layout, so this relies on
				// the nesting in circle_detail_item; changing that layout breaks the casts.
				LinearLayout ll2 = (LinearLayout) ll.getParent();
				TextView tvMemberId = (TextView) ll2
						.findViewById(R.id.circle_member_id);

				// The row text holds the id as a decimal string, so "9" gives member 9.
				int id = Integer.parseInt(tvMemberId.getText().toString());
				CircleDetailActivity.this.groupAdminId = id;

				// Rebuilds every entry so that only entries with the chosen id carry the admin
				// flag; the redraw then checks only that member's box.
				for (int i = 0; i < adapaterData.size(); i++) {
					// get the UserCircleDetailModel obj from position.
					UserCircleModel userCircleModel = getItem(i);
					if (userCircleModel.getUserId() == id)
						adapaterData.set(i, new UserCircleModel(userCircleModel
								.getUserId(), userCircleModel.getUserTypeId(),
								userCircleModel.getName(), true));

					else
						adapaterData.set(i, new UserCircleModel(userCircleModel
								.getUserId(), userCircleModel.getUserTypeId(),
								userCircleModel.getName(), false));

				}

				notifyDataSetChanged();
				break;

			// if delete button is pressed then this case will execute
			case R.id.delete:
				// if internet is there then delete member
				if (cd.isConnectingToInternet()) {

					ViewGroup parent = (ViewGroup) view.getParent();
					LinearLayout ll_parent = (LinearLayout) parent.getParent();
					TextView circleMember = (TextView) ll_parent
							.findViewById(R.id.circle_member_id);
					TextView tvName = (TextView) ll_parent
							.findViewById(R.id.circle_mmbr_name);

					// Declared final so the dialog's button listener can capture it.
					final int memberId = Integer.parseInt(circleMember.getText()
							.toString());

					// if user tries to delete himself then show a toast that
					// cant delete himself
					if (memberId == applicationUserId) {
						// The delete icon on the user's own row only shows this message.
						Toast.makeText(CircleDetailActivity.this,
								"You can't remove yourself.",
								Toast.LENGTH_SHORT).show();
					}
					// remove member
					else {
						String memberName = tvName.getText().toString();

						AlertDialog.Builder alert = new AlertDialog.Builder(
								CircleDetailActivity.this);
						alert.setTitle("Delete Confirmation.");
						alert.setMessage("Are you sure you want to remove "
								+ memberName + " From group "
								+ selectedCircleName + " ?");

						alert.setPositiveButton("Remove",
								new DialogInterface.OnClickListener() {

									// The positive button starts the removal task; the dialog
									// closes by itself after a button click.
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// delete the member
										new MemberDeleted(memberId).execute();
									}
								}).setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});

						alert.show();

					}

				}
				// if no internet then show a toast to connect internet.
				else {
					Toast.makeText(CircleDetailActivity.this,
							"Not connected to Internet.", Toast.LENGTH_SHORT)
							.show();
				}

				break;

			}

		}
	}

	// asynctask for removing a member from the circle.
	private class MemberDeleted extends AsyncTask<Void, Void, Void> {

		private HttpParams httpParameters;
		/**
		 * Connection timeout in milliseconds, applied through httpParameters.
		 */
		private int timeoutConnection = 5000;
		private DefaultHttpClient httpClient;
		private ProgressDialog pd;
		private List<NameValuePair> queryParam;
		private HttpPost httpPost;
		private HttpResponse httpResponse;
		private boolean connectedToServer;

		/**
		 * Builds the form body once: the member to remove, the app user as circleAdminID, and the
		 * current circle id.
		 */
		public MemberDeleted(int removingUserID) {
			httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			httpPost = new HttpPost(Container.REMOVE_MEMBER_URL);
			httpClient = new DefaultHttpClient();
			httpClient.setParams(httpParameters);
			queryParam = new ArrayList<>();
			queryParam.add(new BasicNameValuePair("reqeustForRemovingMember",
					"yes"));
			queryParam.add(new BasicNameValuePair("removingUserID", String
					.valueOf(removingUserID)));
			queryParam.add(new BasicNameValuePair("circleAdminID", String
					.valueOf(applicationUserId)));
			queryParam.add(new BasicNameValuePair("circleID", String
					.valueOf(circle_id)));

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(CircleDetailActivity.this);
			pd.setTitle("Please Wait...");
			pd.setMessage("Connecting..");
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				httpResponse = httpClient.execute(httpPost);
				// Set only after execute returns, so any HTTP response counts as reaching the
				// server whatever its content; an exception leaves it false.
				connectedToServer = true;
				String res = EntityUtils.toString(httpResponse.getEntity());
				Log.d("tag", res);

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

			// The response body is only logged, so this branch depends only on whether the request
			// completed.
			if (connectedToServer) {
				Toast.makeText(CircleDetailActivity.this, "Member removed.",
						Toast.LENGTH_SHORT).show();
				finish();
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			} else {
				Toast.makeText(CircleDetailActivity.this,
						"Unable to connect now plz try later.",
						Toast.LENGTH_SHORT).show();
			}
			
			// The dialog is dismissed only if it was created and is still showing.
			if(pd!=null && pd.isShowing()){
				pd.dismiss();
			}

		}

	}

	// asynctask for leaving circle.
	private class LeaveCircle extends AsyncTask<Void, Void, Void> {

		private HttpParams httpParameters;
		private int timeoutConnection = 5000;
		private DefaultHttpClient httpClient;
		private ProgressDialog pd;
		private List<NameValuePair> queryParam;
		private HttpPost httpPost;
		private HttpResponse httpResponse;
		private boolean connectedToServer;

		/**
		 * Used only for switch_admin; it adds newAdminID, and the tag is added as a field with
		 * value "yes" to name the action for the server.
		 */
		public LeaveCircle(String tag, int leavingMemberId,
				int newAdminId) {
			httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			httpPost = new HttpPost(Container.LEAVE_CIRCLE_URL);
			httpClient = new DefaultHttpClient();
			httpClient.setParams(httpParameters);
			queryParam = new ArrayList<>();
			queryParam.add(new BasicNameValuePair("requestForLeaveCircle",
					"yes"));
			queryParam.add(new BasicNameValuePair("circleID", String
					.valueOf(circle_id)));
			queryParam.add(new BasicNameValuePair("leaving_member_id", String
					.valueOf(leavingMemberId)));
			queryParam.add(new BasicNameValuePair("newAdminID", String
					.valueOf(newAdminId)));
			queryParam
					.add(new BasicNameValuePair(tag, "yes"));
		}

		/**
		 * Used for remove_circle and remove_me_from_circle, so no newAdminID field is sent.
		 */
		public LeaveCircle(String tag, int leavingMemberId) {
			httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			httpPost = new HttpPost(Container.LEAVE_CIRCLE_URL);
			httpClient = new DefaultHttpClient();
			httpClient.setParams(httpParameters);
			queryParam = new ArrayList<>();
			queryParam.add(new BasicNameValuePair("requestForLeaveCircle",
					"yes"));
			queryParam.add(new BasicNameValuePair("circleID", ""+circle_id));
			queryParam.add(new BasicNameValuePair("leaving_member_id", String
					.valueOf(leavingMemberId)));
			queryParam
					.add(new BasicNameValuePair(tag, "yes"));
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(CircleDetailActivity.this);
			pd.setMessage("Please Wait..");
			pd.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// Both datasources are opened on the background thread for the local cleanup and
				// closed in the finally block, whatever the outcome.
				circleDatasource.open();
				userDatasource.open();
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				httpResponse = httpClient.execute(httpPost);
				// Set before the body is parsed, so a JSON error below still lets onPostExecute
				// report success and finish.
				connectedToServer = true;
				String s = EntityUtils.toString(httpResponse.getEntity());
				Log.d("tag", s);
				// The body must be a JSON object with "response", "other_user_id" and
				// "switch_admin"; a missing key throws JSONException, which skips the remaining
				// local cleanup.
				JSONObject jsonObject = new JSONObject(s);
				String res = jsonObject.getString("response");
				
				// "success" reads the id from "circle_id" and "remove_circle" reads it from
				// "circleID"; both delete the local circle row, and any other value deletes
				// nothing.
				if ("success".equals(res)) {
					int circle_id = jsonObject.getInt("circle_id");
					circleDatasource.delete(circle_id);
				} else if (res.equals("remove_circle")) {
					int circle_id = jsonObject.getInt("circleID");
					circleDatasource.delete(circle_id);
				} 
				
				// The field holds a JSON array as a string and is parsed a second time. For
				// example, for [4, 9], where 4 is still in another circle, only user 9 is removed
				// from the local user table.
				String other_user_id=jsonObject.getString("other_user_id");
				JSONArray otherUserID=new JSONArray(other_user_id);
				// if leaving membered is not present in any other circle then
				// remove it.
				for (int i = 0; i < otherUserID.length(); i++) {
					int id=otherUserID.getInt(i);
					boolean userExist=userCircleDatasource
							.userExist(id);
					if(!userExist){
						userDatasource.remove(id);
					}
				}
				
				String admin_switch=jsonObject.getString("switch_admin");
				if ("yes".equals(admin_switch)) {
					
					int idColumnIndex = cursor_circle.getColumnIndex("_id");
					// onCreate left the cursor after the last row, so it is rewound before every
					// member is checked again.
					cursor_circle.moveToPosition(-1);
					// check the user id present in other circle also.
					// if yes then don't remove if there otherwise remove that user from user table.
					while(cursor_circle.moveToNext()){
						int userId = cursor_circle.getInt(idColumnIndex);
						boolean userExist=userCircleDatasource
								.userExist(userId);
						if(!userExist){
							userDatasource.remove(userId);
						}
					}
					
					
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
			} catch (JSONException e) {
				e.printStackTrace();
			}finally{
				circleDatasource.close();
				userDatasource.close();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed before either message is shown.
			pd.dismiss();
			if (connectedToServer) {
				Toast.makeText(CircleDetailActivity.this, "Done !",
						Toast.LENGTH_SHORT).show();
				// The screen closes only when the server was reached; otherwise the user stays on
				// it and can retry.
				finish();
			} else {
				Toast.makeText(CircleDetailActivity.this,
						"Unable to connect now , plz try later.",
						Toast.LENGTH_SHORT).show();
			}
			// The slide animation call runs in both branches.
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}

	}

}
