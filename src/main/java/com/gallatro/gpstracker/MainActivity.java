/*
 * Runs the home screen: a three-tab host, a horizontal strip of members for the selected circle,
 * popups for circles, pending invitations and an options menu, and badges for notification and
 * invitation counts. Four cursor loaders feed it, and their order matters. When the circle list
 * arrives, the first circle becomes selected, and only then does the member loader start; each
 * member delivery runs a raw SQL join for that circle and broadcasts update_markers. Picking a
 * circle, or receiving update_members, reloads the strip. At creation, an online device checks the
 * installed version against a server in the background, while an offline one gets a network and
 * GPS status dialog at once; a help request posts the stored position, its address and member IDs
 * to a server.
 */
package com.gallatro.gpstracker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;
import com.google.android.gms.plus.PlusShare;
import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;
import com.gallatro.gpstracker.database.UserDatasource;
import com.gallatro.gpstracker.provider.CircleProvider;
import com.gallatro.gpstracker.provider.ContactProvider;
import com.gallatro.gpstracker.provider.InvitationProvider;
import com.gallatro.gpstracker.provider.NotificationProvider;
import com.gallatro.gpstracker.roundedimage.RoundedImageView;
import com.gallatro.gpstracker.utils.ConnectionDetector;
import com.gallatro.gpstracker.utils.Container;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

