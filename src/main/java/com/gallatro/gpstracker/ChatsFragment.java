/*
 * Shows one list row per chat partner with the latest message, its time, the partner's name and
 * picture, and an unread count, and opens ChatActivity for the tapped partner. onCreateView builds
 * a SimpleCursorAdapter with no cursor and starts a loader. When the loader finishes,
 * onLoadFinished runs its own grouped query on the database opened in onCreateView and hands that
 * cursor to the adapter, so the loader's own cursor is never shown. ChatBinder fills every view of
 * a row, formatting times through getTimeOfChat and resolving inline message images from drawable
 * resources. A tap reads the partner's id, name, unread count and picture back from the row's
 * views and passes them on as extras.
 */
package com.gallatro.gpstracker;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;
import com.gallatro.gpstracker.provider.ChatProvider;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,AdapterView.OnItemClickListener {

	private Context applicationContext;
	private Resources resources;	
	private MainActivity mainFragmentActivity;
	private ListView chatList;	

	private SimpleCursorAdapter myCursorAdapter;	
	/**
	 * Opened in onCreateView and read by onLoadFinished; the rows shown come from this database,
	 * not from ChatProvider.
	 */
	private SQLiteDatabase database;	
	/**
	 * This device's registration id, or null when none is stored; onCreateLoader splices it into
	 * its selection.
	 */
	private String userDeviceID;
		
	private SharedPreferences sharedPreference;

	private LoaderManager.LoaderCallbacks<Cursor> loaderCallback;
	private CursorLoader cursorLoader;

	/**
	 * Passed to initLoader and matched in onLoadFinished to pick the branch that fills the list.
	 */
	private final static int CHATS_LOADER_ID = 78;

	
			
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.chats, container, false);
		mainFragmentActivity=(MainActivity)getActivity();
		
		applicationContext=getActivity().getApplicationContext();
		resources=applicationContext.getResources();
		
	
		
		sharedPreference=mainFragmentActivity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		// Read before initLoader below, since onCreateLoader needs it for its selection.
		userDeviceID=sharedPreference.getString("registrationID", null);		
		chatList=(ListView)rootView.findViewById(R.id.lvFriendsChat);
		
		database=new LocatorSqliteOpenHelper(getActivity()).getWritableDatabase();		
		// Paired by position with uiBindTo. Each name must be a column of the cursor later given
		// to changeCursor.
		String uiBindFrom[]={"chat_with_device_id"
				,"count_read","message"
				,"time_of_chat","first_name","image"};

		//THE XML DEFINED VIEWS WHICH THE DATA WILL BE BOUND TO
		int uiBindTo[]={
				R.id.tvDeviceId
				,R.id.tvNoOfUnreadMessage
				,R.id.tvUnreadMessage
				,R.id.tvTimeOfChat
				,R.id.tvSenderNameOrNumber
				,R.id.ivMessangerProfile}; 
				
		loaderCallback=this;
	
	
		
		// Starts with a null cursor, so the list is empty until onLoadFinished supplies one. Flags
		// 0 means the adapter registers no content observer and does not requery on its own.
		myCursorAdapter=new SimpleCursorAdapter(mainFragmentActivity,R.layout.custom_chats,null,uiBindFrom,
				uiBindTo,0);
		
		// ChatBinder returns true for every view, so the adapter's default text and image binding
		// never runs.
		myCursorAdapter.setViewBinder(new ChatBinder());		
		chatList.setAdapter(myCursorAdapter);
		chatList.setOnItemClickListener(this);
		
		// Uses the activity's framework LoaderManager; if a loader with this id already exists it
		// is reused and its last result is delivered again instead of calling onCreateLoader.
		mainFragmentActivity.getLoaderManager().initLoader(ChatsFragment.CHATS_LOADER_ID, new Bundle(), loaderCallback);	
		mainFragmentActivity.showBottomLayout(false);
		
		return rootView;
	}
			

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
	
		// Values are read from the row's views as ChatBinder filled them, not from the cursor, so
		// tvDeviceId must keep holding the partner id even though it is only a helper view.
		TextView no_of_unreadMessage=(TextView)view.findViewById(R.id.tvNoOfUnreadMessage);	
		TextView name=(TextView)view.findViewById(R.id.tvSenderNameOrNumber);			
		TextView deviceID=(TextView)view.findViewById(R.id.tvDeviceId);
		ImageView profilePic=(ImageView)view.findViewById(R.id.ivMessangerProfile);
		String device_registered_id=deviceID.getText().toString();
		String nameOfUser=name.getText().toString();
		// parseInt succeeds because ChatBinder always writes the integer count, even when it hides
		// the view.
		int no_of_unread_message=Integer.parseInt(no_of_unreadMessage.getText().toString());
	
		
		//USING BITMAP TO PASS DRAWABLE(IMAGE) TO ANOTHER ACTIVITY
		profilePic.setDrawingCacheEnabled(true);
		profilePic.buildDrawingCache();
		// The drawing cache holds the picture as drawn at the view's current size; it is encoded
		// to PNG bytes so it can travel as an Intent extra. PNG is lossless, so the quality
		// argument has no effect.
		Bitmap bm=profilePic.getDrawingCache();		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		
		
		
		Intent chat=new Intent(mainFragmentActivity, ChatActivity.class);
		chat.putExtra("TOUSER", device_registered_id);	
		chat.putExtra("USERNAME", nameOfUser);
		chat.putExtra("USERPIC", byteArray);
		chat.putExtra("UNREAD_MESSAGE", no_of_unread_message);
		startActivity(chat);
		// Called right after startActivity so the slide animation applies to this transition.
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
	}
	
	
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// The SUM term counts rows whose read column is 0, aliased count_read; how the projection
		// is applied is up to ChatProvider.
		String FIELDS[]={
				"_id"
				,"chat_with_device_id"
				,"sender_device_id"
				," SUM(read=0 )  count_read"
				,"time_of_chat"};
		
		// Excludes rows sent from this device by splicing userDeviceID into the SQL text; when no
		// id is stored, the compared text is the word null.
		cursorLoader=new CursorLoader(mainFragmentActivity, ChatProvider.CONTENT_URI, FIELDS,
				"sender_device_id !='"+userDeviceID+"' "
				, null,null);
		
	
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// The data cursor handed in here is not bound; for the chats loader the list shows the
		// rawQuery result instead.
		switch (loader.getId()) {
		case ChatsFragment.CHATS_LOADER_ID:
		// Same unread count as the loader, per partner; for read values 0, 0, 1 count_read is 2.
		// The INNER JOIN drops chats whose partner has no row in user. Groups are ordered by
		// a._id, highest first. MAX(a._id) makes SQLite take the other columns from each
		// partner's latest row, so the row shows the last message and its time.
		String query="SELECT MAX(a._id) AS _id,a.chat_with_device_id"
				+",a.message,a.time_of_chat"
				+",SUM(read=0) AS count_read,"
				+"b.first_name,b.image"
				+" FROM chats a INNER JOIN"			
				+" user b ON a."
				+"chat_with_device_id = b.device_id"		
				+" GROUP BY a.chat_with_device_id ORDER BY  "
				+" a._id   DESC";
				
			
			// Runs on the main thread, where loader callbacks are delivered.
			Cursor cursor=database.rawQuery(query,null);	
			
			// An empty result only adds a hint; the empty cursor is still set below so the list
			// clears.
			if(cursor.getCount()==0)
				Toast.makeText(mainFragmentActivity, "Please start chating by selecting contacts.", Toast.LENGTH_LONG).show();		
			
				
			// changeCursor closes the cursor it replaces, so each new result releases the previous
			// one.
			myCursorAdapter.changeCursor(cursor);	
			break;

		default:
			break;
		}	
		
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {		
		// Drops and closes the cursor so the list no longer reads from it after the loader resets.
		myCursorAdapter.changeCursor(null);
	}
	

	/**
	 * Binds every column itself. SimpleCursorAdapter calls it once per view in uiBindTo, and the
	 * view's id selects how that column is shown.
	 */
	private class ChatBinder implements SimpleCursorAdapter.ViewBinder{
		
		
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			switch (view.getId()) {
			
			case R.id.tvNoOfUnreadMessage:
				TextView noOfUnreadMessage=(TextView)view;
				int unread_count=cursor.getInt(cursor.getColumnIndex("count_read"));
				
				noOfUnreadMessage.setText(unread_count+"");
				
				// Zero hides the count with INVISIBLE, which keeps its space in the layout;
				// count_read 3 shows a bold 3.
				if(unread_count>0){
					noOfUnreadMessage.setVisibility(View.VISIBLE);	
					noOfUnreadMessage.setTypeface(null,Typeface.BOLD);	}
				else {
					noOfUnreadMessage.setVisibility(View.INVISIBLE);					
					noOfUnreadMessage.setTypeface(null,Typeface.NORMAL);
				}					
			
				
			
				
				break;
			
			
			case R.id.tvUnreadMessage:
				
				TextView unreadMessage=(TextView)view;
				
				String unread_message=cursor.getString(cursor.getColumnIndex("message"));
				// The message is rendered as HTML; each img tag's src is looked up as a drawable
				// resource name in this package.
				unreadMessage.setText(Html.fromHtml(unread_message, new Html.ImageGetter() {
					
					@Override
					public Drawable getDrawable(String source) {
						int id;

						// Returns 0 for an unknown name; null then makes fromHtml show its
						// placeholder image.
						id = resources.getIdentifier(source, "drawable", applicationContext.getPackageName());
						if (id == 0)
							return null;

						Drawable d = resources.getDrawable(id);
						// Bounds are set to the intrinsic size; a drawable's bounds start empty,
						// so without this it would draw at zero size.
						d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
						return d;
					}
				}, null));
				
				break;
				
				
			case R.id.tvTimeOfChat:
				TextView timeOfChat=(TextView)view;
				String time_of_chat=cursor.getString(cursor.getColumnIndex("time_of_chat"));
				
				// Replaced by a short label; null when the stored text does not parse.
				time_of_chat=getTimeOfChat(time_of_chat);
				
				timeOfChat.setText(time_of_chat);
				break;
			
			case R.id.ivMessangerProfile:
				ImageView imageView=(ImageView)view;
				byte imageData[]=cursor.getBlob(cursor.getColumnIndex("image"));
				// decodeByteArray returns null for data it cannot decode, which leaves the
				// ImageView blank.
				Bitmap bitmap=BitmapFactory.decodeByteArray(imageData,0, imageData.length);				
								
				imageView.setImageBitmap(bitmap);
				
								
				break;
				
			case R.id.tvSenderNameOrNumber:
				TextView senderName=(TextView)view;
				String sender_name=cursor.getString(cursor.getColumnIndex("first_name"));
				senderName.setText(sender_name);
							
				break;
				
				
			case R.id.tvDeviceId:
				TextView tvDeviceId=(TextView)view;
				String device_id=cursor.getString(cursor.getColumnIndex("chat_with_device_id"));
				tvDeviceId.setText(device_id);			
				break;
			}
			
			return true;
		}		
		
	}
	
	@Override
	public void onResume() {	
		super.onResume();	
		// onCreateView is not rerun on returning from ChatActivity, so the bottom layout is hidden
		// again here.
		mainFragmentActivity.showBottomLayout(false);
	}
	
	
	/**
	 * Turns a stored "dd-MMM-yyyy hh:mm a" time into a short label. The month name depends on the
	 * default locale, so text written under another locale fails to parse and null is returned.
	 */
	@SuppressLint("SimpleDateFormat")
	private String getTimeOfChat(String time_of_chat){
		
		SimpleDateFormat dateFormatter=new SimpleDateFormat("dd-MMM-yyyy hh:mm a");
		// Now is formatted and parsed back so both dates are cut to whole minutes before
		// subtracting.
		String currentTime=dateFormatter.format(new Date());
		
		String timeToReturn=null;
		Date currentDate;
		Date dateOfChat;
		try {

			currentDate=dateFormatter.parse(currentTime);
			dateOfChat=dateFormatter.parse(time_of_chat);
					
			// Integer division truncates to whole hours: 24 h 59 min gives 24, 25 h 30 min gives
			// 25. A chat time later than now gives a negative value.
			long diffHours=(currentDate.getTime()-dateOfChat.getTime())/(1000*60*60);
			
			
			// Elapsed hours, not calendar days: a chat at 23:00 seen at 08:00 the next morning is
			// 9 hours old and shows its time. Up to 24 hours shows the time only, over 24 up to 48
			// shows Yesterday, and older shows the date.
			if(diffHours<=24){
				SimpleDateFormat onlyTimeFormatter=new SimpleDateFormat("hh:mm a");	
				timeToReturn=onlyTimeFormatter.format(dateOfChat);
			}else
				if(diffHours>24&&diffHours<=48)
				{
					timeToReturn="Yesterday";
				}
				else{
					SimpleDateFormat onlyDateFormatter=new SimpleDateFormat("dd-MMM-yyyy");
					timeToReturn=onlyDateFormatter.format(dateOfChat);		
				}				
			
		
			
		} catch (ParseException e) {
			e.printStackTrace();
		}					
		return timeToReturn;		
		
	}

	
	/**
	 * Binds a whole row in bindView: the default binding runs first, then every view is
	 * overwritten from the cursor. When there are unread messages it makes the message text bold
	 * rather than the count, and it shows the count view without setting its text.
	 */
	private class MyCursorAdapter extends SimpleCursorAdapter{

		public MyCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Runs first so the values set below replace whatever the default binding wrote.
			super.bindView(view, context, cursor);
			
			ImageView imageView=(ImageView)view.findViewById(R.id.ivMessangerProfile);
			TextView senderName=(TextView)view.findViewById(R.id.tvSenderNameOrNumber);			
			TextView deviceID=(TextView)view.findViewById(R.id.tvDeviceId);
			TextView unreadMessage=(TextView)view.findViewById(R.id.tvUnreadMessage);
			TextView noOfUnreadMessage=(TextView)view.findViewById(R.id.tvNoOfUnreadMessage);
			TextView timeOfChat=(TextView)view.findViewById(R.id.tvTimeOfChat);
			String sender_name=cursor.getString(cursor.getColumnIndex("first_name"));
			String device_id=cursor.getString(cursor.getColumnIndex("chat_with_device_id"));
			String unread_message=cursor.getString(cursor.getColumnIndex("message"));
			int unread_count=cursor.getInt(cursor.getColumnIndex("count_read"));
			String time_of_chat=cursor.getString(cursor.getColumnIndex("time_of_chat"));
			byte imageData[]=cursor.getBlob(cursor.getColumnIndex("image"));
			
			time_of_chat=getTimeOfChat(time_of_chat);
		
			
			senderName.setText(sender_name);
			deviceID.setText(device_id);			
			unreadMessage.setText(Html.fromHtml(unread_message, new Html.ImageGetter() {
			
				
				@Override
				public Drawable getDrawable(String source) {
					int id;

					id = resources.getIdentifier(source, "drawable", applicationContext.getPackageName());
					if (id == 0)
						return null;

					Drawable d = resources.getDrawable(id);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					return d;
				}
			},null));
			
			timeOfChat.setText(time_of_chat);
			
			if(unread_count>0){
				noOfUnreadMessage.setVisibility(View.VISIBLE);
				unreadMessage.setTypeface(null,Typeface.BOLD);
			}
			else {
				noOfUnreadMessage.setVisibility(View.INVISIBLE);
				unreadMessage.setTypeface(null,Typeface.NORMAL);
			}
			
			Bitmap bitmap=BitmapFactory.decodeByteArray(imageData,0, imageData.length);			
								
			imageView.setImageBitmap(bitmap);				
			
		}
		
	}

}
