/*
 * Checks the home map's member markers and info window, location-sharing policies, and a member's
 * location history with its route map. Positions and policy changes are posted as server actions.
 * Markers are identified by the firstName in each marker's JSON snippet, read by name(). map()
 * obtains the GoogleMap asynchronously, and the tests then poll markers with waitUntil. Each test
 * signs up "Ann" under the instance's number before logging in with it.
 */
package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.FragmentLifecycleCallbacks;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map of a circle's members and a member's location history. */
public class MapTest extends AppHarness {

	/**
	 * Fresh for every test because JUnit builds a new instance per test method, so each test's Ann
	 * has a distinct number.
	 */
	private final String number = international(newNationalNumber());

	@Test
	public void membersAreMarkedAndTheirInfoWindowOpensOptions() {
		int me = signUp();
		int ben = peer("Ben");
		join(circleOf(me), ben, numberOf(ben));
		// Ben moves before login, so the first marker load already holds his position.
		moves(ben, "51.5", "-0.12", "02-Jan-2026 09:30 am");
		MainActivity home = login(number, "secret1");

		GoogleMap map = map(home, R.id.map);
		// Markers arrive asynchronously, so the test waits until exactly Ann and Ben are marked.
		waitUntil(() -> names(map).equals(set("Ann", "Ben")));
		Marker marker = marker(map, "Ben");
		assertEquals(new LatLng(51.5, -0.12), marker.getPosition());
		marker.showInfoWindow();
		// The info window shows the time string exactly as posted.
		assertEquals("02-Jan-2026 09:30 am", text(marker.getInfoWindowView(), R.id.tvTime));
		// the address comes from the device's Geocoder, which knows none under Robolectric
		waitUntil(() -> marker.getSnippet().contains("address1"));
		// With no address found, the placeholder text stays in the address1 field.
		assertEquals("Updating Address..(plz wait.)", text(marker.getInfoWindowView(), R.id.address1));

		map.getOnInfoWindowClickListener().onInfoWindowClick(marker);
		Dialog options = ShadowDialog.getLatestDialog();
		assertTrue(options.isShowing());
		// The options dialog is titled with the tapped member's first name.
		assertEquals("Ben", text(options.getWindow().getDecorView(), R.id.textView1));
	}

