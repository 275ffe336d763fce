/*
 * Keeps one LocationListener registered with both the GPS and network providers at a single shared
 * interval. Each fix from either provider is saved to "MyPref" and posted in the background. A
 * refresh request sends those same saved coordinates, so the answer reflects the last fix, not a
 * new reading. Bound clients reach the instance through LocalBinder and can call
 * updateLocationTimeInterval(true) after the interval setting changes. Uploads run as AsyncTasks
 * whose replies are not read.
 */
package com.gallatro.gpstracker.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.gallatro.gpstracker.LocatorApplication;
import com.gallatro.gpstracker.utils.Container;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Requests location updates at the interval chosen in ActivityAccount, keeps the last fix in the
 * "MyPref" preferences and posts each fix to the server (LocationUpdated). Started with
 * "startedFromGCMService", it answers another member's refresh request (RefreshLocationResponse).
 */
public class GPSTrackerService extends Service implements LocationListener {

	private final IBinder mBinder = new LocalBinder();
	private LocationManager locationManager;
	private SharedPreferences prefs;
	private SharedPreferences.Editor edit;

	/**
	 * Lets a bound client get this service object directly, for example to re-request updates at a
	 * new interval.
	 */
	public class LocalBinder extends Binder {
		public GPSTrackerService getServerInstance() {
			return GPSTrackerService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// prefs and edit are created before updateLocationTimeInterval reads "time_interval". The
		// false argument fits because no updates are registered yet.
		prefs = getSharedPreferences("MyPref", MODE_PRIVATE);
		edit = prefs.edit();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		updateLocationTimeInterval(false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without the flag, only gets the default start handling.
		if (intent != null
				&& intent.getBooleanExtra("startedFromGCMService", false)) {
			// Sends the stored fix, or "0.0" and "0.0" if no fix has arrived yet, together with
			// the asking device's id taken from the intent.
			List<NameValuePair> queryParam = getLocationParams(
					prefs.getString("latitude", "0.0"),
					prefs.getString("longitude", "0.0"));
			queryParam.add(new BasicNameValuePair("refreshedLocation", "yes"));
			queryParam.add(new BasicNameValuePair("requestFromDeviceID",
					intent.getStringExtra("requestFromDeviceID")));
			new PostLocation(Container.REFRESH_LOCATION_RESPONSE_URL,
					queryParam).execute();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Requests updates from the GPS and network providers at the interval in pref
	 * "time_interval"; with removeOldUpdates the running request is dropped first.
	 */
	public void updateLocationTimeInterval(boolean removeOldUpdates) {
		// Maps the stored code to minutes: "1" is 15, "2" is 30, "4" is 120, "5" is 300 and "6" is
		// 720. "3", a missing value and any other string all keep 60. For example, "2" gives 30 *
		// 60 * 1000 = 1,800,000 ms.
		String timeInterval = prefs.getString("time_interval", "3");
		long minutes = 60;
		if ("1".equals(timeInterval)) {
			minutes = 15;
		} else if ("2".equals(timeInterval)) {
			minutes = 30;
		} else if ("4".equals(timeInterval)) {
			minutes = 120;
		} else if ("5".equals(timeInterval)) {
			minutes = 300;
		} else if ("6".equals(timeInterval)) {
			minutes = 720;
		}
		try {
			if (removeOldUpdates) {
				// Clears this listener's requests on both providers before they are made again.
				locationManager.removeUpdates(this);
			}
			// The minimum distance is 0, so only the time interval limits how often updates
			// arrive.
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, minutes * 60 * 1000, 0, this);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, minutes * 60 * 1000, 0,
					this);
		} catch (SecurityException e) {
			// If location permission is missing, the exception skips any request not yet made, and
			// the service gets no fixes from those providers.
			e.printStackTrace();
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		String latitude = String.valueOf(location.getLatitude());
		String longitude = String.valueOf(location.getLongitude());
		edit.putString("latitude", latitude);
		edit.putString("longitude", longitude);
		// commit writes synchronously, so the stored fix is current before the upload starts and
		// before any refresh request reads it.
		edit.commit();
		List<NameValuePair> queryParam = getLocationParams(latitude, longitude);
		queryParam.add(new BasicNameValuePair("locationUpdated", "yes"));
		new PostLocation(Container.LOCATION_UPDATED_URL, queryParam).execute();
	}

	private List<NameValuePair> getLocationParams(String latitude,
			String longitude) {
		List<NameValuePair> queryParam = new ArrayList<NameValuePair>();
		// userID comes from the "UserId" preference, and is 0 when none has been saved.
		queryParam.add(new BasicNameValuePair("userID", String.valueOf(prefs
				.getInt("UserId", 0))));
		queryParam.add(new BasicNameValuePair("latitude", latitude));
		queryParam.add(new BasicNameValuePair("longitude", longitude));
		// location_time is the device's local clock formatted by LocatorApplication, not the time
		// carried by the fix.
		queryParam.add(new BasicNameValuePair("location_time",
				((LocatorApplication) getApplication()).getSystemCurrentTime()));
		return queryParam;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the listener from both providers, so no more fixes or uploads happen after
		// the service stops.
		locationManager.removeUpdates(this);
	}

	/**
	 * Sends one POST per instance. The client is built on the caller's thread, while the form body
	 * is encoded and sent in doInBackground.
	 */
	private class PostLocation extends AsyncTask<Void, Void, Void> {

		private DefaultHttpClient httpClient;
		private HttpParams httpParameters = new BasicHttpParams();
		private int timeoutConnection = 5000;
		private HttpPost httpPost;
		private List<NameValuePair> queryParam;

		public PostLocation(String url, List<NameValuePair> queryParam) {
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			httpClient = new DefaultHttpClient();
			httpClient.setParams(httpParameters);
			httpPost = new HttpPost(url);
			this.queryParam = queryParam;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The server's reply is not read. Any failure is only logged, and that fix is not
				// sent again.
				httpPost.setEntity(new UrlEncodedFormEntity(queryParam));
				httpClient.execute(httpPost);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
