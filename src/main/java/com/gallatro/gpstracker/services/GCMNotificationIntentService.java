/*
 * Handles push messages for the tracker. onMessage reloads the stored registration id, user id and
 * log-out flag from "MyPref" on every call. It then branches on the "SM" extra to update the local
 * SQLite datasources for chat, invitations, users, circles, location sharing, location history and
 * notifications. After member changes it broadcasts "update_members" so screens can refresh. Some
 * branches also post a system notification through generateNotification or sendChatNotification.
 * Both helpers read the prefs and log_out fields, so they depend on onMessage having set those
 * fields first.
 */
package com.gallatro.gpstracker.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.gallatro.gpstracker.ActivityInvitationAccept;
import com.gallatro.gpstracker.ActivityLauncher;
import com.gallatro.gpstracker.ChatActivity;
import com.gallatro.gpstracker.LocatorApplication;
import com.gallatro.gpstracker.MainActivity;
import com.gallatro.gpstracker.R;
import com.gallatro.gpstracker.database.ChatDatasource;
import com.gallatro.gpstracker.database.CircleDatasource;
import com.gallatro.gpstracker.database.InvitationDatasource;
import com.gallatro.gpstracker.database.LocationHistoryDatasource;
import com.gallatro.gpstracker.database.LocationShareDatasource;
import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;
import com.gallatro.gpstracker.database.NotificationDatasource;
import com.gallatro.gpstracker.database.UserCircleDatasource;
import com.gallatro.gpstracker.database.UserDatasource;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMNotificationIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCM_TAG";
	/**
	 * Notification id for chat messages. generateNotification posts with id 0, so a chat
	 * notification and a general notification can be shown side by side, and each new one replaces
	 * the previous one of its own kind.
	 */
	public static final int NOTIFICATION_ID = 9001;
	private NotificationManager notificationManager;
	private Intent notificationIntent;
	/**
	 * Static, so other classes can read the last position pushed by a "gotAnUserRefreshedLocation"
	 * message. It stays null until the first such message arrives in this process.
	 */
	public static String MOVING_USER_UPDATED_LATITUDE = null;
	public static String MOVING_USER_UPDATED_LONGITUDE = null;
	/**
	 * Circle id from the latest invitation message. generateNotification reads it while
	 * FLAG_ACCEPT_INVITATION is 1.
	 */
	private int Circle_Id;
	/**
	 * Set to 1 by the invitation branch just before it calls generateNotification. That call
	 * routes the tap to the invitation screen and resets the flag to 0, so later notifications
	 * open MainActivity again.
	 */
	private int FLAG_ACCEPT_INVITATION = 0;
	private SharedPreferences.Editor edit;
	/**
	 * Reassigned at the start of every onMessage, so it always reflects the stored values at the
	 * time the message arrived.
	 */
	private SharedPreferences prefs;
	private NotificationManager mNotificationManager;
	/**
	 * Created once in onCreate and reused by every generateNotification call. Title, text, intent
	 * and defaults are overwritten on each call, so nothing set by an earlier call is left over.
	 */
	private NotificationCompat.Builder mNotifyBuilder;
	private NotificationDatasource notificationDatasource;
	private InvitationDatasource invitationDatasource;
	private UserDatasource userDatasource;
	private CircleDatasource circleDatasource;
	private UserCircleDatasource userCircleDatasource;
	private LocationShareDatasource locationShareDatasource;
	private LocatorApplication locatorApplication;
	private LocationHistoryDatasource locationHistoryDatasource;
	private Geocoder geoCoder;
	/**
	 * Holds -1 when no "UserId" is stored. In that case no real user id matches it in the
	 * member_moved branch.
	 */
	private int applicationUserId;
	/**
	 * When true, both notification helpers do nothing and location requests from other devices are
	 * ignored.
	 */
	private boolean log_out;
	private ChatDatasource chatDatasource;
	/**
	 * Fully qualified class name, compared against the foreground activity's class name to tell
	 * whether the chat screen is showing.
	 */
	private String chatActivityName;
	private String messageSenderName;

	public GCMNotificationIntentService() {
		super("GcmIntentService");
	}

	/**
	 * Builds every datasource once per service instance. Only chatDatasource is opened here, and
	 * it stays open until onDestroy. The others are opened and closed around each use in
	 * onMessage.
	 */
	public void onCreate() {
		super.onCreate();

		locatorApplication = (LocatorApplication) getApplication();
		invitationDatasource = new InvitationDatasource(locatorApplication);
		notificationDatasource = new NotificationDatasource(locatorApplication);
		userDatasource = new UserDatasource(locatorApplication);
		circleDatasource = new CircleDatasource(locatorApplication);
		userCircleDatasource = new UserCircleDatasource(locatorApplication);
		locationShareDatasource = new LocationShareDatasource(locatorApplication);
		locationHistoryDatasource = new LocationHistoryDatasource(locatorApplication);
		// The Geocoder uses the device's default locale, so addresses saved from member_moved come
		// back in that language.
		geoCoder = new Geocoder(locatorApplication, Locale.getDefault());
		chatDatasource = new ChatDatasource(this);
		chatDatasource.open();
		chatActivityName = getPackageName() + ".ChatActivity";
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyBuilder = new NotificationCompat.Builder(this);
	}
	
	public void onDestroy(){
		super.onDestroy();
		// Closes the chat datasource that onCreate kept open for the life of the service.
		chatDatasource.close();
	}

	/**
	 * Posts a general notification whose tap target depends on the arguments and on
	 * FLAG_ACCEPT_INVITATION. The message becomes the content text and the app name becomes the
	 * title.
	 */
	private void generateNotification(Context context, String message,
			String new_member_added_data) {
		// Skips posting while logged out. It also skips when the "notification_tone" preference is
		// false; a missing value counts as true.
		if (!log_out)
		{
			// This reads prefs before the next line reassigns it. Calling this method before any
			// onMessage has set prefs would therefore throw NullPointerException.
			if (prefs.getBoolean("notification_tone", true)) 
			{			
				prefs = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
				edit = prefs.edit();
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				String title = context.getString(R.string.app_name);
				
					// Default target. Only the invitation case below switches it to another
					// activity.
					notificationIntent = new Intent(context, MainActivity.class);
				
				// The invitation branch passes null data after setting the flag to 1, so its
				// notification opens ActivityInvitationAccept with the circle id. For example,
				// with Circle_Id 12 the tap delivers "invitation_circle_id" = 12. member_moved
				// also passes null but leaves the flag at 0, so it falls through to MainActivity.
				if (new_member_added_data == null && FLAG_ACCEPT_INVITATION == 1) {
					notificationIntent = new Intent(context,
							ActivityInvitationAccept.class);
					
					notificationIntent.putExtra("invitation_circle_id",
							Circle_Id);
					FLAG_ACCEPT_INVITATION = 0;
				} else if (new_member_added_data != null) {
	
					notificationIntent = new Intent(context,
							MainActivity.class);
	
				}
				
				// Data "help" comes from the friend-needs-help branch. Like any non-null data, it
				// still leads to MainActivity.
				if (new_member_added_data != null) {
					if (new_member_added_data.equals("help")) {
						notificationIntent = new Intent(context,
								MainActivity.class);
	
					}
				}
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				notificationIntent
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
				// Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier
				// PendingIntent. A fresh one is created carrying this call's extras, such as the
				// new circle id.
				PendingIntent intent = PendingIntent
						.getActivity(context, 0, notificationIntent,
								PendingIntent.FLAG_CANCEL_CURRENT);
	
				mNotifyBuilder.setSmallIcon(R.drawable.icon);
				mNotifyBuilder.setContentIntent(intent);
				mNotifyBuilder.setAutoCancel(true).setContentTitle(title)
						.setContentText(message);
	
				// Sound and vibration only. The chat notification also adds lights.
				int defaults = 0;
				defaults = defaults | Notification.DEFAULT_SOUND;
				defaults = defaults | Notification.DEFAULT_VIBRATE;
				mNotifyBuilder.setDefaults(defaults);
				Notification mNotification = mNotifyBuilder.build();
	
				// A fixed id of 0, so each general notification replaces the one before it.
				mNotificationManager.notify(0, mNotification);
			}
		}
		
	}

	/**
	 * Registration errors are ignored. onRegistered and onUnregistered below are empty too, so the
	 * registration id read from prefs is kept up to date elsewhere.
	 */
	@Override
	protected void onError(Context context, String registrationID) {
	}

	/**
	 * Entry point for each push. The message type picks whether to process at all, and the "SM"
	 * extra picks the handler. Every handler reads its payload from the extras, often as a JSON
	 * array string whose first element holds the fields.
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent we received
		// in
		// onMessage(Context, Intent).
		String messageType = gcm.getMessageType(intent);
		// Refreshes shared state on every message, so a log-out or a user change made since the
		// last push is honoured.
		prefs = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		edit = prefs.edit();
		applicationUserId = prefs.getInt("UserId", -1);
		log_out = prefs.getBoolean("log_out", false);

		// Empty extras and the "send_error" and "deleted_messages" types are ignored. Only regular
		// data messages reach the handlers below.
		if (extras != null && !extras.isEmpty()) // has effect of unparcelling Bundle
		{
			if("send_error".equals(messageType)){
			}else if("deleted_messages".equals(messageType)){
			}else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){
				// A missing extra makes the handlers call methods on null. The
				// NullPointerException catch at the end stops processing of that message and only
				// prints the trace.
				try {
					// A chat message is processed only when its "TOUSER" id, after trimming,
					// equals this device's stored registration id. When no id is stored, the
					// comparison is false and the message is dropped.
					if ("CHAT".equals(extras.get("SM")))
					{
						String senderRegID = extras.getString("FROM_USER_DEVICE_ID");
						String receiverRegId = extras.getString("TOUSER").trim();
						messageSenderName = extras.getString("senderName");
						String pref_registration_id = prefs.getString(
								"registrationID", null);
						
						if (receiverRegId.equals(pref_registration_id)) {
							
							String message = extras.getString("CHATMESSAGE");
							String sender_contact_no = null;
							String currentTime = extras.getString("TIME_OF_CHAT");
							ActivityManager am = (ActivityManager) this
									.getSystemService(Context.ACTIVITY_SERVICE);
							// The top activity of the most recent running task is taken as the
							// screen in front. Comparing its class name with chatActivityName
							// tells whether the chat screen is visible.
							List<ActivityManager.RunningTaskInfo> taskInfo = am
									.getRunningTasks(1);
							String currentRunningActivity = taskInfo.get(0).topActivity
									.getClassName();
								boolean status;
							if (currentRunningActivity
									.equals(chatActivityName)) {
								// If the chat screen is in front and its ChatActivity.TOUSER
								// equals this sender, the message is saved with 1 as the first
								// argument and handed to that screen by broadcast, with no system
								// notification. In every other case it is saved with 0 and a chat
								// notification is posted, but only when save returned a positive
								// row id.
								if (senderRegID.equals(ChatActivity.TOUSER)) {
										long newRowId = chatDatasource.save(1, senderRegID, 
												receiverRegId, message, currentTime, sender_contact_no);
										if(newRowId > 0){
											// The broadcast carries the text, the time and the new
											// row id, and is restricted to receivers holding
											// ChatActivity.BROADCAST_PERMISSION.
											Intent chatIntent = new Intent("com.saumatech.chat.CHATMESSAGE");
											chatIntent.putExtra("CHATMESSAGE", message);
											chatIntent.putExtra("TIMEOFCHAT", currentTime);
											chatIntent.putExtra("NEW_CHAT_ROW_ID", newRowId);
											sendBroadcast(chatIntent, ChatActivity.BROADCAST_PERMISSION);
											status = true;
										}else{
											status = false;
										}
												
								} else {
										long newRowId = chatDatasource.save(0, senderRegID, 
												receiverRegId, message, currentTime, sender_contact_no);
										if(newRowId > 0){
											status = true;
										}else{
											status = false;
										}
									if(status){
										sendChatNotification(messageSenderName,
												message);
									}
								}

							} else {
									long newRowId = chatDatasource.save(0, senderRegID, 
											receiverRegId, message, currentTime, sender_contact_no);
									if(newRowId > 0){
										status = true;
									}else{
										status = false;
									}
								if(status){
									sendChatNotification(messageSenderName,
											message);
								}
							}

						}
					}
					else if ("add_circle_invitation".equals(extras.get("SM")))
					{
						// Invitations are addressed to one device. They are stored only when
						// "receiver_device_id" matches this device's registration id.
						String receiver_device_id = extras
								.getString("receiver_device_id");
						String pref_registration_id = prefs.getString(
								"registrationID", null);
						if (receiver_device_id.equals(pref_registration_id)) {
							String notification_message = extras
									.getString("invitation_message");
							String cirlce_data = extras.getString("add_circle_data");
							String currentTime = extras.getString("current_time");
							String notification_title = extras
									.getString("notification_title");
							try {
	
								// Only the first element of the "add_circle_data" array is read. A
								// malformed payload stops the branch at the JSONException catch
								// before the invitation is stored.
								JSONArray add_circle_data = new JSONArray(cirlce_data);
								JSONObject jsonData = add_circle_data.getJSONObject(0);
								int usertypeid = jsonData.getInt("user_type_id");
								String sender_first_name = jsonData
										.getString("first_name");
								int reqreceiver_id = jsonData
										.getInt("request_receiver_id");
								String sender_contact_no = jsonData
										.getString("contact_no");
								Circle_Id = jsonData
										.getInt("circle_id");
								String circle_name = jsonData.getString("circle_name");
								int reqsender_id = jsonData
										.getInt("request_sender_id");
	
								invitationDatasource.open();
								invitationDatasource.insertInvitationInfo(
										sender_first_name, usertypeid, sender_contact_no,
										Circle_Id, reqsender_id, circle_name,
										reqreceiver_id);
								invitationDatasource.close();
								// Set after the invitation row exists, so the generateNotification
								// call below routes the tap to the accept screen for Circle_Id.
								FLAG_ACCEPT_INVITATION = 1;
								notificationDatasource.open();
								long newNotificationId = notificationDatasource.insert(notification_title,
										 notification_message,
										0, currentTime);
								notificationDatasource.close();
								// A notification is shown only when the notification row was
								// inserted, that is, when insert returned an id above 0.
								if(newNotificationId > 0){
									generateNotification(getApplicationContext(),
											notification_title, null);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
	
						}
					}
					else if ("new_member_added".equals(extras.get("SM")))
					{
						String data = extras.getString("new_member_data");
						String notification_message = extras.getString("new_member_message");
						String notification_title = extras.getString("notification_title");
						String currentTime = extras.getString("current_time");
						// Like most handlers below, this one acts only when this device's
						// registration id appears in the "all_device_id" list of the message.
						if (!isDeviceIdExists(extras)) {
							return;
						}
						try {
	
							// All four datasources are opened before parsing. The finally block
							// closes them even when the JSON is malformed.
							userDatasource.open();
							userCircleDatasource.open();
							locationShareDatasource.open();
							notificationDatasource.open();
							JSONArray jsonArray = new JSONArray(data);
							JSONObject json = jsonArray.getJSONObject(0);
							// Each key of the first object is a circle id, and its value is a JSON
							// array string whose first element describes the new member. For
							// example, {"12":[{id 5…}],"14":[{id 5…}]} inserts user 5 once, then
							// adds two circle memberships and two sharing rows.
							Iterator<String> keys = json.keys();
							while (keys.hasNext()) {
								// Reset for every circle, so an entry without "location_time"
								// stores an empty string instead of the previous entry's value.
								String location_time = "";
								// loop to get the dynamic key
								String circle_id = keys.next();
								// get the value of the dynamic key
	
								JSONArray value = new JSONArray(json.getString(circle_id));
	
								JSONObject new_user_Data = value.getJSONObject(0);
	
								int userId = new_user_Data.getInt("id");
								String first_name = new_user_Data
										.getString("first_name");
								String last_name = new_user_Data
										.getString("last_name");
								String contact_no = new_user_Data
										.getString("contact_no");
								String image_path = new_user_Data
										.getString("image_path");
								String lat = new_user_Data.getString("latitude");
								String lang = new_user_Data.getString("longitude");
								String device_id = new_user_Data
										.getString("device_id");
								int share_id = new_user_Data.getInt("policyID");
								if(new_user_Data.has("location_time")){
									location_time = new_user_Data.getString("location_time");
								}
								// The user row, including the image fetched from image_path, is
								// created only for an unknown id. Repeated keys for the same user
								// add memberships without duplicating the user.
								if(!userDatasource.exist(userId)){
										byte[] image = locatorApplication
												.getImageData(image_path);
										userDatasource.insertUserinfo(userId, first_name,
												last_name, contact_no, lat, lang, image,
												device_id,location_time);
								}
								// Circle ids arrive as JSON object keys, which are strings, so
								// they are parsed back to int. The member is added with type 2.
								userCircleDatasource.insertCircleUserInfo(
										Integer.parseInt(circle_id), userId, 2);
								locationShareDatasource.insertLocSharing(userId,
										share_id, Integer.parseInt(circle_id));
							}
							// Sent after all rows are written, so screens that refresh on
							// "update_members" see the complete set.
							Intent in = new Intent();
							in.setAction("update_members");
							getApplicationContext().sendBroadcast(in);

							long newNotificationId = notificationDatasource.insert(notification_title,
									 notification_message,
									0, currentTime);
							
							// Non-null data makes generateNotification open MainActivity rather
							// than the invitation screen.
							if(newNotificationId > 0){
								generateNotification(locatorApplication,
										notification_message, data);
							}
	
						} catch (JSONException e) {
	
							e.printStackTrace();
						}
						finally{
							userDatasource.close();
							userCircleDatasource.close();
							locationShareDatasource.close();
							notificationDatasource.close();
						}
					} 
					else if ("A_FRIEND_NEEDS_HELP".equals(extras.getString("SM")))
					{
						if (!isDeviceIdExists(extras)) {
							return;
						}
						String data = extras.getString("needy_friend_data");
						String currentTime = extras.getString("current_time");
						
						try {
	
	
								JSONArray jsonArray = new JSONArray(data);
								JSONObject json = jsonArray.getJSONObject(0);
								String address = json.getString("address");
								String name = json.getString("name");
								String help_long = json.getString("longitude");
								String help_lat = json.getString("latitude");
								// The notification title is built from the sender's name. For a
								// name N it reads "N needs help."; the body lists latitude,
								// longitude and address separated by blank lines.
								String message = name + " needs help.";
								String notification_data = "Latitude : "+help_lat+"\n"
										+"\nLongitude : "+help_long+"\n"
										+"\nAddress : "+address+"\n"+"\n";
								notificationDatasource.open();
								long newNotificationId = notificationDatasource.insert(message,
										notification_data, 0, currentTime);
								notificationDatasource.close();
								if(newNotificationId > 0){
									// Passing "help" makes the tap open MainActivity.
									generateNotification(getApplicationContext(),message, "help");
								}
							}
	
	
						catch (JSONException e) {
	
							e.printStackTrace();
						}
					}
					else if ("member_moved".equals(extras.get("SM")))
					{
						
						Log.d("tag", "member moved");
						String data = extras.getString("moving_member_data");
						if (!isDeviceIdExists(extras)) {
							return;
						}
						try {
							String location_time = "";
							JSONArray jsonArray = new JSONArray(data);
							JSONObject json = jsonArray.getJSONObject(0);
							// The key "new_lattitude" is spelled that way in the payload and must
							// stay so to match it.
							String new_lattitude = json.getString("new_lattitude");
							String new_longitude = json.getString("new_longitude");
							int moving_user_id = json.getInt("moving_user_id");
							if(json.has("location_time")){
								location_time = json.getString("location_time");
							}
							// These defaults stay when the geocoder returns no result or throws
							// IOException, so the notification body always has an address text.
							String address1 = "Unknown Address";
							String address2 = "Unknown Address";
							String notificationTitle = "A Member moved.";
							
							if(json.has("moving_user_name")){
								String movingUserName = json.getString("moving_user_name");
								notificationTitle = movingUserName+" Moved.";
							}
							try {
								List<Address> addresses = geoCoder.getFromLocation(
										Double.valueOf(new_lattitude), Double
												.valueOf(new_longitude), 1);
								if (addresses.size() > 0) {
									address1 = addresses.get(0).getAddressLine(0);
									address2 = (addresses.get(0).getAddressLine(1) != null ? addresses.get(0).getAddressLine(1) : "")
										+ (addresses.get(0).getAddressLine(2) != null ? addresses.get(0).getAddressLine(2) : "");
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							String notification_data = "Latitude : "+new_lattitude+"\n"
									+"\nLongitude : "+new_longitude+"\n"
									+"\nAddress : "+address1+"\n"+address2+"\n";
							
							// Another member's move updates that user's position, appends history
							// and notifies, but only while sharing for that user is not disabled.
							// This user's own move only appends a history row, with no
							// notification.
							if(applicationUserId != moving_user_id){
								locationShareDatasource.open();
								boolean locationSharingDisabled = locationShareDatasource.isLocationShareDisabled(moving_user_id);
								locationShareDatasource.close();
								if(!locationSharingDisabled){
										userDatasource.open();
										userDatasource.update(moving_user_id, new_lattitude, new_longitude, 
												location_time);
										userDatasource.close();
										
										locationHistoryDatasource.open();
										locationHistoryDatasource.insert(new_lattitude, new_longitude,
												moving_user_id, location_time, address1, address2);
										locationHistoryDatasource.close();
										
											notificationDatasource.open();
											long newNotificationId = notificationDatasource.insert(notificationTitle,
													notification_data,
													0, location_time);
											notificationDatasource.close();
											if(newNotificationId > 0){
												generateNotification(getApplicationContext(),
														notificationTitle, null);
											}
								}
								
							}else{
								locationHistoryDatasource.open();
								locationHistoryDatasource.insert(new_lattitude, new_longitude,
										moving_user_id, location_time,address1, address2);
								locationHistoryDatasource.close();
							}
						}
	
						catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else if("gotAnUserRefreshedLocation".equals(extras.get("SM"))){
						
						String movinguserID = extras.getString("userID");
						String newLatitude = extras.getString("latitude");
						String newLongitude = extras.getString("longitude");
						String location_time = extras.getString("location_time");
						MOVING_USER_UPDATED_LATITUDE = newLatitude;
						MOVING_USER_UPDATED_LONGITUDE = newLongitude;
						userDatasource.open();
						userDatasource.update(Integer.parseInt(movinguserID), 
								newLatitude,newLongitude, location_time);
						userDatasource.close();
					}
					else if ("a_member_left".equals(extras.get("SM"))) 
					{
						if (!isDeviceIdExists(extras)) {
							return;
						}
						String data = extras.getString("member_left_data");
						try {
	
							JSONArray jsonArray = new JSONArray(data);
							JSONObject jsonObject = jsonArray.getJSONObject(0);
							int leaving_mmbr_id = jsonObject.getInt("leaving_member_id");
							int circle_id = jsonObject.getInt("circle_id");
							userCircleDatasource.open();
							
							// Removes the leaving member's type-2 membership in that circle. If
							// the member is in no other circle, the user row is deleted too, so
							// contacts no longer shared with this device are dropped.
							userCircleDatasource.removeMember(circle_id, leaving_mmbr_id, 2);
							
							if(!userCircleDatasource.userExist(leaving_mmbr_id)){
								userDatasource.open();
								userDatasource.remove(leaving_mmbr_id);
								userDatasource.close();
							}
								Intent in = new Intent();
								in.setAction("update_members");
								getApplicationContext().sendBroadcast(in);
								userCircleDatasource.close();
	
						} catch (JSONException e) {
	
							e.printStackTrace();
						}
					} 
					else if ("admin_changed".equals(extras.get("SM"))) 
					{
						String data = extras.getString("new_admin_data");
						if (!isDeviceIdExists(extras)) {
							return;
						}
						try {
	
							JSONArray jsonArray = new JSONArray(data);
							JSONObject jsonObject = jsonArray.getJSONObject(0);
							int new_admin_id = jsonObject.getInt("new_admin_id");
							int circle_id = jsonObject.getInt("circle_id");
							int user_type_id = jsonObject.getInt("user_type_id");
							int old_admin_id = jsonObject.getInt("old_admin_id");
								userCircleDatasource.open();
								// The old admin's type-1 membership is removed and the new admin's
								// row gets the sent user_type_id. The old admin's user row is then
								// deleted if no circle membership remains.
								userCircleDatasource.removeMember(circle_id, old_admin_id, 1);
								userCircleDatasource.update(circle_id, new_admin_id,user_type_id);
								if(!userCircleDatasource.userExist(old_admin_id)){
									userDatasource.open();
									userDatasource.remove(old_admin_id);
									userDatasource.close();
								}
								Intent in = new Intent();
								in.setAction("update_members");
								getApplicationContext().sendBroadcast(in);
	
						}
						catch (JSONException e) {
							e.printStackTrace();
						} 
						finally{
							userCircleDatasource.close();
						}
					}
					else if ("locationSharingPolicyChanged".equals(extras.get("SM")))
					{
						String data = extras.getString("policy_changed_data");
						if (!isDeviceIdExists(extras)) {
							return;
						}
						try {
	
								locationShareDatasource.open();
								JSONArray jsonArray = new JSONArray(data);
								JSONObject jsonObject = jsonArray.getJSONObject(0);
								int circleID = jsonObject.getInt("circleID");
								int policyID = jsonObject.getInt("policyID");
								int userID = jsonObject.getInt("userID");
								// The user's sharing policy for that circle is replaced, with
								// false as the last argument. SQLite errors are caught here as
								// well as JSON errors.
								locationShareDatasource.update(userID, policyID, circleID, false);
								Intent in = new Intent();
								in.setAction("update_members");
								getApplicationContext().sendBroadcast(in);
								
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						catch (SQLiteException e){
							e.printStackTrace();
						}
						finally{
							locationShareDatasource.close();
						}
					}
					else if(extras.getString("SM") != null && extras.getString("SM")
							.equals("an_user_account_deleted_synchronize"))
					{
						if (!isDeviceIdExists(extras)) {
							return;
						}
						String data = extras.getString("new_admin_changes");
						String deleting_account_user_id = extras.getString("user_id");					
						userDatasource.open();
						// The deleted account's user row is removed before parsing, so it is gone
						// even if "new_admin_changes" is malformed.
						userDatasource.remove(Integer.parseInt(deleting_account_user_id));
						userDatasource.close();
						try {
							JSONArray json_array = new JSONArray(data);	
							userCircleDatasource.open();
							// Each array element names a circle and its new admin, stored with
							// type 1. For example, [{"circle_id":3,"new_admin_id":7}] calls
							// update(3, 7, 1).
							for(int i=0; i<json_array.length(); i++){
								JSONObject json_object = json_array.getJSONObject(i);
								int circle_id = json_object.getInt("circle_id");
								int new_admin_id = json_object.getInt("new_admin_id");
								userCircleDatasource.update(circle_id, new_admin_id, 1);							
							}
							Intent in = new Intent();
							in.setAction("update_members");
							getApplicationContext().sendBroadcast(in);
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						finally{
							userCircleDatasource.close();
						}
						
					}
					
					// Starts a second if/else chain, so it is tested after the chain above for
					// every message type. An absent "SM" throws NullPointerException here, which
					// the outer catch handles.
					if (extras.getString("SM").equals("you_are_removed_from_circle")) 
					{
						if (!isDeviceIdExists(extras)) {
							return;
						}
						String data = extras.getString("data");
						try {
							
							circleDatasource.open();
							userCircleDatasource.open();
							userDatasource.open();
							JSONArray json_array = new JSONArray(data);
							JSONObject jsonObject = json_array.getJSONObject(0);
							int circle_id = jsonObject.getInt("circle_id");
							String other_user_id = extras.getString("other_user_id");
							// Deletes the circle this device was removed from. Any user listed in
							// "other_user_id" who no longer belongs to a remaining circle is then
							// removed.
							circleDatasource.delete(circle_id);
							if(other_user_id != null){
								JSONArray otherUserID = new JSONArray(other_user_id);
								for(int i=0; i<otherUserID.length(); i++){
									int id = otherUserID.getInt(i);
									if(!userCircleDatasource.userExist(id)){
										userDatasource.remove(id);
									}
								}
								// Sent only when "other_user_id" was present.
								Intent in = new Intent();
								in.setAction("update_members");
								getApplicationContext().sendBroadcast(in);
							}
							
						} catch (JSONException e) {
	
							e.printStackTrace();
						}
						finally{
							circleDatasource.close();
							userCircleDatasource.close();
							userDatasource.close();
						}
	
					}
					else if(extras.getString("SM").equals("a_member_removed_from_circle"))
					{
						if (!isDeviceIdExists(extras)) {
							return;
						}
						String data = extras.getString("data");
						try {						
							userCircleDatasource.open();
							locationShareDatasource.open();
							userDatasource.open();
							JSONArray json_array = new JSONArray(data);
							JSONObject jsonObject = json_array.getJSONObject(0);
							int circle_id = jsonObject.getInt("circle_id");
							int user_id = jsonObject.getInt("user_id");
							// This removeMember call takes no type argument, unlike the
							// type-qualified calls in the member-left and admin branches.
							userCircleDatasource.removeMember(circle_id,user_id);
							locationShareDatasource.delete(circle_id, user_id);
							
							if(!userCircleDatasource.userExist(user_id)){
								userDatasource.remove(user_id);
							}
								Intent in = new Intent();
								in.setAction("update_members");
								getApplicationContext().sendBroadcast(in);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						finally{
							userDatasource.close();
							userCircleDatasource.close();
							locationShareDatasource.close();
						}
					}
					else if (extras.getString("SM").equals("a_user_device_updated"))
					{
						String data = extras.getString("updation_details");
						String userOldDeviceID = null;
						if (!isDeviceIdExists(extras)) {
							return;
						}
						try {
								userDatasource.open();
								JSONArray j_a = new JSONArray(data);
								JSONObject j_o = j_a.getJSONObject(0);
								String updated_device_id = j_o.getString("updated_device_id");
								int user_id = j_o.getInt("user_id");
								
								// Acts only for a known user. The old id is read before the user
								// row is overwritten, and chat rows stored under it are then moved
								// to the new id using the datasource kept open since onCreate.
								if(userDatasource.getDeviceId(user_id) != null){
									userOldDeviceID = userDatasource.getDeviceId(user_id);
									userDatasource.update(user_id, updated_device_id);
									chatDatasource.update(updated_device_id, userOldDeviceID);
								}
						}catch (JSONException e) {
							e.printStackTrace();
						} 
						finally{
							userDatasource.close();
						}
					}
					else if (extras.getString("SM").equals("deactivate_device"))
					{
						String receiver_device_id = extras
								.getString("receiver_device_id");
						String pref_registration_id = prefs.getString(
								"registrationID", null);
						// Deactivation wipes all local data, so it runs only when the message
						// names this device's own registration id.
						if (receiver_device_id.equals(pref_registration_id)) {
							deactivateDevice();
						}
	
	
					}
					else if (extras.getString("SM").equals("a_user_profile_updated"))
					{
						String data = extras.getString("updated_data");
	
						try {
								userDatasource.open();
	
								JSONArray jsonArray = new JSONArray(data);
								JSONObject jsonObject = jsonArray.getJSONObject(0);
								int user_id = jsonObject.getInt("user_id");
								String first_name = jsonObject.getString("first_name");
								String last_name = jsonObject.getString("last_name");
								String image_path = jsonObject.getString("image_path");
								byte[] image = locatorApplication.getImageData(image_path);
								userDatasource.update(first_name, last_name, image, user_id);
														
						} catch (JSONException e) {
							e.printStackTrace();
						} 
						finally{
							userDatasource.close();
						}
					}
					else if(extras.getString("SM").equals("requestForUpdatedLocation"))
					{
						// A logged-out device does not answer location requests.
						if(log_out){
							return;
						}
						String requestFromDeviceID = extras.getString("requestFromDeviceID");
						// Starts the tracking service with the requesting device's id and a marker
						// that it came from a push, so the service can tell this start from
						// others.
						Intent in = new Intent(getApplicationContext(),GPSTrackerService.class);
						in.putExtra("startedFromGCMService", true);
						in.putExtra("requestFromDeviceID", requestFromDeviceID);
						startService(in);
					}	
					
				} 
				catch(NullPointerException e){
						e.printStackTrace();
				}
		         
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * This method deactivates user's device and all data related to application
	 * will be deleted automatically
	 */

	private void deactivateDevice() {

		// Order matters here: tables are emptied first. The preference clear then removes the
		// registration id, user id and log-out flag, and commit writes that synchronously before
		// the tracking service stops.
		LocatorSqliteOpenHelper open = new LocatorSqliteOpenHelper(this);
		open.deleteAllData();
		edit.clear();
		edit.commit();
		Intent service_stop = new Intent(getApplicationContext(),
				GPSTrackerService.class);
		stopService(service_stop);
		Intent backtohome = new Intent(getApplicationContext(),
				ActivityLauncher.class);
		// NEW_TASK is needed to start an activity from a service context. CLEAR_TASK drops the
		// existing back stack, so the user cannot navigate back into screens built on the deleted
		// data.
		backtohome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(backtohome);

	}

	/**
	 * Returns true as soon as an entry of the "all_device_id" JSON array equals this device's
	 * stored registration id. It returns false when nothing matches or the text cannot be parsed.
	 */
	private boolean isDeviceIdExists(Bundle extras) {
		String deviceRegistrationId = prefs.getString("registrationID", null);
		boolean deviceIDfound = false;
		try {
			JSONArray allDeviceID = new JSONArray(
					extras.getString("all_device_id"));
			for (int count = 0; count < allDeviceID.length(); count++) {
				if (allDeviceID.getString(count).equals(
						deviceRegistrationId)) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Never changed after initialisation, so reaching this line always yields false.
		return deviceIDfound;

	}

	@Override
	protected void onRegistered(Context context, String registrationID) {
		
	}

	@Override
	protected void onUnregistered(Context context, String registrationID) {
		
	}
	
	/**
	 * Posts the chat notification under NOTIFICATION_ID, with the same log-out and tone checks as
	 * generateNotification. It uses a fresh local builder and manager that hide the fields of the
	 * same names, so the shared general builder is left untouched.
	 */
	private void sendChatNotification(String messageSenderName, String message){
		if (!log_out) {
			if (prefs.getBoolean("notification_tone", true)){
				Intent resultIntent = new Intent(this, MainActivity.class);
		       
		        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        // The "chatnotifaction" extra, spelled as MainActivity expects it, marks the
		        // launch as coming from a chat message.
		        resultIntent.putExtra("chatnotifaction", true);
		        // FLAG_ONE_SHOT lets the PendingIntent be sent once, so a second tap on the same
		        // notification does nothing.
		        PendingIntent resultPendingIntent = 
		            PendingIntent.getActivity(this, 
		            0, 
		            resultIntent,
		            PendingIntent.FLAG_ONE_SHOT );
		        
		        NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
		        .setContentTitle("Message from " + messageSenderName)
		        .setContentText(message).setSmallIcon(R.drawable.icon);
		         
		        mNotifyBuilder.setContentIntent(resultPendingIntent);
		        int defaults = 0;
				defaults = defaults | Notification.DEFAULT_LIGHTS;
				defaults = defaults | Notification.DEFAULT_VIBRATE;
				defaults = defaults | Notification.DEFAULT_SOUND;
				mNotifyBuilder.setDefaults(defaults);
				// Replaces the plain text set above with the message parsed as HTML. Each img
				// source is looked up as a drawable resource name in this package; an unknown name
				// gives id 0 and no image.
				mNotifyBuilder.setContentText(Html.fromHtml(message, new Html.ImageGetter() {

					@Override
					public Drawable getDrawable(String source) {
						Resources resources = getApplicationContext().getResources();
						int resourceId = resources.getIdentifier(source, "drawable", 
								getApplicationContext().getPackageName());
						if (resourceId == 0)
							return null;
						Drawable drawable = resources.getDrawable(resourceId);
						// Bounds must be set to the intrinsic size, or the drawable would be drawn
						// with empty bounds.
						drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
								drawable.getIntrinsicHeight());
						return drawable;
					}
				 
				}, null));
					mNotifyBuilder.setAutoCancel(true);
		        mNotificationManager.notify(NOTIFICATION_ID, mNotifyBuilder.build());
			}
				        
		}
        
	}
}
