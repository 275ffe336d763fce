// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker: keeps its position,
// snippet and icon; showInfoWindow asks the map's info-window adapter for the window (or, when that
// gives none, its contents), keeps the view and marks the window shown.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private String snippet;
	private boolean infoWindowShown;
	private View infoWindowView;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.getPosition();
		snippet = options.getSnippet();
		icon = options.getIcon();
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void showInfoWindow() {
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		infoWindowView = null;
		if (adapter != null) {
			infoWindowView = adapter.getInfoWindow(this);
			if (infoWindowView == null) {
				infoWindowView = adapter.getInfoContents(this);
			}
		}
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
		infoWindowView = null;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	// The view the adapter gave at the last showInfoWindow (null without an adapter or when hidden).
	public View getInfoWindowView() {
		return infoWindowView;
	}
}
