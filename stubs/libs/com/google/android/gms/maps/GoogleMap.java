// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: draws nothing, keeps its
// markers, polylines, camera position, map type, UI settings, listeners and info-window adapter so a
// run can read them back. animateCamera moves the camera at once and tells the camera-change listener.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
	private int mapType = MAP_TYPE_NORMAL;
	private OnCameraChangeListener onCameraChangeListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap() {
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	// The stand-in shows no location dot; the call only has to be accepted.
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/**
	 * This getter, like those for the info-window listener and the adapter, has no counterpart in
	 * the SDK's GoogleMap, which only accepts them.
	 */
	public OnCameraChangeListener getOnCameraChangeListener() {
		return onCameraChangeListener;
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void animateCamera(CameraUpdate update) {
		cameraPosition = update.position;
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	/**
	 * The SDK's GoogleMap gives no list of its markers; this returns the live list, so adding to
	 * or removing from it changes the map's markers.
	 */
	public List<Marker> getMarkers() {
		return markers;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return onInfoWindowClickListener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}
}
