/*
 * Shows a one-to-one chat with another device, reading the stored conversation from the local
 * chats table in pages of up to limit rows. onCreate counts the rows exchanged between the two
 * device ids and sets an offset so only the last page is loaded. It then posts a Runnable that
 * fills the adapter, while the load-more header fetches earlier pages on demand. Outgoing messages
 * are inserted through ChatProvider, added to the list and sent as JSON by MessageSender; incoming
 * ones arrive through a permission-guarded broadcast registered in onCreate and unregistered in
 * onDestroy. A long press starts an action mode for selecting and deleting messages, and a hidden
 * emoticon fragment swaps with the soft keyboard, tracked by isChecked.
 */
package com.gallatro.gpstracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatro.gpstracker.adapters.ChatArrayAdapter;
import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;
import com.gallatro.gpstracker.provider.ChatProvider;
import com.gallatro.gpstracker.roundedimage.RoundedImageView;
import com.gallatro.gpstracker.smiley.Communicator;
import com.gallatro.gpstracker.smiley.SmileyMainFragment;
import com.gallatro.gpstracker.smiley.TabsViewPagerFragmentActivity;
import com.gallatro.gpstracker.smiley.Variables;
import com.gallatro.gpstracker.utils.ChatMessage;
import com.gallatro.gpstracker.utils.ConnectionDetector;
import com.gallatro.gpstracker.utils.MessageSender;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity implements
		View.OnClickListener,AdapterView.OnItemLongClickListener,AdapterView.OnItemClickListener,TabHost.OnTabChangeListener,ViewPager.OnPageChangeListener, Communicator {
	
	/**
	 * Action the receiver listens for; paired with BROADCAST_PERMISSION, only senders holding that
	 * permission reach broadcastReceiver.
	 */
	private static final String BROADCAST_ACTION = "com.saumatech.chat.CHATMESSAGE";
	public static final String BROADCAST_PERMISSION = "com.gallatro.gpstracker.permission.CHAT_MESSAGE";
	private static final String TAG = "ChatLog";
	
	private SharedPreferences sharedPreferences;
	/**
	 * Device id of the other party, taken from the launching intent and used in every query, send
	 * and delete; being static, it holds the value set by the most recently created instance.
	 */
	public static String TOUSER;
	private String userName;
	/**
	 * Own device id read from shared preferences under "registrationID"; null when that key is
	 * absent.
	 */
	public String FROM_USER_DEVICE_ID;
	public String applicationUserName;
	private byte[] userPic;
	private ChatArrayAdapter chatArrayAdapter;
	private EditText chatText;
	private ListView listView;
	private ImageView buttonSend;
	private LinearLayout chat_back;
	private ImageView option_menu;
	private RoundedImageView chat_user_pic;
	private TextView chat_user;
	private PopupWindow menu;
	private MessageSender messageSender;
	private LinearLayout delete_conversation;
	private ConnectionDetector connectionDetector;
	
	/*for Emoticons*/
	private ImageView smileyKeyboard;
	private FragmentManager fManager ;
	/**
	 * Emoticon panel added hidden in initialize and shown or hidden by the smiley button, the text
	 * field and the back key.
	 */
	private TabsViewPagerFragmentActivity fragment1;
	private final int FRAGMENT_1 = 0;
	protected ActionMode mActionMode;
	private FragmentTransaction fragmentTransaction;
	private InputMethodManager inputMethodManager;
	private SmileyMainFragment mainFragment;
	
	private Handler handler;
	
	private LayoutInflater inflater;
	private View loadMoreView;
	private Button loadMore;

	/**
	 * To set the limit of chat retrieval from the database
	 * */
	private int startIndex;
	/**
	 * Page size for reading chats; with startIndex it forms the SQL "LIMIT startIndex, limit"
	 * clause. For example, 250 stored rows give startIndex 150, so the first load reads rows 150
	 * to 249.
	 */
	private int limit=100;
	private int total_row_in_database=0;
	
	/**
	 * True while the emoticon panel is hidden and the smiley icon is shown; false while the panel
	 * is visible.
	 */
	private boolean isChecked=true;
	
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
 		setContentView(R.layout.smiley_fragment);
 		// initialize looks views up inside the fragment declared in the layout, so it has to
 		// follow setContentView.
 		initialize();
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadMoreView = inflater.inflate(R.layout.load_more, null);
		
		LocatorSqliteOpenHelper locatorHelper = new LocatorSqliteOpenHelper(this);
		final SQLiteDatabase database = locatorHelper.getWritableDatabase();

		// ------------Fetching Elements------------
		listView = (ListView)mainFragment.getView().findViewById(R.id.listView1);
		Intent intent = getIntent();
		userName = intent.getStringExtra("USERNAME");
		TOUSER = intent.getStringExtra("TOUSER").trim();
		userPic = intent.getByteArrayExtra("USERPIC");
		
		// Count of unread messages passed by the caller, later used to scroll so the first unread
		// message is in view.
		final int unreadMessageCount = intent.getIntExtra("UNREAD_MESSAGE", 0); 
		
		sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE);
		FROM_USER_DEVICE_ID = sharedPreferences.getString("registrationID", null);
		applicationUserName = sharedPreferences.getString("first_name", "an user");
		
		connectionDetector = new ConnectionDetector(this);
		
		chat_user.setText(userName);
		Bitmap image = BitmapFactory.decodeByteArray(userPic, 0, userPic.length);
		chat_user_pic.setImageBitmap(image);
		
		handler = new Handler();
		
		
		buttonSend = (ImageView)mainFragment.getView().findViewById(R.id.buttonSend);
		loadMore = (Button)loadMoreView.findViewById(R.id.loadMore);
		
	
		// Registered here and unregistered in onDestroy, so incoming messages reach the list only
		// while this activity exists.
		this.registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION), BROADCAST_PERMISSION, null);
		
		final String[] columns = new String[]{ "_id", "message", "sender_device_id", "time_of_chat"};
		// The two ids fill both the sender pair and the receiver pair of placeholders, so the
		// query matches messages sent in either direction.
		final String[] selectionArgs = new String [] {TOUSER,FROM_USER_DEVICE_ID,TOUSER,FROM_USER_DEVICE_ID};					
		String queryForTotalNoOfrow = "SELECT COUNT(*) AS total_row_count FROM chats WHERE ( sender_device_id = ? OR sender_device_id = ? ) AND ( receiver_device_id = ? OR receiver_device_id = ?  )";
		Cursor cursor1 = database.rawQuery(queryForTotalNoOfrow,selectionArgs);
		
		if(cursor1!=null)
			if(cursor1.moveToNext())
			{
				total_row_in_database = cursor1.getInt(cursor1.getColumnIndex("total_row_count"));
				// With more rows than one page, the offset skips the older rows and the load-more
				// header is shown above the list. For example, 180 rows give startIndex 80.
				if(total_row_in_database>limit)
				{
					startIndex = total_row_in_database - limit;
					listView.addHeaderView(loadMoreView, null, false);
				}
			}
		cursor1.close();
	
		// The cross join adds c.total_rows, the COUNT(*) of the whole chats table rather than of
		// this conversation; offset and page size are concatenated into the SQL text.
		final String query = "SELECT _id,message,sender_device_id,time_of_chat,c.total_rows FROM chats  t , ( SELECT COUNT(*) total_rows FROM chats) c" +
				" WHERE ( sender_device_id = ? OR sender_device_id = ? ) AND ( receiver_device_id = ? OR receiver_device_id = ?  ) LIMIT  "+startIndex+", "+limit;

		messageSender = new MessageSender(getApplicationContext());
		chatArrayAdapter = new ChatArrayAdapter(getApplicationContext(),R.layout.activity_chat_singlemessage);
		
		listView.setAdapter(chatArrayAdapter);
		loadMore.setOnClickListener(this);
		
		
		// ------------Set on click listener on views ------------
		
		buttonSend.setOnClickListener(this);
		
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		
		registerForContextMenu(listView);
		Cursor cur = database.rawQuery(query, null);
		if(cur!=null)
			if(cur.moveToNext())
			{
				total_row_in_database = cur.getInt(cur.getColumnIndex("total_rows"));
			}
		cur.close();
	
		// Posted to a Handler created on the main thread, so it runs after onCreate returns and
		// can touch the list and adapter directly.
		Runnable runnable = new Runnable() {
			
			public void run() {
				
				Cursor cursor = database.rawQuery(query, selectionArgs); 
				int row_count = cursor.getCount();
				if(cursor!=null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					
					for (int j = 0; j < row_count; j++) {
						
						long messageID = cursor.getLong(cursor.getColumnIndex("_id"));
						String chatmessage = cursor.getString(cursor.getColumnIndex("message"));
						String time = cursor.getString(cursor.getColumnIndex("time_of_chat"));
						String timeofchat = getTimeOfMessage(time);
						// True when the other device sent the row; the broadcast receiver uses
						// true for incoming messages in the same way.
						boolean side = cursor.getString(cursor.getColumnIndex("sender_device_id")).equals(TOUSER);
						chatArrayAdapter.add(new ChatMessage(side, chatmessage,timeofchat,messageID));
						
						chatText.setText("");
						cursor.moveToNext();
					}
				}
				cursor.close();
				// The database handle opened in onCreate is closed here, so this Runnable must be
				// its last user.
				database.close();
				// Places the first unread message at the selection; for example, 40 loaded
				// messages with 3 unread select position 37.
				if(unreadMessageCount > 0)
        			listView.setSelection(chatArrayAdapter.getCount() - unreadMessageCount);
				else
					listView.setSelection(chatArrayAdapter.getCount() - 1);
				
			}
		};
		handler.post(runnable);
		// Marks the conversation's unread rows as read in the background once the screen opens.
		updateReadStatus(TOUSER);
	}

	/**
	 * Initialize all the components / view
	 * */
	
	private void initialize() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		fManager = getSupportFragmentManager();
		// The chat views all live in this fragment's view, so the fragment must already be created
		// from the layout when this runs.
		mainFragment = (SmileyMainFragment) fragmentManager.findFragmentById(R.id.fragment_2);
		chat_user_pic = (RoundedImageView)mainFragment.getView().findViewById(R.id.chat_profile_pic);
		chat_user = (TextView)mainFragment.getView().findViewById(R.id.chat_user_name);
		
		chatText = (EditText)mainFragment.getView().findViewById(R.id.chatText);
		chat_back = (LinearLayout)mainFragment.getView().findViewById(R.id.chat_back);
		chat_back.setOnClickListener(this);
		option_menu = (ImageView)mainFragment.getView().findViewById(R.id.options_menu);
		option_menu.setOnClickListener(this);
		
		chatText.requestFocus();
		smileyKeyboard = (ImageView)mainFragment.getView().findViewById(R.id.tbSmileyKeyboard);
	
		// Creates the emoticon panel, keeps it across configuration changes, and adds it in a
		// hidden state so it appears only on request.
		fragment1 = TabsViewPagerFragmentActivity.newInstance(FRAGMENT_1);
		fragment1.setRetainInstance(true);
		
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.main_viewgroup, fragment1);
		fragmentTransaction.hide(fragment1);
		
		fragmentTransaction.commit();

		// Kept for hiding and showing the soft keyboard as the emoticon panel toggles.
		inputMethodManager = (InputMethodManager)
		        getSystemService(Context.INPUT_METHOD_SERVICE);
		
		smileyKeyboard.setOnClickListener(this);
		chatText.setOnClickListener(this);
	
	}

	
	
	// Initiate the menu shown when you click on options menu in chat activity
	public void initiateOptions() {
		LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.chat_activity_menu, null);
        layout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        
        // Each call inflates a new layout and wires its delete row, but the popup is built only on
        // the first call and keeps that first layout.
        delete_conversation = (LinearLayout)layout.findViewById(R.id.delete_conversation);

        delete_conversation.setOnClickListener(this);
        
        if(menu == null){
            menu = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            menu.setOutsideTouchable(true);
            menu.setBackgroundDrawable(new ColorDrawable());
            menu.setFocusable(true);
            menu.setTouchable(true);
        }
	}

	@Override
	public void onBackPressed() {
		// While the emoticon panel is open, Back closes the panel instead of leaving the activity.
		if(!isChecked)
		{
			fragmentTransaction = fManager.beginTransaction();
			
			fragmentTransaction.hide(fragment1);
			smileyKeyboard.setImageResource(R.drawable.keyboard);
			
			fragmentTransaction.commit();
			isChecked=true;
			// Overrides the icon set a few lines earlier, so the smiley icon is what remains.
			smileyKeyboard.setImageResource(R.drawable.smiley_icon);
		}
		else {
			super.onBackPressed();
		}
	}

	
	/** Receiver which listens to the incoming chat messages while the activity exists
	 * to display the received chat messages immediately in the ListView
	 * */
	@SuppressLint("SimpleDateFormat")
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		String chatMessage = intent.getStringExtra("CHATMESSAGE");
		String timeOfChat = intent.getStringExtra("TIMEOFCHAT");
		
		// The sender's time arrives as "dd-MMM-yyyy hh:mm a" and is reduced to "hh:mm a" for the
		// bubble; if parsing fails, the original string is shown unchanged.
		SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
		try {
			Date s = formatter.parse(timeOfChat);
			SimpleDateFormat formatter1 = new SimpleDateFormat("hh:mm a");
			
			timeOfChat = formatter1.format(s);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Row id of the message stored by the sender of the broadcast, or -1 when the extra is
		// missing; it becomes the message's key for selection and deletion.
		long newChatID = intent.getLongExtra("NEW_CHAT_ROW_ID", -1); // receiving new added Chat Row ID
		// true marks the message as coming from the other party.
		chatArrayAdapter.add(new ChatMessage(true, chatMessage,timeOfChat,newChatID));
		listView.setSelection(chatArrayAdapter.getCount() - 1);
		}
	};
	
	
	/**
	 * To delete all the chat messages of current conversation
	 * i.e. with conversation user
	 * */
	private void deleteConversation(String chatWithDeviceID) {
		String where = "chat_with_device_id = ?";
		
		// Removes every stored row of this conversation in one provider call; the list is cleared
		// only when at least one row was deleted.
		int no_of_row_deleted = getContentResolver().delete(ChatProvider.CONTENT_URI, where , new String[]{chatWithDeviceID});
		if(no_of_row_deleted > 0)
		{
			chatArrayAdapter.clearAll();
		}
	}


	@SuppressLint("NewApi") protected void deleteMessages(String[] selectedIDs, String toUser) {

		// Builds one placeholder per id; three ids give "_id IN (?,?,?)", bound to selectedIDs by
		// the provider.
		String whereCondition = "_id IN (";
		int length = selectedIDs.length;
		for(int i=0;i<length;i++)
		{
			if(i == length -1)
				whereCondition += "?)";
			else
				whereCondition += "?,";
		}
		
		int no_of_row_deleted = getContentResolver().delete(ChatProvider.CONTENT_URI, whereCondition , selectedIDs);
		
		if(no_of_row_deleted > 0)
		{
			// The list changes only when the provider reports deleted rows; finishing the action
			// mode then clears the selection through onDestroyActionMode.
			chatArrayAdapter.remove(selectedIDs);
			chatArrayAdapter.notifyDataSetChanged();
			mActionMode.finish();
		}
	}
	
	/**
	 * get the time of the message to be displayed inside message box
	 * compares current time with the time the chat was sent
	 * */
	@SuppressLint("SimpleDateFormat")
	private String getTimeOfMessage(String time) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
		Date s;
		Date sdfCurrentDate;
		// Current time is formatted and parsed again so both dates carry only minute precision
		// before they are subtracted.
		String currentTime =sdf.format(new Date());
		String timeToReturn = null;
		
		try {
			sdfCurrentDate = sdf.parse(currentTime);
			s = sdf.parse(time);
			long diff = sdfCurrentDate.getTime() - s.getTime();
			
			// Whole hours, by integer division. Example: 30 hours gives "Yesterday", 5 hours gives
			// just the time, 50 hours gives the full date and time. A negative difference also
			// falls into the time-only branch.
			long diffHours = diff / (60 * 60 * 1000);
			
			if(diffHours <= 24)
			{	
				sdf = new SimpleDateFormat("hh:mm a");
				timeToReturn = sdf.format(s);
			}
				
			else if(diffHours > 24 && diffHours <= 48)
				timeToReturn = "Yesterday";
			else  {
				sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
				timeToReturn = sdf.format(s);
			}
				
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Null when either date fails to parse.
		return timeToReturn;
	}
	
	/**
	 * Update the chat status to "read" in Database in background thread
	 * */
	private void updateReadStatus(String senderDeviceID) {
		
		// Runs the provider update on a background thread so the UI is not blocked; it sets read
		// to 1 on rows of this chat that are still 0.
		new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {
				ContentValues contentValues = new ContentValues();
				String where;
				
				contentValues.put("read", 1);
				where = "chat_with_device_id = ? AND read =0";
				
				getContentResolver().update(ChatProvider.CONTENT_URI, contentValues, where, new String[]{params[0]});
				return null;
			}
			
		}.execute(senderDeviceID);
	}
	
	/**
	 * Save the chat message locally, show it in the list and send it to the application server
	 * */
	@SuppressLint("SimpleDateFormat")
	private boolean sendChatMessage(String htmlString) {

		// The short time is shown in the list, while the full date-time is stored and sent, so
		// getTimeOfMessage can later rebuild it.
		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
		String deviecTime = sdf.format(new Date());
		
		String currentTime = new SimpleDateFormat("dd-MMM-yyyy hh:mm a").format(new Date());

		// When offline, nothing is stored, shown or sent, and the typed text stays in the field.
		if(!connectionDetector.isConnectingToInternet()) // if internet is off 
		{
			Toast.makeText(this, "Not connected to internet!", Toast.LENGTH_SHORT).show();
			return false;
		}
		String chatmessage = htmlString;
		
		if (chatmessage.length() == 0)
			return false;

		// Stored as already read, with the other party as chat_with_device_id so conversation
		// deletes and read updates find it.
		long newMessageID   = saveChatinDatabase(FROM_USER_DEVICE_ID,TOUSER,
				     						currentTime,"1",chatmessage,TOUSER); 

		// adding chat message to listview
		chatArrayAdapter.add(new ChatMessage(false, chatmessage,deviecTime,newMessageID));
		
		listView.setSelection(chatArrayAdapter.getCount() - 1);
		chatText.setText("");

		JSONObject chatData = new JSONObject();
		try {
			chatData.put("ACTION", "CHAT");
			chatData.put("TOUSER", TOUSER);
			chatData.put("FROM_USER_DEVICE_ID", FROM_USER_DEVICE_ID);
			chatData.put("CHATMESSAGE", chatmessage);
			chatData.put("TIME_OF_CHAT", currentTime);
			chatData.put("sender_name", applicationUserName);
			// The message is already stored and listed before sending; a JSONException is only
			// logged and the method still returns true.
			messageSender.send(chatData.toString());
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Save the message to the local sqlite database
	 *  @return CHAT_ROW_ID
	 * */
	private long saveChatinDatabase(String senderDeviceID, String receiverDeviceID,
								  String currentTime, String readStatus, String chatMessage, String chatWithDeviceID) 
	{
		Uri newUri;
		
		ContentValues values = new ContentValues();
		values.put("sender_device_id", senderDeviceID);
		values.put("receiver_device_id", receiverDeviceID);
		values.put("time_of_chat", currentTime);
		// readStatus must be a numeric string or parseInt throws.
		values.put("read", Integer.parseInt(readStatus));
		values.put("message", chatMessage);
		values.put("chat_with_device_id", chatWithDeviceID);
		
		newUri = getContentResolver().insert(ChatProvider.CONTENT_URI, values);
		
		// The row id is taken from the last path segment of the URI returned by the provider
		// insert.
		return ContentUris.parseId(newUri);
	}


	/**
	 *  Handle the click events of the ChatActivity
	 * */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.chat_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.options_menu:
			
			// Must run before isShowing, since the popup is created lazily on the first call.
			initiateOptions();
            
            if(menu.isShowing()){
                menu.dismiss();
            }else{
            	menu.showAsDropDown(option_menu, 0, 1);
            }
            
            break;
		case R.id.tbSmileyKeyboard:
			if (isChecked) {
				
				fragmentTransaction = fManager.beginTransaction();
				
				fragmentTransaction.show(fragment1);
				smileyKeyboard.setImageResource(R.drawable.keyboard);
				
				fragmentTransaction.commit();
				// Showing the emoticon panel hides the soft keyboard; the else branch does the
				// reverse.
				inputMethodManager.hideSoftInputFromWindow(chatText.getWindowToken(), 0);
				isChecked=false;
				
			} else {
				fragmentTransaction = fManager.beginTransaction();
				
				fragmentTransaction.hide(fragment1);
				smileyKeyboard.setImageResource(R.drawable.smiley_icon);
				
				fragmentTransaction.commit();
				inputMethodManager.showSoftInput(chatText, InputMethodManager.SHOW_IMPLICIT);
				isChecked=true;
			}
			break;

		case R.id.chatText:
			// Tapping the text field closes the emoticon panel so the soft keyboard can take its
			// place.
			fragmentTransaction = fManager.beginTransaction();
			fragmentTransaction.hide(fragment1);
			fragmentTransaction.commit();
			smileyKeyboard.setImageResource(R.drawable.smiley_icon);
			
			break;

		case R.id.buttonSend:
			// Whitespace-only text is ignored, but non-empty text is sent without trimming.
			String htmlString = mainFragment.get_msg();
			if(htmlString.trim().length() > 0)
					sendChatMessage(htmlString);
			
			
			break;
		case R.id.delete_conversation:
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Delete confirmation");
			alert.setMessage("Do you want to delete this conversation ?");
			alert.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteConversation(TOUSER);
				}	
				});
			alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			alert.create();
			alert.show();
			// Closes the popup as soon as the dialog opens; the delete itself waits for the
			// dialog's positive button.
			menu.dismiss();
		break;
		case R.id.loadMore:
			getMoreRecordsUpdateUI();
			break;
		default:
			break;
		}
		
	}


	/**
	 * Fetch more records from the sqlite database and add (append) to the ListView
	 * */
	private void getMoreRecordsUpdateUI() {
		
		SQLiteOpenHelper sqLiteOpenHelper = new LocatorSqliteOpenHelper(this);
		SQLiteDatabase database = sqLiteOpenHelper.getWritableDatabase();
	    final String[]	selectionArgs = new String [] {TOUSER,FROM_USER_DEVICE_ID,TOUSER,FROM_USER_DEVICE_ID};
		
		// No need to display load More if total no of records in database are less than limit
		
		if(startIndex<limit)
		{
			limit = startIndex;
			listView.removeHeaderView(loadMoreView);
			startIndex=0;
		}
		else if(startIndex==limit)
		{
			startIndex=startIndex-limit;
			listView.removeHeaderView(loadMoreView);
		}
		else
		{
			startIndex=startIndex-limit;
		}

		final String query = "SELECT _id,message,sender_device_id,time_of_chat,c.total_rows FROM chats  t , ( SELECT COUNT(*) total_rows FROM chats) c" +
				" WHERE ( sender_device_id = ? OR sender_device_id = ? ) AND ( receiver_device_id = ? OR receiver_device_id = ?  )   LIMIT  "+startIndex+", "+limit;
		
		
		Cursor cursor = database.rawQuery(query, selectionArgs);
		
		int row_count = cursor.getCount();
		// Remembered before the rows are added so the list can scroll back to where the user was.
		int listViewPosition = listView.getLastVisiblePosition();
		
	
		if(cursor!=null && row_count > 0)
		{
			// Walks the cursor from its last row to its first, passing each message to the adapter
			// with the true flag.
			cursor.moveToLast();

			for (int j = 0; j < row_count; j++) {
				
				long chatRowID = cursor.getLong(cursor.getColumnIndex("_id"));
				String chat_message = cursor.getString(cursor.getColumnIndex("message"));
				String time = cursor.getString(cursor.getColumnIndex("time_of_chat"));
				String time_of_message = getTimeOfMessage(time);
				boolean side = cursor.getString(cursor.getColumnIndex("sender_device_id")).equals(TOUSER);
				chatArrayAdapter.add(new ChatMessage(side,chat_message,time_of_message,chatRowID),true);
				chatText.setText("");
				cursor.moveToPrevious();
			}
			
			listView.smoothScrollToPosition(listViewPosition);
		}
		cursor.close();
		database.close();
	}
	// ActionBar Mode Callback listener to provide delete action menu to the user
	// enables user to delete multiple or single chat messages
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
		    inflater.inflate(R.menu.delete_chat_message, menu);
		    return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			 // false tells the framework the menu was not changed.
			 return false; // Return false if nothing is done
		}
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch(item.getItemId())
			{
			case R.id.delete:
				// Keys are the message row ids, because selection is toggled with
				// ChatMessage.messageID.
				final SparseBooleanArray selectedItemIDs = chatArrayAdapter.getSelectedIds();
				final String[] selectedIDs = new String[selectedItemIDs.size()];
				for (int i = 0; i < (selectedItemIDs.size()); i++) 
				{
					selectedIDs[i] = String.valueOf(selectedItemIDs.keyAt(i));
				}
				
				final AlertDialog.Builder alert = new AlertDialog.Builder(ChatActivity.this);
				alert.setTitle("Delete confirmation");
				alert.setMessage("Do you want to delete selected message(s) ?");
				alert.setPositiveButton("Delete",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deletion waits for confirmation; deleteMessages finishes the action mode
						// when it succeeds.
						deleteMessages(selectedIDs,TOUSER);
					}	
					});
				alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alert.create();
				alert.show();

				break;
			}
			// Returning false leaves the action mode open; it ends only through deleteMessages or
			// the user.
			return false;
		}
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field lets the next long press start a fresh action mode.
			mActionMode = null;
			chatArrayAdapter.clearSelection();
		}
	};

	
	// Starts the contextual action mode and selects the long-pressed message
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long id) {

		// Only one action mode at a time; while it is active, single clicks toggle selection
		// instead.
		if (mActionMode != null)
		    return false;

		// Start the CAB using the ActionMode.Callback defined above
		mActionMode = ChatActivity.this.startActionMode(mActionModeCallback);
		
		ChatMessage newChatMessage = (ChatMessage) listView.getItemAtPosition(position);
		
		// Selection is keyed by the row id narrowed to int, matching how the delete handler reads
		// the keys back.
		int chatRowID = (int)newChatMessage.messageID;
		chatArrayAdapter.toggleSelection(chatRowID);
		
		int checkedCount = chatArrayAdapter.getSelectedCount();

	    mActionMode.setTitle(checkedCount+" Selected");
	    
	    // Semi-transparent highlight that marks the row as selected.
	    v.setBackgroundColor(0x9934B5E4);
	    
	    v.setSelected(true);
	    
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

		if(mActionMode!=null)
		{
			ChatMessage newChatMessage = (ChatMessage) listView.getItemAtPosition(position);
			
			int chatRowID = (int)newChatMessage.messageID;
			
			// The value returned by toggleSelection chooses the background: true clears the
			// highlight, false applies it.
			boolean checked = chatArrayAdapter.toggleSelection(chatRowID);
		
			if(checked)
				v.setBackgroundColor(Color.TRANSPARENT);
			else
				v.setBackgroundColor(0x9934B5E4);
			
			int checkedCount = chatArrayAdapter.getSelectedCount();

			// Deselecting the last message ends the action mode.
			if(checkedCount==0)
				mActionMode.finish();
			else
				mActionMode.setTitle(checkedCount+" Selected");
		}
	}
	


	@Override
	public void onPageScrollStateChanged(int arg0) {	
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	public void onTabChanged(String arg0) {	
	}

	//Communicator Method

	public void respond(Integer data) {
		// Forwards an emoticon choice from the panel to the chat fragment declared in the layout.
		SmileyMainFragment mf = (SmileyMainFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_2);
		mf.ChangeText(data);

	}
	public void tabselect(Integer pos)
	{
		SmileyMainFragment mf = (SmileyMainFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_2);
		mf.Posi(pos);
	}

	public void helper(int which_one)
	{
		// Code 1 clears the field, 2 sends a single delete key press to remove one character, and
		// 3 copies the field's text into Variables.sText.
		switch (which_one) {
		case 1:
			chatText.setText("");
			break;
		case 2:
			chatText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
			break;
		case 3:
			Variables.sText=chatText.getText();
			break;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(broadcastReceiver);
	}

}
