/*
 * Shows the selected members on a Google map as masked avatar markers, each carrying a JSON
 * snippet with the member id, first name and location time, to which geocoded address lines are
 * added later. The map is requested asynchronously; once it is ready, it centres on the stored
 * coordinates and draws markers from the activity's selected-members cursor. An "update_markers"
 * broadcast either redraws every marker (reason 1) or pans to one member (reason 2). Tapping an
 * info window stores that member's id and name in fields and opens an options dialog, from which
 * the user opens location history or posts a refresh request and then polls two static fields of
 * GCMNotificationIntentService for up to thirty seconds.
 */
package com.gallatro.gpstracker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.gallatro.gpstracker.services.GCMNotificationIntentService;
import com.gallatro.gpstracker.utils.ConnectionDetector;
import com.gallatro.gpstracker.utils.Container;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for info-window clicks on the map and for the three clickable views of the
 * options dialog.
 */
public class MapFragment extends Fragment implements GoogleMap.OnInfoWindowClickListener, View.OnClickListener {

	private View rootView;
	private GoogleMap googleMap;
	private SharedPreferences sharedPrefrence;
	private Geocoder geocoder;
	private List<Address> addresses;
	private Dialog infoWindowOptionDialog;
	private String userDeviceID;
	/**
	 * Member id taken from the most recently clicked info window, and read by the dialog handlers;
	 * it stays 0 until the first click.
	 */
	private int infoWindowSelectedId = 0;
	private String infoWindowSelectedName;
	private ConnectionDetector cd;
	private int applicationUserId;
	private UpdateMarkerReciever updateMarkerReciver;
	/**
	 * Stored as strings and parsed with Double.parseDouble only when the camera is first
	 * positioned in onMapReady.
	 */
	private String longitude;
	private String latitude;
	private MainActivity mainActivity;
	/**
	 * Set only in onMapReady, so a later onActivityCreated does not request the map again once it
	 * has loaded.
	 */
	private boolean fragmentLoadedWithMap;
	/**
	 * Keyed by the member's _id column and rebuilt from scratch on every updateMarkers call;
	 * reason-2 broadcasts use it to find a member's marker.
	 */
	private HashMap<Integer, Marker> markers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("tag", "oncreate");
		mainActivity = (MainActivity) getActivity();
		markers = new HashMap<Integer, Marker>();
		geocoder = new Geocoder(mainActivity, Locale.getDefault());
		sharedPrefrence = getActivity().getSharedPreferences("MyPref",
				Context.MODE_PRIVATE);
		// With no stored position, both values default to "0.0", so the map opens centred on
		// latitude 0, longitude 0.
		longitude = sharedPrefrence.getString("longitude", "0.0");
		latitude = sharedPrefrence.getString("latitude", "0.0");
		userDeviceID = sharedPrefrence.getString("registrationID", null);
		// Holds -1 when no user id is stored; it is compared with row ids to decide which markers
		// are the user's own.
		applicationUserId = sharedPrefrence.getInt("UserId", -1);
		cd = new ConnectionDetector(mainActivity);
		// Built once and reused for every info-window click; showOptionDialog fills in the name
		// and sets the listeners each time before showing it.
		infoWindowOptionDialog = new Dialog(mainActivity);
		infoWindowOptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		infoWindowOptionDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		infoWindowOptionDialog.setContentView(R.layout.info_window_options);
		infoWindowOptionDialog.setTitle("options");
		infoWindowOptionDialog.setCancelable(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("tag", "oncreateview");
		// inflate view
		if (rootView != null) {
			// A view kept from an earlier onCreateView call may still be attached to its old
			// container, so it is detached before a new one is inflated.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
				parent.removeView(rootView);
		}
		try {
			rootView = inflater.inflate(R.layout.activity_map, container, false);
		} catch (InflateException e) {

		}
		mainActivity.showBottomLayout(true);
		// initilize update marker reciever
		IntentFilter filter = new IntentFilter();
		filter.addAction("update_markers");
		updateMarkerReciver = new UpdateMarkerReciever();
		mainActivity.registerReceiver(updateMarkerReciver, filter);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// each onCreateView registers a new receiver
		mainActivity.unregisterReceiver(updateMarkerReciver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!fragmentLoadedWithMap)
			initilizeMap();
	}

