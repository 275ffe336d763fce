/*
 * Draws one user's stored location history on a Google map. Each stored point gets a marker and
 * joins a single green geodesic polyline, and the camera zooms to the first point. The user ID
 * comes from the intent extra "id" in onCreate and is used once the map is ready asynchronously.
 * The history datasource is opened inside that callback and closed in onDestroy. Camera changes
 * switch between hybrid and normal map types around zoom 16.
 */
package com.gallatro.gpstracker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.gallatro.gpstracker.database.LocationHistoryDatasource;

public class ActivityMapLocationHistory extends Activity implements
		OnCameraChangeListener, OnClickListener {

	private GoogleMap googleMap;
	private PolylineOptions options;
	private LocationHistoryDatasource locationHistoryDatasource;
	private int userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_location_history);

		LinearLayout backLayout = (LinearLayout) findViewById(R.id.setting_back_layout);
		Intent intent = getIntent();
		// The user ID is -1 when the launching intent has no "id" extra.
		userId = intent.getIntExtra("id", -1);
		int colorCode = Color.parseColor("#FF1c6b09");
		// The polyline options are built once here. onMapReady appends every point before adding
		// the line, so all points form one continuous path.
		options = new PolylineOptions().width(5).color(colorCode).geodesic(true);
		locationHistoryDatasource = new LocationHistoryDatasource(this);
		backLayout.setOnClickListener(this);
		initilizeMap();
	}

	/**
	 * The map loads asynchronously, so the datasource is opened and queried only inside
	 * onMapReady.
	 */
	private void initilizeMap() {
		if (googleMap == null) {
			com.google.android.gms.maps.MapFragment ma = (com.google.android.gms.maps.MapFragment) getFragmentManager()
					.findFragmentById(R.id.mapRoute);
			ma.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap gMap) {
					googleMap = gMap;
					googleMap.getUiSettings().setZoomControlsEnabled(true);
					locationHistoryDatasource.open();
					// Rows are drawn in the order get returns them, and the first row becomes the
					// camera target. A non-numeric latitude or longitude string makes
					// Double.valueOf throw NumberFormatException.
					Cursor cursor = locationHistoryDatasource.get(userId);
					int latIndex = cursor.getColumnIndex("latitude");
					int longIndex = cursor.getColumnIndex("longitude");
					String lat = "", _long = "";
					double doubLat, doubLong;
					LatLng latlng;
					String firstLat = "", firstLong = "";
					while (cursor.moveToNext()) {
						lat = cursor.getString(latIndex);
						_long = cursor.getString(longIndex);
						doubLat = Double.valueOf(lat).doubleValue();
						doubLong = Double.valueOf(_long).doubleValue();
						latlng = new LatLng(doubLat, doubLong);
						if (cursor.isFirst()) {
							firstLat = lat;
							firstLong = _long;
						}
						googleMap.addMarker(new MarkerOptions().position(latlng));
						options.add(latlng);
					}
					cursor.close();
					// The zoom listener is registered only after the markers are placed.
					googleMap.setOnCameraChangeListener(ActivityMapLocationHistory.this);
					googleMap.addPolyline(options);
					// no history: nothing to center the camera on
					if (!firstLat.isEmpty()) {
						CameraPosition cameraPosition = new CameraPosition.Builder()
								.target(
										new LatLng(Double.parseDouble(firstLat),
												Double.parseDouble(firstLong)))
								.zoom(14f).build();
						googleMap.animateCamera(CameraUpdateFactory
								.newCameraPosition(cameraPosition));
					}
				}
			});
		}
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		float zoom_level = googleMap.getCameraPosition().zoom;
		if (zoom_level > 16)
			googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		else if (zoom_level < 16)
			googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.setting_back_layout:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationHistoryDatasource.close();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