	@Test
	public void mapKeepsOneMarkerReceiverAcrossTabsAndBearsATapBeforeItIsReady() {
		signUp();
		MainActivity home = login(number, "secret1");
		FragmentTabHost tabs = (FragmentTabHost) home.findViewById(android.R.id.tabhost);
		// Switching to another tab and back recreates the map fragment's view. Exactly one
		// UpdateMarkerReciever must remain registered afterwards.
		tabs.setCurrentTab(1);
		idle();
		tabs.setCurrentTab(0);
		idle();
		assertEquals(1, markerReceivers());

		// on a second home screen, a member tap's broadcast arrives before the map is handed out
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create();
		// The callback fires on every fragment view creation in this manager. false keeps it from
		// firing for nested child fragments.
		second.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle state) {
				// Reason 2 carries the member's coordinates as strings. setPackage keeps the
				// broadcast inside the app.
				app.sendBroadcast(new Intent("update_markers").setPackage(app.getPackageName()).putExtra("reason", 2)
						.putExtra("latitude", "51.5").putExtra("longitude", "-0.12").putExtra("userId", myUserId()));
			}
		}, false);
		second.start().postCreate(null).resume().visible();
		// One receiver per home screen: the early broadcast must neither crash the second screen
		// nor stop it registering its own receiver.
		assertEquals(2, markerReceivers());
	}

	@Test
	public void policyTwoHidesOthersButNotSelf() {
		int me = signUp();
		int ben = peer("Ben");
		int cat = peer("Cat");
		int circle = circleOf(me);
		join(circle, ben, numberOf(ben));
		join(circle, cat, numberOf(cat));
		setPolicy(circle, cat, 2);
		// Cat and Ann both use policy 2, but only Cat is expected to disappear, because the user
		// always sees her own marker.
		setPolicy(circle, me, 2);
		MainActivity home = login(number, "secret1");

		GoogleMap map = map(home, R.id.map);
		waitUntil(() -> names(map).equals(set("Ann", "Ben")));

		setPolicy(circle, ben, 2);
		// The policy change for Ben reaches this device only by push, so the map updates after
		// delivery.
		deliverPushes();
		waitUntil(() -> names(map).equals(set("Ann")));
	}

	@Test
	public void historyListsMovesNewestFirstShowsTheRouteAndDeletes() {
		int me = signUp();
		int ben = peer("Ben");
		join(circleOf(me), ben, numberOf(ben));
		MainActivity home = login(number, "secret1");
		// These moves happen after login, so they reach the device through the pushes delivered
		// next.
		moves(ben, "51.5", "-0.12", "02-Jan-2026 09:00 am");
		moves(ben, "51.6", "-0.13", "02-Jan-2026 09:15 am");
		deliverPushes();

		GoogleMap map = map(home, R.id.map);
		waitUntil(() -> names(map).contains("Ben"));
		map.getOnInfoWindowClickListener().onInfoWindowClick(marker(map, "Ben"));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.llHistory));
		ActivityLocationHistory history = next(home, ActivityLocationHistory.class);
		ListView list = (ListView) history.findViewById(R.id.lvLocationHistory);
		waitUntil(() -> list.getAdapter().getCount() == 2);
		// History is newest first: row 0 is the second move.
		assertEquals("02-Jan-2026 09:15 am", text(list.getAdapter().getView(0, null, list), R.id.tvTimeLocation));
		// Row 1 is the older move, shown with its latitude as posted.
		assertEquals("51.5", text(list.getAdapter().getView(1, null, list), R.id.tvLat));

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ActivityMapLocationHistory route = next(history, ActivityMapLocationHistory.class);
		GoogleMap routeMap = map(route, R.id.mapRoute);
		waitUntil(() -> routeMap.getPolylines().size() == 1);
		assertEquals(2, routeMap.getMarkers().size());
		// The polyline runs in list order, newest point first, and two markers mark the points.
		assertEquals(Arrays.asList(new LatLng(51.6, -0.13), new LatLng(51.5, -0.12)),
				routeMap.getPolylines().get(0).getPoints());

		click(history, R.id.ivDeleteHistory);
		// Deleting empties the adapter at once. Reopening with the same intent then finds no
		// history on the server.
		assertEquals(0, list.getAdapter().getCount());
		open(ActivityLocationHistory.class, history.getIntent());
		waitUntil(() -> "No History found.".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ------------------------------------------------------------ helpers

	/** The app user "Ann", signed up on the backend (not yet logged in on this device). */
	private int signUp() {
		return signUp("Ann", number);
	}

	/** The user's phone reports a new position, as GPSTrackerService posts it. */
	private static void moves(int userId, String latitude, String longitude, String time) {
		// The time string is stored and shown verbatim by the info window and the history list.
		post("LocationUpdated", "locationUpdated", "yes", "userID", String.valueOf(userId), "latitude", latitude,
				"longitude", longitude, "location_time", time);
	}

	/** The user's phone changes its location sharing for the circle. */
	private static void setPolicy(int circleId, int userId, int policyId) {
		post("PolicyChange", "locationSharingPolicyChanged", "yes", "circleID", String.valueOf(circleId), "userID",
				String.valueOf(userId), "policyID", String.valueOf(policyId));
	}

	/** The GoogleMap the screen's map fragment hands out. */
	private static GoogleMap map(Activity screen, int id) {
		// A one-element array holds the map because the callback lambda cannot assign a local
		// variable. The fragment comes from the framework fragment manager, not the support one.
		GoogleMap[] map = new GoogleMap[1];
		((com.google.android.gms.maps.MapFragment) screen.getFragmentManager().findFragmentById(id))
				.getMapAsync(m -> map[0] = m);
		waitUntil(() -> map[0] != null);
		return map[0];
	}

	private static Set<String> names(GoogleMap map) {
		Set<String> names = new HashSet<String>();
		for (Marker marker : map.getMarkers())
			names.add(name(marker));
		return names;
	}

	private static String name(Marker marker) {
		try {
			// A snippet that is not JSON with a firstName fails the test instead of returning a
			// name.
			return new JSONObject(marker.getSnippet()).getString("firstName");
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	private static Marker marker(GoogleMap map, String name) {
		for (Marker marker : map.getMarkers())
			if (name(marker).equals(name))
				return marker;
		throw new AssertionError("no marker for " + name);
	}

	private long markerReceivers() {
		// Receivers are counted by class simple name among all receivers registered on the app.
		return shadowOf(app).getRegisteredReceivers().stream()
				.filter(r -> r.broadcastReceiver.getClass().getSimpleName().equals("UpdateMarkerReciever")).count();
	}

	private static Set<String> set(String... names) {
		return new HashSet<String>(Arrays.asList(names));
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void click(View view) {
		// assertTrue requires the view to have a click listener. idle then runs what the click
		// posted.
		assertTrue(view.performClick());
		idle();
	}
}
