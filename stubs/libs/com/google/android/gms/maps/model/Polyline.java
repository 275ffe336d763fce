// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline: the line a GoogleMap
// drew from its options, with the points those options held at that moment.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<LatLng> points;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.getPoints());
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