	@SuppressLint("NewApi")
	public void initilizeMap() {
		// Looked up through the activity's platform FragmentManager rather than this support
		// fragment's child manager, so it is found only if a platform MapFragment with id map is
		// attached to the activity.
		com.google.android.gms.maps.MapFragment mapFragment = ((com.google.android.gms.maps.MapFragment) mainActivity
				.getFragmentManager().findFragmentById(R.id.map));

		mapFragment.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap map) {
				Log.d("tag", "google map ready");
				googleMap = map;
				googleMap.clear();
				googleMap.getUiSettings().setZoomControlsEnabled(true);
				try {
					// Throws SecurityException when location permission is missing; catching it
					// lets the rest of the map setup go ahead without the my-location layer.
					googleMap.setMyLocationEnabled(true);
				} catch (SecurityException e) {
					e.printStackTrace();
				}
				Cursor cursor = mainActivity.getSelectedMembers();
				googleMap
						.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

							@Override
							public void onCameraChange(CameraPosition arg0) {
								float zoom_level = googleMap.getCameraPosition().zoom;
								// Zoom above 16 switches to hybrid and below 16 to normal; exactly
								// 16 keeps the current type. For example, zooming to 17.2 gives
								// hybrid, and dropping back to 15.9 gives normal.
								if (zoom_level > 16.0f) {
									googleMap
											.setMapType(GoogleMap.MAP_TYPE_HYBRID);
								} else if (zoom_level < 16.0f) {
									googleMap
											.setMapType(GoogleMap.MAP_TYPE_NORMAL);
								}

							}
						});

				// Parsing the stored strings throws if they are not numeric; zoom 14 is the same
				// level that reason-2 broadcasts use.
				CameraPosition cameraPosition = new CameraPosition.Builder()
						.target(new LatLng(Double.parseDouble(latitude),
								Double.parseDouble(longitude))).zoom(14)
						.build();
				googleMap.animateCamera(CameraUpdateFactory
						.newCameraPosition(cameraPosition));
				// Markers are drawn only when the activity returns a cursor; otherwise the map
				// stays empty until a reason-1 broadcast arrives.
				if (cursor != null) {
					updateMarkers(cursor);
				}
				googleMap.setOnInfoWindowClickListener(MapFragment.this);
				googleMap.setInfoWindowAdapter(new MyCustomWindowAdatper());
				fragmentLoadedWithMap = true;
			}
		});
	}

	protected void updateMarkers(Cursor cursor) {
		// Cursors can reach this method before onMapReady has run, for example through a
		// broadcast; those calls draw nothing and are not retried.
		if (googleMap == null) {
			return;
		}
		// Both the map and the id lookup are cleared together, so no stale marker stays on screen
		// or reachable through markers.
		markers.clear();
		googleMap.clear();
		int idIndex = cursor.getColumnIndex("_id");
		int imageIndex = cursor
				.getColumnIndex("image");
		int longIndex = cursor
				.getColumnIndex("longitude");
		int latIndex = cursor
				.getColumnIndex("latitude");
		int firstNameIndex = cursor
				.getColumnIndex("first_name");
		int policyIdIndex = cursor
				.getColumnIndex("share_id");
		int locationTimeIndex = cursor
				.getColumnIndex("location_time");
		byte[] image;
		// Rewinds the cursor before reading so every row is visited, even if the same cursor was
		// read earlier.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			image = cursor.getBlob(imageIndex);
			String latitude = cursor.getString(latIndex);
			String longitude = cursor.getString(longIndex);
			String firstName = cursor.getString(firstNameIndex);
			String locationTime = cursor.getString(locationTimeIndex);
			int policyId = cursor.getInt(policyIdIndex);
			int id = cursor.getInt(idIndex);
			// Skips members whose share_id equals LOCATION_SHARE_DISABLE, except the app user,
			// whose own marker is always shown.
			if (policyId == Container.LOCATION_SHARE_DISABLE && applicationUserId != id) {
				continue;
			}
			Bitmap bitmap;
			// Uses the stored avatar blob when there is one, and falls back to the default user
			// icon resource otherwise.
			if (image != null) {
				bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			} else {
				bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.user_default_icon);
			}
			Bitmap markericon = customMarker(bitmap, firstName);
			// This JSON travels in the marker snippet and is the only per-marker data that
			// onInfoWindowClick and the info-window adapter read back.
			JSONObject json = new JSONObject();
			try {
				json.put("locationTime", locationTime);
				json.put("id", id);
				json.put("firstName", firstName);
				Marker marker = googleMap.addMarker(new MarkerOptions()
						.snippet(json.toString())
						.position(
								new LatLng(Double.parseDouble(latitude),
										Double.parseDouble(longitude)))
						.icon(BitmapDescriptorFactory.fromBitmap(markericon)));
				// The map shows one info window at a time, so after the loop only the last marker
				// added keeps its window open.
				marker.showInfoWindow();
				// If two rows share an id, the later marker replaces the earlier one in this map,
				// while both stay drawn.
				markers.put(id, marker);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Scales the avatar to the size of the marker drawable, ignoring the aspect ratio, then draws
	 * the mask over it with DST_IN. Only pixels where the mask is opaque keep the avatar, with
	 * their alpha multiplied by the mask's alpha. For example, with an 80×100 mask, a 200×200
	 * photo is stretched to 80×100 and cut to the marker shape.
	 */
	private Bitmap customMarker(Bitmap source, String firstname) {
		Bitmap mask = BitmapFactory.decodeResource(getActivity()
				.getResources(), R.drawable.marker);
		Bitmap original = Bitmap.createScaledBitmap(source, mask.getWidth(),
				mask.getHeight(), false);
		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas tempCanvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		tempCanvas.drawBitmap(original, 0, 0, null);
		tempCanvas.drawBitmap(mask, 0, 0, paint);
		paint.setXfermode(null);
		Canvas canvas = new Canvas(result);
		Paint paint1 = new Paint();
		paint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		paint1.setTextSize(14.f);
		paint1.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paint1.setAntiAlias(true);
		paint1.setColor(getResources().getColor(R.color.green_color));
		canvas.drawBitmap(result, 0, 0, new Paint());
		return result;

	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		try {
			// The snippet written in updateMarkers supplies the id and name; if it fails to parse,
			// the exception is logged and no dialog opens.
			JSONObject json = new JSONObject(marker.getSnippet());
			int id = json.getInt("id");
			String firstName = json.getString("firstName");
			infoWindowSelectedId = id;
			infoWindowSelectedName = firstName;
			showOptionDialog();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The listeners are reattached on every show and all point to this fragment's onClick, which
	 * switches on the view id.
	 */
	private void showOptionDialog() {
		LinearLayout location = (LinearLayout) infoWindowOptionDialog
				.findViewById(R.id.llHistory);
		LinearLayout refresh = (LinearLayout) infoWindowOptionDialog
				.findViewById(R.id.llrefresh);
		TextView name = (TextView) infoWindowOptionDialog
				.findViewById(R.id.textView1);
		ImageView close = (ImageView) infoWindowOptionDialog
				.findViewById(R.id.imageView1);
		name.setText(infoWindowSelectedName);
		location.setOnClickListener(this);
		refresh.setOnClickListener(this);
		close.setOnClickListener(this);
		infoWindowOptionDialog.show();
	}

	public void refreshAlertDialog() {
		// The id and name are copied into finals so the pending request keeps this member even if
		// another info window is clicked before Yes is pressed.
		final int id = infoWindowSelectedId;
		final String firstName = infoWindowSelectedName;
		// Refreshing the app user's own marker only shows a toast; no request is sent.
		if (applicationUserId == id) {
			Toast.makeText(mainActivity, "Your location is auto updated.",
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder refresh_alert_dialog = new AlertDialog.Builder(mainActivity);
			refresh_alert_dialog.setTitle("Update Location");
			refresh_alert_dialog.setMessage("Looking for current Location of "
					+ firstName);
			refresh_alert_dialog.setPositiveButton(android.R.string.yes,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Connectivity is checked when Yes is pressed, not when the dialog
							// opens.
							if (cd.isConnectingToInternet()) {
								new RefreshClickedMemberLocation(id, firstName)
										.execute();
							} else {
								Toast.makeText(mainActivity,
										"Not connected to Internet",
										Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						}
					});
			refresh_alert_dialog.setNegativeButton(android.R.string.no,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			refresh_alert_dialog.show();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.llHistory: {
			// Each option first dismisses the options dialog; the history screen receives the
			// selected member's id and name as extras.
			infoWindowOptionDialog.dismiss();
			Intent intent = new Intent(mainActivity,
					ActivityLocationHistory.class);
			intent.putExtra("user_id", infoWindowSelectedId);
			intent.putExtra("name", infoWindowSelectedName);
			startActivity(intent);
			mainActivity.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		}
		case R.id.llrefresh: {
			infoWindowOptionDialog.dismiss();
			refreshAlertDialog();
			break;
		}
		case R.id.imageView1: {
			infoWindowOptionDialog.dismiss();
			break;
		}
		}

	}

	/**
	 * Reverse-geocodes one marker's position and writes the resulting address lines back into that
	 * marker's snippet.
	 */
	private class GeoTask extends AsyncTask<Void, Void, Void> {
		double dlat;
		double dlon;
		Marker marker;
		String address1 = "Updating Address..(plz wait.)",
				address2 = "Updating Address..(plz wait.)";

		public GeoTask(Marker marker) {
			super();
			this.marker = marker;
			// Coordinates are read in the constructor, on the calling thread, because
			// doInBackground must not touch the Marker, which the maps library requires to be used
			// on the main thread.
			dlat = marker.getPosition().latitude;
			dlon = marker.getPosition().longitude;
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Asks for at most one result and stores it in the fragment-wide addresses field.
				// With no result, or on IOException, both lines keep the placeholder text.
				addresses = geocoder.getFromLocation(dlat, dlon, 1);
				if (addresses.size() > 0) {
					String add1 = addresses.get(0).getAddressLine(0);
					String add3 = addresses.get(0).getAddressLine(1);
					String add4 = addresses.get(0).getAddressLine(2);
					address1 = add1;
					// an address of fewer lines has null for the missing ones
					address2 = (add3 == null ? "" : add3) + (add4 == null ? "" : add4);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				JSONObject json = new JSONObject(marker.getSnippet());
				// The placeholder is written as well when geocoding fails, so the snippet then
				// holds address1 and the adapter does not start another lookup for this marker.
				json.put("address1", address1);
				json.put("address2", address2);
				marker.setSnippet(json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (marker != null && marker.isInfoWindowShown() == true) {
				// An info window is drawn as a static image, so hiding and showing it again makes
				// the adapter rebuild its contents with the new address.
				marker.hideInfoWindow();
				marker.showInfoWindow();
			}
		}
	}

	private class UpdateMarkerReciever extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if ("update_markers".equals(intent.getAction())) {
					// A missing reason reads as 0 and falls through to the default, which does
					// nothing.
					int reason = intent.getIntExtra("reason",
							0);
					switch (reason) {
					case 1: {
						// Reason 1 redraws every marker from a fresh selected-members cursor.
						Cursor cursor = mainActivity.getSelectedMembers();
						updateMarkers(cursor);
						break;
					}
					case 2: {
						// Reason 2 needs latitude and longitude extras that parse as doubles. It
						// pans to them at zoom 14 and opens the info window of that user's marker
						// if one exists.
						String lat = intent.getStringExtra("latitude");
						String _long = intent.getStringExtra("longitude");
						int userId = intent.getIntExtra("userId", -1);
						Log.d("tag", userId + " user id");
						// the map may not be ready yet
						if (googleMap == null) {
							break;
						}
						Marker marker = markers.get(userId);
						CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(new LatLng(Double.parseDouble(lat),
										Double.parseDouble(_long))).zoom(14f)
								.build();
						googleMap.animateCamera(CameraUpdateFactory
								.newCameraPosition(cameraPosition));
						if (marker != null) {
							Log.d("data", "marker not null ");
							marker.showInfoWindow();
						}
						break;
					}
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Supplies only the inner contents of the info window; getInfoWindow returns null so the map
	 * keeps its default frame.
	 */
	private class MyCustomWindowAdatper implements GoogleMap.InfoWindowAdapter {

		LayoutInflater layoutInflater = mainActivity.getLayoutInflater();
		/**
		 * One view is inflated once and refilled for every marker, so each call resets every field
		 * to avoid showing the previous marker's text.
		 */
		View inflatingView = layoutInflater.inflate(R.layout.info_window, null);

		MyCustomWindowAdatper() {
		}

		@Override
		public View getInfoContents(Marker marker) {
			TextView address1 = (TextView) inflatingView
					.findViewById(R.id.address1);
			TextView address2 = (TextView) inflatingView
					.findViewById(R.id.address2);
			TextView tvTime = (TextView) inflatingView.findViewById(R.id.tvTime);
			TextView firstName = (TextView) inflatingView
					.findViewById(R.id.tvMapFirstName);
			try {
				JSONObject json = new JSONObject(marker.getSnippet());
				String time = json.getString("locationTime");
				String _firstName = json.getString("firstName");
				tvTime.setText(time);
				firstName.setText(_firstName);
				address1.setText("Updating Address..(plz wait.)");
				address2.setText("Updating Address..(plz wait.)");
				// The first time a marker's window is shown, a GeoTask starts; its completion
				// re-shows the window, and on that second call the snippet already holds both
				// address keys.
				if (!json.has("address1")) {
					new GeoTask(marker).execute();
				} else {
					String address_one = json.getString("address1");
					String address_two = json.getString("address2");
					address1.setText(address_one);
					address2.setText(address_two);
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return inflatingView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;

		}
	}

	/**
	 * Posts a refresh request for one member, then shows a countdown while waiting for an updated
	 * location to be recorded in GCMNotificationIntentService.
	 */
	public class RefreshClickedMemberLocation extends
			AsyncTask<Void, Integer, Void> {

		HttpPost httpPost;
		List<NameValuePair> queryParam;
		HttpClient httpClient;
		HttpResponse httpResponse;
		int id;
		String resString;
		String nameOfFriend;
		ProgressDialog pd;

		public RefreshClickedMemberLocation(int idd, String nameOfFriend) {
			super();
			httpPost = new HttpPost(Container.REFRESH_LOCATION_URL);
			this.id = idd;
			queryParam = new ArrayList<NameValuePair>();
			this.nameOfFriend = nameOfFriend;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(mainActivity);
			pd.setTitle("Please Wait.....");
			pd.setMessage("Trying to connect " + nameOfFriend);
			// Back and outside taps cannot cancel the dialog; the Minimize button only dismisses
			// it, and the task keeps running to the end.
			pd.setCancelable(false);
			pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Minimize",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			pd.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Shows the seconds remaining, counting down from 30 to 1, as published by the wait
			// loop.
			pd.setMessage("Trying to connect " + nameOfFriend + " " + values[0]
					+ " s");

		}

		@Override
		protected Void doInBackground(Void... params) {
			queryParam.add(new BasicNameValuePair("requestForUpdatedLocation",
					"yes"));
			queryParam.add(new BasicNameValuePair("userID", "" + id));
			queryParam.add(new BasicNameValuePair("requestFromDeviceID",
					userDeviceID + ""));
			StringBuilder stringBuilder = new StringBuilder();
			try {
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				HttpParams httpParams = new BasicHttpParams();
				// This sets only the connection timeout, 30000 ms; reading the response has no
				// limit set here.
				HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
				httpClient = new DefaultHttpClient(httpParams);
				httpResponse = httpClient.execute(httpPost);
				InputStream is = httpResponse.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String data = null;
				while ((data = br.readLine()) != null) {
					stringBuilder.append(data);
				}
				String res = stringBuilder.toString();
				JSONObject json = new JSONObject(res);
				// Any failure in the request or the JSON parsing is logged, and the wait loop
				// below still runs.
				resString = json.getString("response");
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
			}
			// wait up to 30 seconds for the updated location to arrive
			int sleeptime = 30;
			// Sleeps first and checks afterwards, so success is noticed on whole-second ticks. For
			// example, if both fields are set at 4.5 s, the check after the fifth sleep returns,
			// after progress has shown 30 down to 26. An interrupt ends the wait early.
			while (sleeptime > 0) {
				try {
					Thread.sleep(1000);
					publishProgress(sleeptime);
					if (GCMNotificationIntentService.MOVING_USER_UPDATED_LATITUDE != null
							&& GCMNotificationIntentService.MOVING_USER_UPDATED_LONGITUDE != null)
						return null;
					sleeptime--;
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			pd.dismiss();
			// The same non-null test as the wait loop decides between the two messages, whether
			// the loop returned early or ran out.
			if (GCMNotificationIntentService.MOVING_USER_UPDATED_LATITUDE != null
					&& GCMNotificationIntentService.MOVING_USER_UPDATED_LONGITUDE != null) {
				Toast.makeText(mainActivity,
						nameOfFriend + "'s Location updated successfully.",
						Toast.LENGTH_LONG).show();
				// Both static fields are reset after a success so that the next refresh request
				// starts waiting from null.
				GCMNotificationIntentService.MOVING_USER_UPDATED_LONGITUDE = null;
				GCMNotificationIntentService.MOVING_USER_UPDATED_LATITUDE = null;
			} else {
				Toast.makeText(
						mainActivity,
						nameOfFriend
								+ " has either turned off GPS or Not connected to Internet or logged out from device",
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
