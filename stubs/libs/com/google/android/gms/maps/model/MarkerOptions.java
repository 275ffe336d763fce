// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions: keeps what is set.
package com.google.android.gms.maps.model;

/**
 * Keeps only position, snippet and icon, unlike the fuller Play services class.
 */
public final class MarkerOptions {

	private LatLng position;
	private String snippet;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