public class MainActivity extends FragmentActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/*
	 * ids for loaders
	 */
	private final static int MEMBER_LOADER_ID = 82;
	/**
	 * These loader IDs only need to differ from one another, because onCreateLoader,
	 * onLoadFinished and onLoaderReset tell the loaders apart by switching on them.
	 */
	private final static int INVITATION_LOADER_ID = 101;

	private final static int CIRCLE_LOADER_ID = 83;
	private final static int NOTIFICATION_LOADER_ID = 84;
	private RelativeLayout bottom_layout;

	/*
	 * Views and its adapter ,,which display pending invitations.
	 */
	private View pending_view;
	/**
	 * The pending list sits inside pending_view, and pending_list_popup shows it; its rows come
	 * from the invitation loader's cursor.
	 */
	private ListView pending_list;
	private PopupWindow pending_list_popup;
	private SimpleCursorAdapter pending_list_adapter;

	private FragmentTabHost mTabHost;
	private RoundedImageView ivUserImage;
	private TextView tvFirstName;
	private TextView tvLastName;
	private TextView tvMobileNo;

	private TextView notification;
	private TextView pending_icon;
	private TextView addNewMemberView;
	private TextView tvSelectedCircleName;
	private RelativeLayout selectedCircleLayout;
	private RelativeLayout addNewGroupLayout;
	private HorizontalListView circleMemberListView;

	private LayoutInflater inflater;
	private View popupView;
	private LocatorApplication locatorApplication;
	private ImageView imvOptions;
	private ListView circleListView;

	private PopupWindow allCirclePopup;
	private PopupWindow optionsPopup;

	/**
	 * Set in onLoadFinished and read in onClick. With a notification count of zero or less, a tap
	 * on the notification badge only shows a toast and opens nothing.
	 */
	private int no_of_notification;
	/**
	 * An invitation count of zero or less only adds a toast; the invitation popup still toggles
	 * after it.
	 */
	private int no_of_invitation;
	private SharedPreferences prefs;
	private String firstName;
	private String mobileNo;
	private String lastName;
	/**
	 * Stays 0 until the circle loader delivers a first row. getCircleMemberQuery and the extras
	 * sent to ContactListActivity and ActivitySettings read whatever value it holds at that
	 * moment.
	 */
	private int selectedCircleId;
	private String selectedCircleName;
	/**
	 * Holds this activity so that the Runnable posted by UpdateMemberReciever can hand it to
	 * restartLoader.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallback;
	private CircleAdapter circleAdapter;
	private SimpleCursorAdapter memberAdapter;
	/**
	 * Owned by this activity: it is replaced on each member delivery, and onDestroy closes the
	 * last one.
	 */
	private Cursor selectedMembersCursor;
	private LocatorSqliteOpenHelper sqliteHelper;
	private LocationManager manager;
	private int applicationUserID;
	private ConnectionDetector cd;
	private UserDatasource userDatasource;
	private Dialog dialrate;
	/**
	 * An AsyncTask instance can be executed only once. This one is created in onCreate and run
	 * only through checkVersionCompatibility, which onCreate calls only when online.
	 */
	private CheckLatestVersion checkVersion;
	private TextView alert;
	private Dialog gps_alert_dialog;
	private Dialog alert_dialog;
	private ImageView close_dialog;
	private TextView location_setting;

	private  ShareButton shareButton;
	private  UpdateMemberReciever updateMemberReciever;
	private String imagePath;

    /**
     * Inflates the tab indicator with no parent and puts the given label in its title_text view;
     * setTabHost calls it once per tab.
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_bg, null, false);
        TextView tv = (TextView) view.findViewById(R.id.title_text);
        tv.setText(text);

        return view;
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);
		// Must be assigned before the initLoader calls below, which pass it as the callback.
		loaderCallback = this;
		setTabHost();
		userDatasource = new UserDatasource(this);
		// Opened here and closed in onDestroy; HelpAsync reads member IDs from it in the
		// background while it is open.
		userDatasource.open();

		// Builds the rate dialog once, so the rate menu entry only has to show it.
		dialogFunctionRate();
		bottom_layout = (RelativeLayout) findViewById(R.id.bottom);
		cd = new ConnectionDetector(this);
		locatorApplication = (LocatorApplication) getApplication();
		prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
		// Holds -1 when no user ID is stored, and then matches no member row in the admin check or
		// the click handler.
		applicationUserID = prefs.getInt("UserId", -1);

		firstName = prefs.getString("first_name", null);
		lastName = prefs.getString("last_name", null);
		mobileNo = prefs.getString("phone_number", null);

		sqliteHelper = new LocatorSqliteOpenHelper(this);

		// The member loader is not started here, because its query needs selectedCircleId; the
		// CIRCLE_LOADER_ID branch of onLoadFinished starts it once a circle is chosen.
		getLoaderManager().initLoader(CIRCLE_LOADER_ID, new Bundle(), loaderCallback);
		getLoaderManager().initLoader(INVITATION_LOADER_ID, new Bundle(), loaderCallback);
		getLoaderManager().initLoader(NOTIFICATION_LOADER_ID, new Bundle(), loaderCallback);

		updateMemberReciever = new UpdateMemberReciever();
		IntentFilter filter = new IntentFilter();
		// This action is sent when the member list needs reloading, and it is handled by
		// UpdateMemberReciever. Registered once, here, so that reloads asked for while another
		// screen is on top still arrive; onDestroy unregisters it.
		filter.addAction("update_members");
		// The action is the same one that UpdateMemberReciever checks in onReceive.
		registerReceiver(updateMemberReciever, filter);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedCircleLayout = (RelativeLayout) findViewById(R.id.menu);

		circleMemberListView = (HorizontalListView) findViewById(R.id.circle_member);
		tvSelectedCircleName = (TextView) findViewById(R.id.selected_circle_name);
		pending_icon = (TextView) findViewById(R.id.invite_icon);
		notification = (TextView) findViewById(R.id.notifications);
		addNewMemberView = (TextView) findViewById(R.id.ivAddNewMember);
		imvOptions = (ImageView) findViewById(R.id.options);
		alert = (TextView) findViewById(R.id.alert);
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);

		/**
		 * Options popup menu with the user profile and app actions
		 * 
		 */
		View layout = inflater.inflate(R.layout.custom_popup_menu, null);
		optionsPopup = new PopupWindow(layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		optionsPopup.setOutsideTouchable(true);
		optionsPopup.setBackgroundDrawable(new ColorDrawable());
		optionsPopup.setFocusable(true);
		optionsPopup.setTouchable(true);
		layout.measure(0, 0);
		ivUserImage = (RoundedImageView) layout.findViewById(R.id.profile_pic);
		tvFirstName = (TextView) layout.findViewById(R.id.first_name);
		tvMobileNo = (TextView) layout.findViewById(R.id.mobile_number);
		tvLastName = (TextView) layout.findViewById(R.id.last_name);
        shareButton = (ShareButton) layout.findViewById(R.id.share_btn_fb);
		LinearLayout shareFB = (LinearLayout) layout.findViewById(R.id.share_btn);
		LinearLayout shareGoogle = (LinearLayout) layout.findViewById(R.id.share_google);
		shareGoogle.setOnClickListener(this);
		shareFB.setOnClickListener(this);
        shareButton.setOnClickListener(this);

		tvFirstName.setText(firstName);
		tvLastName.setText(lastName);
		tvMobileNo.setText(mobileNo);

		LinearLayout help = (LinearLayout) layout.findViewById(R.id.help);
		LinearLayout settings = (LinearLayout) layout.findViewById(R.id.setting);
		LinearLayout rate = (LinearLayout) layout.findViewById(R.id.rate);
		LinearLayout shareApp = (LinearLayout) layout.findViewById(R.id.shareApp);
		LinearLayout videoHelp = (LinearLayout) layout.findViewById(R.id.videoTutorial);
		/*
		 * Pending_view displays pending invitations.
		 */
		pending_view = inflater.inflate(R.layout.pending_popup, null);
		pending_list = (ListView) pending_view.findViewById(R.id.pending_list);

		String[] from = new String[] { "circle_name", "_id" };
		int[] to = new int[] { R.id.pending_invitation_name, R.id.tvPendingCircleId };
		// Starts with no cursor; the invitation loader swaps one in. The _id column fills the
		// hidden tvPendingCircleId view, which onItemClick reads back as the circle ID.
		pending_list_adapter = new SimpleCursorAdapter(this, R.layout.pending_invitation_item, null, from, to, 0);
		pending_list.setOnItemClickListener(this);
		pending_list.setAdapter(pending_list_adapter);

		/*
		 * This popup view is set on the basis of all circle created by user
		 */
		popupView = inflater.inflate(R.layout.popup, null);
		circleListView = (ListView) popupView.findViewById(R.id.circle_list);
		View addGroupView = inflater.inflate(R.layout.add_group, null);
		addNewGroupLayout = (RelativeLayout) addGroupView.findViewById(R.id.add_group);
		allCirclePopup = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		allCirclePopup.setOutsideTouchable(true);
		allCirclePopup.setBackgroundDrawable(new ColorDrawable());
		allCirclePopup.setFocusable(true);

		pending_list_popup = new PopupWindow(pending_view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pending_list_popup.setOutsideTouchable(true);
		pending_list_popup.setBackgroundDrawable(new ColorDrawable());
		pending_list_popup.setFocusable(true);

		// On older platform versions a header must be added before setAdapter, so this line stays
		// above circleListView.setAdapter.
		circleListView.addHeaderView(addGroupView);

		String[] cursorCollumn = new String[] { "_id", "name" };

		int[] viewId = new int[] { R.id.circle_name, R.id.tvCircleID };
		// The from and to pairing here is corrected in CircleAdapter.bindView, which sets both
		// views itself.
		circleAdapter = new CircleAdapter(this, R.layout.spinner_item, null, cursorCollumn, viewId, 0);
		circleListView.setOnItemClickListener(this);
		circleListView.setAdapter(circleAdapter);

		String[] per_member_cursorcollumn = new String[] { "_id", "first_name", "image",
				"latitude", "longitude", "share_id" };
		int[] per_member_viewId = new int[] { R.id.tvMemberID, R.id.member_name, R.id.member_pic, R.id.tvMemberLatitude, R.id.tvMemberLongitude,
				R.id.tvMemberLocationPolicyId };

		// Each column named here, and also user_type_id, which MemberBinder and onLoadFinished
		// read, must appear in the SELECT of getCircleMemberQuery.
		memberAdapter = new SimpleCursorAdapter(this, R.layout.gallery_view_item, null, per_member_cursorcollumn, per_member_viewId, 0);
		memberAdapter.setViewBinder(new MemberBinder());
		circleMemberListView.setAdapter(memberAdapter);
		circleMemberListView.setOnItemClickListener(this);

		addNewGroupLayout.setOnClickListener(this);
		selectedCircleLayout.setOnClickListener(this);
		addNewMemberView.setOnClickListener(this);
		pending_icon.setOnClickListener(this);
		notification.setOnClickListener(this);
		imvOptions.setOnClickListener(this);
		help.setOnClickListener(this);
		settings.setOnClickListener(this);
		rate.setOnClickListener(this);
		shareApp.setOnClickListener(this);
		alert.setOnClickListener(this);
		videoHelp.setOnClickListener(this);

		// Made once and not cancelable, so only the close button (when online) or the location
		// settings entry dismisses it; showConnectivityWarning fills in its status marks before
		// each show.
		gps_alert_dialog = new Dialog(this);
		gps_alert_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		gps_alert_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		gps_alert_dialog.setContentView(R.layout.dialog_gps_alert);
		gps_alert_dialog.setCancelable(false);

		checkVersion = new CheckLatestVersion();
		
		// Example: when offline with GPS on, the dialog shows a wrong mark for network and a right
		// mark for GPS. When online, the dialog can still appear later, from
		// CheckLatestVersion.onPostExecute, if no update is found and GPS is off.
		boolean isConnectedTointernet = cd.isConnectingToInternet();
		boolean isGPSEnabled =manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		if(isConnectedTointernet){
		    checkVersionCompatibility();
		}else{
		    showConnectivityWarning(isConnectedTointernet, isGPSEnabled);
		}
	}


    @Override
    protected void onStart() {
        super.onStart();
        RateForce.onStart(this);
        RateForce.showRateDialogIfNeeded(this, false);
    }

    public void showConnectivityWarning(boolean isConnectedToInternet, boolean isGPSEnabled){
        
        // The views are looked up again on each call, but they belong to the single
        // gps_alert_dialog, so repeated calls just update the same marks and set the same
        // listeners again.
        close_dialog = (ImageView) gps_alert_dialog.findViewById(R.id.close_dialog);
        ImageView gps_status = (ImageView) gps_alert_dialog.findViewById(R.id.gps_status);
        ImageView net_status = (ImageView) gps_alert_dialog.findViewById(R.id.net_status);
        if(isConnectedToInternet){
            net_status.setImageResource(R.drawable.right);
        }else{
            net_status.setImageResource(R.drawable.wrong);
        }
        if(isGPSEnabled){
            gps_status.setImageResource(R.drawable.right);
        }else{
            gps_status.setImageResource(R.drawable.wrong);
        }
        
        
        gps_alert_dialog.show();
        location_setting = (TextView) gps_alert_dialog.findViewById(R.id.location_setting);
        location_setting.setOnClickListener(this);
        close_dialog.setOnClickListener(this);
        
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each return to the screen. It shows the bottom bar again, which showBottomLayout
		// lets other callers hide, and rereads the names and picture, because these prefs can
		// change while another screen is in front.
		showBottomLayout(true);
		firstName = prefs.getString("first_name", null);
		imagePath = prefs.getString("image_path", "");
		lastName = prefs.getString("last_name", null);
		tvFirstName.setText(firstName);
		tvLastName.setText(lastName);		
		// The image_path pref holds the profile picture as Base64 text without line breaks, not a
		// file path. If the pref is absent or the decoded bytes are not an image, decodeByteArray
		// returns null, and the view is cleared.
		byte[] array = Base64.decode(imagePath, Base64.NO_WRAP);
	        Bitmap bm=BitmapFactory.decodeByteArray(array, 0, array.length);
		ivUserImage.setImageBitmap(bm);
	}

	@Override
	public void onClick(View view) {
		// A single listener serves the activity views, the popup rows and the dialog buttons, so
		// every ID handled below must be unique across those layouts.
		switch (view.getId()) {
		case R.id.location_setting:
			Intent intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(intent1);
			// The settings screen is started before the dialog closes; this is the only path that
			// closes the offline dialog without a connection.
			gps_alert_dialog.dismiss();
			break;
		case R.id.options:
			if (optionsPopup.isShowing()) {
				optionsPopup.dismiss();
			} else {
				// Each tap toggles the popup, so a second tap on the options icon closes it.
				optionsPopup.showAsDropDown(imvOptions, 5, 5);
			}
			break;

		case R.id.notifications:
			if (no_of_notification <= 0) {
				Toast.makeText(this,	"You don't have notification.", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent notify = new Intent(getApplicationContext(), ActivityNotificationList.class);
			startActivity(notify);
			break;
		case R.id.alert:
		    // showAlert builds a fresh dialog on every tap and stores it in alert_dialog, and the
		    // yes and no cases later close it through that field; so it has to run before show.
		    showAlert();
		    alert_dialog.show();
		    break;
		case R.id.invite_icon:
			// There is no return here, unlike the notification case, so the empty pending popup
			// still toggles.
			if (no_of_invitation <= 0) {
				Toast.makeText(this,	"You don't have friend request.", Toast.LENGTH_SHORT).show();
			}
			if (pending_list_popup.isShowing()) {
				pending_list_popup.dismiss();
			} else {

				pending_list_popup.showAsDropDown(pending_icon, -30, 8);
			}

			break;
		case R.id.menu:
			if (allCirclePopup.isShowing()) {
				allCirclePopup.dismiss();
			} else {
				allCirclePopup.showAsDropDown(selectedCircleLayout, 0, 3);
			}

			break;
		case R.id.ivAddNewMember:
			Intent intent = new Intent(this, ContactListActivity.class);
			// Gives the contact picker the circle that new members join; the button is visible
			// only when this user is type 1 in that circle.
			intent.putExtra("selectedCircleId", selectedCircleId);
			startActivity(intent);
			break;
		case R.id.add_group:
			Intent newcircle = new Intent(this, NewCircleActivity.class);
			startActivity(newcircle);
			// The header row opens circle creation; its click reaches here through
			// addNewGroupLayout, not through onItemClick.
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			if (allCirclePopup.isShowing()) {
				allCirclePopup.dismiss();
			}
			break;
		case R.id.setting:
			Intent in = new Intent(getApplicationContext(), ActivitySettings.class);
			in.putExtra("selectedCircleId", selectedCircleId);
			in.putExtra("selectedCircleName", selectedCircleName);
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			optionsPopup.dismiss();
			break;
		case R.id.help:
			Intent in_help = new Intent(getApplicationContext(), ActivityHelp.class);
			startActivity(in_help);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			optionsPopup.dismiss();
			break;
		case R.id.rate:
		        // The dialog built in dialogFunctionRate is reused.
		        dialrate.show();
			optionsPopup.dismiss();
			break;

		case R.id.shareApp:
			shareApp();
			break;
		case R.id.videoTutorial:
			Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=4z1b4FpXM_Q"));
			startActivity(videoIntent);
			optionsPopup.dismiss();
			break;
		case R.id.share_btn_fb:
            // The link content is built at tap time and handed to the share button, which performs
            // the share itself.
            ShareLinkContent content = new ShareLinkContent.Builder()
            .setContentTitle("Family Locator")
            .setContentDescription("Android tracking application, for those who want to get in touch with their loved ones.")
            .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.gallatro.gpstracker&hl=en"))
            .setImageUrl(Uri.parse("https://lh3.googleusercontent.com/wqrev3I1N0N1dLRGaN8brZ_haKBtCaRF-hSKguOaLp1YA_Eow1o_HxnnzweEYZRmPQ=w300-rw"))
            .build();
            shareButton.setShareContent(content);
			
			break;

		case R.id.share_btn:
			// Passes a tap on the surrounding row on to the share button, so its click handling,
			// including the case above, runs.
			shareButton.performClick();
			break;
		case R.id.share_google:
			Intent shareIntent = new PlusShare.Builder(this).setType("text/plain").setText("Family location . Android app").setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.gallatro.gpstracker&hl=en")).getIntent();

			startActivityForResult(shareIntent, 555);
			break;
		case R.id.yes:
			// The help request needs a connection. The dialog closes whether or not the request
			// starts, and HelpAsync reports its result through toasts.
			if(!cd.isConnectingToInternet()){
			    Toast.makeText(getApplicationContext(), "Not connected to Internet.", Toast.LENGTH_SHORT).show();
			}
			else{
			    new HelpAsync().execute();
			}
			alert_dialog.dismiss();
			break;
		case R.id.no:
			alert_dialog.dismiss();
			break;

		case R.id.close_dialog:
		    // Closing is allowed only when online; when offline the non-cancelable dialog stays,
		    // and only location settings can leave it.
		    if(cd.isConnectingToInternet()){
			gps_alert_dialog.dismiss();
		    }else{
			Toast.makeText(this, "Not connected to Internet.", Toast.LENGTH_SHORT).show();
		    }
			break;
		}
	}

	private void showAlert() {
			// Each call builds a new dialog and replaces the reference in alert_dialog, with its
			// yes and no buttons wired to onClick.
			alert_dialog = new Dialog(this);
			alert_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			alert_dialog.setContentView(R.layout.dialog_alert);
			TextView yes = (TextView) alert_dialog.findViewById(R.id.yes);
			TextView no = (TextView) alert_dialog.findViewById(R.id.no);
			yes.setOnClickListener(this);
			no.setOnClickListener(this);
		
	}

	/**
	 * Shows the current selectedCircleName, which is null until a circle is chosen.
	 */
	public void setSelectedCircleName() {
		tvSelectedCircleName.setText(selectedCircleName);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
		// Returns null for any ID it does not know. The member loader's single column is not used,
		// because onLoadFinished runs its own query, so the loader serves only as a trigger.
		String[] projection;
		CursorLoader cursorLoader = null;

		switch (loaderID) {
		case CIRCLE_LOADER_ID:
			projection = new String[] { "_id", "name" };
			cursorLoader = new CursorLoader(this, CircleProvider.CONTENT_URI, projection, null, null, null);
			break;

		case MEMBER_LOADER_ID:
		    projection = new String[] { "first_name" };
		    cursorLoader = new CursorLoader(this, ContactProvider.CONTENT_URI, projection, null, null, null);
			break;
			
		case INVITATION_LOADER_ID:
			projection = new String[] { "_id", "circle_name" };
			cursorLoader = new CursorLoader(this, InvitationProvider.CONTENT_URI, projection, null, null, null);
			break;
		case NOTIFICATION_LOADER_ID:
			// The projection entries are SQL expressions that the provider passes on as result
			// columns. The total_notification alias is the one onLoadFinished reads; the unread
			// count there comes from a separate query.
			projection = new String[] { " SUM(read_status=0 )  unread_count", " COUNT (_id) AS total_notification" };
			cursorLoader = new CursorLoader(this, NotificationProvider.CONTENT_URI, projection, null, null, null);
			break;
		default:
			break;
		}

		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		
		// This is also where the loaders are chained: the circle delivery picks the circle and
		// then starts the member loader.
		switch (loader.getId()) {
		// update members
		case MEMBER_LOADER_ID:
			boolean addNewMemberViewRequired = false;
			String query = getCircleMemberQuery();
			
			// The loader's own cursor is ignored here. The member list comes from this raw query,
			// built from selectedCircleId, so any delivery for this loader ID (a fresh load or a
			// cached redelivery) refreshes the strip for the circle selected at that moment. This
			// activity owns the returned cursor: changeCursor closes the one it replaces, and
			// onDestroy closes the last.
			selectedMembersCursor = sqliteHelper.getWritableDatabase().rawQuery(query, null);
			// Both indexes come from the raw query's columns; user_type_id and _id are in its
			// SELECT, so neither lookup gives -1.
			int userTypeColumnIndex = selectedMembersCursor.getColumnIndex("user_type_id");
			int userIdColumnIndex = selectedMembersCursor.getColumnIndex("_id");
			
			memberAdapter.changeCursor(selectedMembersCursor);
			// rawQuery returns a cursor before its first row, so moveToNext visits every row.
			// Example: rows (5, type 2) and (7, type 1) with applicationUserID 7 stop on the
			// second row and show the add-member button; with no match, or no rows, it is hidden.
			while (selectedMembersCursor.moveToNext()) {
			    
				
				int userTypeid = selectedMembersCursor.getInt(userTypeColumnIndex);
				int userId = selectedMembersCursor.getInt(userIdColumnIndex);
				if (userId == applicationUserID && userTypeid == 1) {
					addNewMemberViewRequired = true;
					break;
				}
			}
			if (addNewMemberViewRequired) {
				addNewMemberView.setVisibility(View.VISIBLE);
			} else {
				addNewMemberView.setVisibility(View.GONE);
			}
			// loading location when member list loaded
			Intent in = new Intent();
			// Reason 1 asks for markers to be redrawn for the newly loaded members. setPackage
			// limits delivery to receivers in this app.
			in.setAction("update_markers");
			in.setPackage(getPackageName());
			in.putExtra("reason", 1);
			getApplicationContext().sendBroadcast(in);
			break;
		//for the loading all circle names
		case CIRCLE_LOADER_ID:
			if (circleAdapter != null) {
				circleAdapter.swapCursor(cursor);
				// Each delivery of the circle list selects its first row again. So if the list
				// changes after the user has picked another circle, the selection goes back to the
				// first one; with no rows, the previous ID is kept.
				if (cursor.moveToFirst()) {
					selectedCircleId = cursor.getInt(cursor.getColumnIndex("_id"));
					selectedCircleName = cursor.getString(cursor.getColumnIndex("name"));
					setSelectedCircleName();
				}
			}
			// The first call creates the member loader. Later calls redeliver for the existing ID,
			// which makes the member branch run its query again for the new selection.
			getLoaderManager().initLoader(MEMBER_LOADER_ID, new Bundle(), loaderCallback);
			break;

		case NOTIFICATION_LOADER_ID:
			// Update the notification icon

			int no_of_unread_message = 0;
			// The aggregate query yields one row, so moveToNext lands on it and reads the total,
			// which is what gates the notification tap.
			if (cursor.moveToNext()) {
				no_of_notification = cursor.getInt(cursor.getColumnIndex("total_notification"));
			}
			// The unread badge counts rows where read_status = 0. Example: 3 unread rows show "3",
			// and 0 clears the text.
			String projection[] = { " COUNT(read_status) AS unread_count" };
			Cursor cursor1 = getContentResolver().query(NotificationProvider.CONTENT_URI /* uri */, projection /* projection */,
					"read_status = 0" /* where clause */, null /* where args */, null /* sort order */);

			if (cursor1.moveToNext()) {
				no_of_unread_message = cursor1.getInt(cursor1.getColumnIndex("unread_count"));
			}
			//if the no of unread msg is greather than 0 then display that number of unread messages
			if (no_of_unread_message > 0) {
				notification.setText("" + no_of_unread_message);
			} else {
				notification.setText("");//else just set empty
			}
			cursor1.close();
			break;

		case INVITATION_LOADER_ID:
			// Every row is one pending invitation. Example: 2 rows set the badge to "2" and let
			// the invitation tap go on without a toast.
			int request_count = cursor.getCount();
			no_of_invitation = request_count;
			if (request_count > 0) {
				pending_icon.setText("" + request_count);
			} else {
				pending_icon.setText("");
			}
			if (pending_list_adapter != null) {
				pending_list_adapter.swapCursor(cursor);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// swapCursor(null) detaches the cursor without closing it. The detached member cursor is
		// still held in selectedMembersCursor, which onDestroy closes; the notification loader has
		// no adapter to clear.
		switch (loader.getId()) {
		case MEMBER_LOADER_ID:
			if (memberAdapter != null) {
				memberAdapter.swapCursor(null);
			}
			break;

		case CIRCLE_LOADER_ID:
			if (circleAdapter != null) {
				circleAdapter.swapCursor(null);
			}
			break;
		case INVITATION_LOADER_ID:
			if (pending_list_adapter != null) {
				pending_list_adapter.swapCursor(null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The inner join with location_share leaves out any member who has no share row for this
	 * circle, so that member gets no slot in the strip. The circle ID is an int field appended to
	 * the SQL text.
	 */
	private String getCircleMemberQuery() {
		/**
		 * query for the members of the selected circle with their user type and share policy
		 */

		String query = "SELECT location_share.share_id,circle_user.user_type_id,user._id,user.first_name,user.image,user.latitude,user.location_time,user.longitude"
				+ " FROM circle_user INNER JOIN  user ON circle_user.user_id = user._id"
				+ " INNER JOIN location_share ON location_share.circle_id = circle_user.circle_id AND location_share.user_id = circle_user.user_id"
				+ " WHERE circle_user.circle_id = " + selectedCircleId;
		// Logs the full SQL under the tag "query".
		Log.d("query", query);
		return query;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		/*
		 * handle the item clicks of the circle list, the pending list and the member list
		 */
		if (parent == circleListView) {
			TextView tvCircleId = (TextView) view.findViewById(R.id.tvCircleID);
			TextView tvCircleName = (TextView) view.findViewById(R.id.circle_name);
			selectedCircleId = Integer.parseInt(tvCircleId.getText().toString());
			selectedCircleName = tvCircleName.getText().toString();
			if (allCirclePopup.isShowing()) {
				allCirclePopup.dismiss();
			}
			setSelectedCircleName();

			getLoaderManager().initLoader(MEMBER_LOADER_ID, new Bundle(), loaderCallback);

		} else if (parent == pending_list) {
			TextView tvCircleId = (TextView) view.findViewById(R.id.tvPendingCircleId);
			// The circle ID comes from the hidden view bound to the invitation's _id column, and
			// it is passed to the accept screen.
			int circleId = Integer.parseInt(tvCircleId.getText().toString());
			Intent invitation_accept = new Intent(getApplicationContext(), ActivityInvitationAccept.class);
			invitation_accept.putExtra("invitation_circle_id", circleId);
			startActivity(invitation_accept);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			if (pending_list_popup.isShowing()) {
				pending_list_popup.dismiss();
			}
		} else if (parent == circleMemberListView) {
			// The coordinates stay strings as bound from the cursor; the ID and policy views must
			// hold integer text, or parseInt throws.
			TextView tvLatitude = (TextView) view.findViewById(R.id.tvMemberLatitude);
			TextView tvLongitude = (TextView) view.findViewById(R.id.tvMemberLongitude);
			TextView tvPolicyId = (TextView) view.findViewById(R.id.tvMemberLocationPolicyId);
			TextView tvUserId = (TextView) view.findViewById(R.id.tvMemberID);
			String latitude = tvLatitude.getText().toString();
			String longitude = tvLongitude.getText().toString();
			int userId = Integer.parseInt(tvUserId.getText().toString());
			int policyId = Integer.parseInt(tvPolicyId.getText().toString());
			/*
			 * if policyId is 2 then policy is set to only me
			 * 
			 * if policyId is 1 then policy is set to all circle member
			 */
			if (policyId == Container.LOCATION_SHARE_DISABLE) {
				if (userId == applicationUserID) {
					sendUpdateBroadcast(latitude, longitude, userId);
				} else {
					Toast.makeText(this, "User has disabled location sharing policy.", Toast.LENGTH_SHORT).show();
				}
			} else if (policyId == Container.LOCATION_SHARE_ENABLE) {
				sendUpdateBroadcast(latitude, longitude, userId);
			}

		}
	}

	private void sendUpdateBroadcast(String latitude, String longitude, int userId) {
		// Reason 2 asks listeners to focus on one member, and carries the latitude and longitude
		// strings and the user ID.
		Intent in = new Intent();
		in.setAction("update_markers");
		in.setPackage(getPackageName());
		in.putExtra("reason", 2);
		in.putExtra("latitude", latitude);
		in.putExtra("longitude", longitude);
		in.putExtra("userId", userId);
		getApplicationContext().sendBroadcast(in);
	}

	public void setTabHost() {
		/*
		 * Subclass that uses fragments and implements the TabContentFactory interface.
		 */
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		// display all tabs

		mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(createTabView(getBaseContext(), getResources().getString(R.string.map))), MapFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(createTabView(getBaseContext(), getResources().getString(R.string.chat))), ChatsFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator(createTabView(getBaseContext(), getResources().getString(R.string.contacts))), FragmentContacts.class, null);

		/**
		 * horizontal line will be gone
		 */
		mTabHost.getTabWidget().setStripEnabled(false);
		// Tab changes need no extra handling here; the host switches the fragments itself.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
			}
		});

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The NullPointerException catch covers selectedMembersCursor still being null when no
		// member load ever finished. The calls run in order, so an exception skips the ones after
		// it; the cursor is closed last, so that skips nothing.
		try {
			userDatasource.close();
			unregisterReceiver(updateMemberReciever);
			selectedMembersCursor.close();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null before the first member load. A reference taken from it is closed by
	 * changeCursor on the next member delivery, so callers should fetch it again rather than keep
	 * it.
	 */
	public Cursor getSelectedMembers() {
		return selectedMembersCursor;
	}
	
    /**
     * Receives update_members and reloads the member strip for the circle selected at that moment.
     */
    private class UpdateMemberReciever extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent !=null){
                if("update_members".equals(intent.getAction())){
                     // Posting to the main looper runs the restart on the UI thread after
                     // onReceive returns.
                     Handler mainHandler = new Handler(getMainLooper());
                    
                     Runnable myRunnable = new Runnable() {
                         @Override
                         public void run() {
                             // restartLoader, unlike initLoader, forces a fresh load, and its
                             // delivery runs the member query again.
                             getLoaderManager().restartLoader(MEMBER_LOADER_ID,new Bundle(),loaderCallback);
                         }
                    };
                   mainHandler.post(myRunnable); 
                }
            }
            
        }
        
    }
	
	/**
	 * Binds every column of the member row itself; returning true for each view keeps the
	 * adapter's default text binding from running.
	 */
	private class MemberBinder implements SimpleCursorAdapter.ViewBinder {
		private ColorStateList nameColors;

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			switch (view.getId()) {
			case R.id.member_pic:
				ImageView ivImage = (ImageView) view;
				// Example: a member with a null image blob gets the default icon, while stored
				// bytes are decoded; bytes that are not an image decode to null and leave the view
				// empty.
				byte[] image = cursor.getBlob(cursor.getColumnIndex("image"));
				Bitmap bitmap;
				if (image == null) {
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user_default_icon);
				} else {
					bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
				}
				ivImage.setImageBitmap(bitmap);
				break;

			case R.id.member_name:
				int userTypeColumnIndex = cursor.getColumnIndex("user_type_id");
				int userTypeid = cursor.getInt(userTypeColumnIndex);
				TextView tvName = (TextView) view;
				String name = cursor.getString(cursor.getColumnIndex("first_name"));
				tvName.setText(name);
				// Names of user_type_id 1 members are drawn in red, others in the layout's colours
				// (kept from the first, fresh row), also on a row recycled from an admin.
				if (nameColors == null) {
					nameColors = tvName.getTextColors();
				}
				if (userTypeid == 1) {
					tvName.setTextColor(Color.RED);
				} else {
					tvName.setTextColor(nameColors);
				}
				break;

			case R.id.tvMemberID:
				TextView tvId = (TextView) view;
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				tvId.setText(id);

				break;

			case R.id.tvMemberLatitude:
				TextView tvLatitude = (TextView) view;
				String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
				tvLatitude.setText(latitude);
				break;
			case R.id.tvMemberLongitude:
				TextView tvLongitude = (TextView) view;
				String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
				tvLongitude.setText(longitude);
				break;

			case R.id.tvMemberLocationPolicyId:
				TextView tvPolicyId = (TextView) view;
				String policyId = cursor.getString(cursor.getColumnIndex("share_id"));
				tvPolicyId.setText(policyId);
				break;
			}
			return true;
		}
	}

	/**
	 * Public so that other code can hide the bottom bar; onResume always shows it again.
	 */
	public void showBottomLayout(boolean visibility) {
		if (visibility) {

			bottom_layout.setVisibility(View.VISIBLE);

		} else {
			bottom_layout.setVisibility(View.GONE);

		}
	}

	/**
	 * Binds circle rows for the popup list, writing the name and ID into their views itself.
	 */
	private class CircleAdapter extends SimpleCursorAdapter {

		/**
		 * Standard constructor.
		 * 
		 * @param context
		 *            The context where the ListView associated with this SimpleListItemFactory is running
		 * @param layout
		 *            resource identifier of a layout file that defines the views for this list item. The layout file should include at least those named views defined in "to"
		 * @param c
		 *            A Cursor object with the data to bind to this ListView
		 * @param from
		 *            A list of column names representing the data to bind to the UI. Can contain the pseudo-column "_id" to get the row ID.
		 * @param to
		 *            The views that should display column in the "from" parameter. These should all be TextViewss. The first N views in this list are given the values of the first N columns in the from
		 *            parameter.
		 * 
		 * @param flags
		 *            Flags used to determine the behavior of the adapter, as per CursorAdapter(Context, Cursor, int).
		 */
		public CircleAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			// super.bindView puts _id into circle_name and name into tvCircleID, following the
			// from and to order given in onCreate. The lines that follow overwrite both views with
			// their matching columns, and onItemClick relies on that.
			super.bindView(view, context, cursor);
			TextView tvCircleName = (TextView) view.findViewById(R.id.circle_name);
			TextView tvCircleID = (TextView) view.findViewById(R.id.tvCircleID);
			String circleName = cursor.getString(cursor.getColumnIndex("name"));
			int circleID = cursor.getInt(cursor.getColumnIndex("_id"));
			tvCircleName.setText(circleName);
			tvCircleID.setText("" + circleID);

		}
	}

	/**
	 * The installed version code goes to the background check as its single parameter.
	 */
	private void checkVersionCompatibility(){
	    int apkVersion = getApkVersion();
	    checkVersion.execute(apkVersion);
	}
	

	/**
	 * Runs once per activity and compares the server's latest_version with the installed version
	 * code; the result picks between the update dialog and a GPS check.
	 */
	private class CheckLatestVersion extends AsyncTask<Integer, Void, Boolean>{
	  private HttpParams httpParameters = new BasicHttpParams();
	  private int timeoutConnection = 1000;
	  private DefaultHttpClient defaultHttpClient;
	    private StringBuilder stringBuilder = new StringBuilder();
	  private HttpResponse httpResponse;
	  /**
	   * The request is a form POST with one field, set up once in the constructor; only a
	   * one-second connection timeout is configured.
	   */
	  private HttpPost httpPost = new HttpPost(Container.APK_VERSION_URL);
	    private BufferedReader br;
	  private List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	    public CheckLatestVersion() {
	  parameters.add(new BasicNameValuePair("requestForCheckVersion","yes"));
	  
	  HttpConnectionParams.setConnectionTimeout(httpParameters,
		    timeoutConnection);
	  defaultHttpClient = new DefaultHttpClient();
	  defaultHttpClient.setParams(httpParameters);
	  try {
	      httpPost.setEntity(new UrlEncodedFormEntity(parameters));
	  } catch (UnsupportedEncodingException e) {
	      e.printStackTrace();
	  }
	  
	    }
	
	    @Override
	    protected Boolean doInBackground(Integer... params) {
	  try {
	      // Reads the whole reply into stringBuilder before parsing it as JSON.
	      httpResponse = defaultHttpClient.execute(httpPost);
	      
	      InputStream in = httpResponse.getEntity().getContent();
	      br = new BufferedReader(new InputStreamReader(in));
	      String data;
		while ((data = br.readLine()) != null) {
		    stringBuilder.append(data);
		}
		
		String response = stringBuilder.toString();
		Log.d("d", "response app version"+response);
		JSONObject json = new JSONObject(response);
		int latestVersion = json.getInt("latest_version");
		// Example: installed 12 and latest 13 returns true. If getApkVersion failed and gave -1,
		// any latest_version of 0 or more counts as newer.
		if(latestVersion > params[0]){
		    return true;
		}
	
	} catch (ClientProtocolException e) {
	  e.printStackTrace();
	} catch (IOException e) {
	  e.printStackTrace();
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	
	  // Network errors, a reply that is not JSON, or a missing latest_version all end here as "no
	  // update".
	  return false;
	    }

	    @Override
	    protected void onPostExecute(Boolean foundUpdatedVersion) {
	        super.onPostExecute(foundUpdatedVersion);
	        // With no update found, the connectivity dialog appears only if GPS is off, and its
	        // network mark shows right, because this path runs only when the device was online at
	        // creation.
	        if(foundUpdatedVersion){
	            showUpdateWarning();
	        }else {
	    		boolean isGPSEnabled =manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	    		if(!isGPSEnabled)
		    		showConnectivityWarning(true, isGPSEnabled);
		}
	    }
	    
	}

	/**
	 * The dialog cannot be cancelled, so the user has to choose. Update opens the app's store
	 * page, and Later shows a long toast through the application object.
	 */
	private void showUpdateWarning() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setCancelable(false);
		builder.setMessage("This is older version and may not work properly. Please update it now.")
		                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int id) {
		                		Intent rate_intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.gallatro.gpstracker&hl=en"));
		                		startActivity(rate_intent);
		                	}
		                })
		                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int id) {
		                		dialog.cancel();
		                		Toast.makeText(locatorApplication, "Your app may not work properly. Plz update it.", Toast.LENGTH_LONG).show();
		                	}
		                });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Returns -1 when the package lookup fails, which makes any server version count as newer.
	 */
	private int getApkVersion() {
	    int versionCode = -1;
	    PackageInfo packageInfo;
	    try {
	        packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        versionCode = packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	   return versionCode;
	}

	/**
	 * Sends a help request built from the stored position, its address, this user's ID and the
	 * member IDs returned by userDatasource, then toasts the server's answer.
	 */
	private class HelpAsync extends AsyncTask<Void, Void, Void> {
		private HttpParams httpParameters = new BasicHttpParams();
		private int timeoutConnection = 5000;
		private DefaultHttpClient httpClient;
		private HttpPost httpPost;
		private HttpResponse httpResponse;
		private boolean connectedToServer;
		private List<NameValuePair> queryParam;
		private String response;
		private Geocoder geocoder;

		private List<Address> addresses;

		public HelpAsync() {
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			httpClient = new DefaultHttpClient();
			httpPost = new HttpPost(Container.HELP_URL);
			queryParam = new ArrayList<NameValuePair>();
			httpClient.setParams(httpParameters);
			// Created in the constructor on the UI thread; doInBackground uses it for a blocking
			// lookup.
			geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Before any location is stored, the position reads as 0.0, 0.0, as on the map. The
			// stored prefs must hold decimal strings, because parseDouble throws on bad text, and
			// none of the catches below cover that.
			String latitude = prefs.getString("latitude", "0.0");
			String longitude = prefs.getString("longitude", "0.0");
			double lat = Double.parseDouble(latitude);
			double lang = Double.parseDouble(longitude);
			String _address = null;
			try {
				// One result is asked for. If the geocoder finds nothing, _address stays null; on
				// an IOException it becomes "unknown address".
				addresses = geocoder.getFromLocation(lat, lang, 1);
				if (addresses != null && addresses.size() > 0) {
					String address = addresses.get(0).getAddressLine(0);
					String city = addresses.get(0).getAddressLine(1);
					String country = addresses.get(0).getAddressLine(2);
					// The first three address lines are joined with commas.
					_address = address + "," + city + "," + country;
				}
			} catch (IOException e) {
				e.printStackTrace();
				_address = "unknown address";
			}

			try {
				JSONObject j_o = new JSONObject();
				j_o.put("latitude", lat);
				j_o.put("longitude", lang);
				j_o.put("address", _address);
				j_o.put("help_user_id", applicationUserID);
				// JSONObject.put with a null value removes the key, so when no address was found
				// the payload has no address field.
				JSONArray array1 = new JSONArray(userDatasource.getMemberUserId(applicationUserID));
				j_o.put("user_id", array1);
				queryParam.add(new BasicNameValuePair("requestForHelp", j_o.toString()));

			} catch (JSONException e) {
				e.printStackTrace();
			}
			String currentTime = locatorApplication.getSystemCurrentTime();
			// The sender's current time goes as a second form field next to the JSON payload.
			queryParam.add(new BasicNameValuePair("currentTime", currentTime));
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				httpResponse = httpClient.execute(httpPost);
				// Set only once execute has returned a response; any failure before that leaves it
				// false and gives the "unable to connect" toast.
				connectedToServer = true;

				String res = EntityUtils.toString(httpResponse.getEntity());
				try {
					JSONObject jsonObj = new JSONObject(res);
					// If the reply is not JSON, response stays null, and onPostExecute shows no
					// toast even though the server was reached.
					response = jsonObj.getString("response");
				} catch (JSONException e) {
					e.printStackTrace();
				}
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
			// Only the replies "success" and "fail" produce a toast when the server was reached;
			// any other reply ends silently.
			if (connectedToServer) {
				if ("success".equals(response)) {
					Toast.makeText(getApplicationContext(), "your resquest has been sent successfully", Toast.LENGTH_SHORT).show();

				} else if ("fail".equals(response)) {
					Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), "Unable to connect now,plz try again.", Toast.LENGTH_SHORT).show();
			}
		}

	}
	
	/**
	 * Opens the system chooser with a plain-text invitation; the email extra holds one empty
	 * address.
	 */
	private void shareApp(){
		Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("text/plain");
	    share.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
	    share.putExtra(Intent.EXTRA_SUBJECT,"Install Phone Locator ! \n");
	    share.putExtra(Intent.EXTRA_TEXT, "Hey use this cool android app and get in touch with me \n https://play.google.com/store/apps/developer?id=SampleDeveloper&hl=en");
		
		startActivity(Intent.createChooser(share, "Share via..."));
	}
	
	/**
	 * Built once in onCreate and reused by the rate menu entry. Both star options open the app's
	 * store page, and the third option only closes the dialog and toasts, with nothing sent from
	 * this handler.
	 */
	public void dialogFunctionRate() {

		dialrate = new Dialog(this);
		dialrate.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialrate.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialrate.setContentView(R.layout.dialog_rateit);

		TextView fivestar = (TextView) dialrate.findViewById(R.id.fivestar);
		TextView fourstar = (TextView) dialrate.findViewById(R.id.fourstar);
		TextView needw = (TextView) dialrate.findViewById(R.id.need);
		
		
		// Cancelling, for example with back or an outside tap, also dismisses the dialog.
		dialrate.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialrate.dismiss();
			}
		});

		// Opens the store page and then closes the dialog; the four-star option does the same.
		fivestar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.gallatro.gpstracker"));

				startActivity(i);
				dialrate.dismiss();
				


			}
		});

		fourstar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				Intent i = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id=com.gallatro.gpstracker"));

				startActivity(i);
				dialrate.dismiss();
								
			}
		});
		
		// Closes the dialog and shows a feedback toast; this handler sends no data.
		needw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialrate.dismiss();
				
				Toast.makeText(getApplicationContext(), "Your feedback has been Submitted.", Toast.LENGTH_LONG).show();
				
				
			}
		});

	}
	

}
