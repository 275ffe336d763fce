/*
 * These tests drive location tracking against the in-memory backend. aliceWithBob logs in a user
 * whose circle already holds a peer with a position. Each test then posts fixes or refresh
 * requests over HTTP, moves pushes from the backend's outbox into the app with deliverPushes, and
 * checks the app's SQLite rows, notifications, toasts and LocationManager requests. Pushes
 * addressed to the peer are not delivered to any app; they are read straight from his outbox with
 * awaitPush.
 */
package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.LocationManager;

import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;
import com.gallatro.gpstracker.services.GPSTrackerService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tracking my location, other members' moves, refreshing a member's location. */
public class TrackingTest extends AppHarness {

	/**
	 * One fixed location_time is sent with every posted fix, so a test can compare the stored user
	 * row against it exactly.
	 */
	private static final String TIME = "01-Jan-2026 10:00 am";
	private int bob;

	/** Alice logs in with Bob, who has a position, already a member of her circle. */
	private MainActivity aliceWithBob() {
		bob = peer("Bob");
		// Bob's fix is posted before Alice exists and before he shares her circle, so no
		// member_moved push reaches her. His position comes down later with the member rows in her
		// login reply.
		moveBob("48.85", "2.35");
		String number = international(newNationalNumber());
		post("SignUp", "requestForSignUp", "yes", "firstName", "Alice", "lastName", "Tester", "email",
				"alice@example.org", "password", "secret1", "contact_no", number, "imagePath",
				backend.serverUrl() + "locator_userimages/" + number + ".jpg");
		// Bob joins Alice's circle before she logs in, so the login reply already lists him as a
		// member.
		join(circleOf(backend.userIdOf(number)), bob, numberOf(bob));
		MainActivity home = login(number, "secret1");
		// Alice's login sends pushes to her mates' devices, such as the device-updated one.
		// Draining Bob's outbox here means later awaitPush calls only see pushes caused by the
		// test itself.
		backend.takePushes(deviceOf(bob));
		return home;
	}

	/** Bob's phone posts a fix, as its GPSTrackerService would. */
	private void moveBob(String latitude, String longitude) {
		post("LocationUpdated", "locationUpdated", "yes", "userID", "" + bob, "latitude", latitude, "longitude",
				longitude, "location_time", TIME);
	}

	/** Waits for a push of that kind in the device's outbox, dropping others. */
	private static Map<String, String> awaitPush(String device, String kind) {
		// The one-element array lets the lambda store the match, because locals captured by a
		// lambda must be effectively final.
		Object[] found = new Object[1];
		waitUntil(() -> {
			// takePushes removes the whole outbox, so pushes of other kinds are lost for good. If
			// several matching pushes arrive in one batch, the last one wins.
			for (Map<String, String> push : backend.takePushes(device))
				if (kind.equals(push.get("SM")))
					found[0] = push;
			return found[0] != null;
		});
		@SuppressWarnings("unchecked")
		Map<String, String> push = (Map<String, String>) found[0];
		return push;
	}

	/** The first row of a query on the app's database, its columns joined by spaces; null if none. */
	private String row(String sql, int arg) {
		// Each call opens a fresh helper on the app's database, and try-with-resources closes both
		// the cursor and the helper.
		try (LocatorSqliteOpenHelper helper = new LocatorSqliteOpenHelper(app);
				Cursor cursor = helper.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(arg) })) {
			// Returning null for no row lets callers poll with "!= null" until a push has been
			// written.
			if (!cursor.moveToFirst())
				return null;
			// Columns are joined by single spaces. For example, latitude 51.5 and longitude -0.12
			// read back as "51.5 -0.12".
			StringBuilder text = new StringBuilder(cursor.getString(0));
			for (int i = 1; i < cursor.getColumnCount(); i++)
				text.append(' ').append(cursor.getString(i));
			return text.toString();
		}
	}

	private long period(String provider) {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Exactly one request must exist per provider, so a new interval has to replace the old
		// request rather than add a second one.
		assertEquals(1, shadowOf(manager).getLocationRequests(provider).size());
		return shadowOf(manager).getLocationRequests(provider).get(0).getIntervalMillis();
	}

	@Test
	public void myFixIsPostedToMembersAndEchoedIntoMyHistory() throws Exception {
		aliceWithBob();
		assertNotNull(tracker);
		gpsFix(51.5, -0.12);
		// Pushes are delivered on every round because my own fix reaches location_history only
		// through the member_moved push that the backend also sends back to my device.
		waitUntil(() -> {
			deliverPushes();
			return row("SELECT latitude, longitude FROM location_history WHERE user_id = ?", myUserId()) != null;
		});
		assertEquals("51.5 -0.12", row("SELECT latitude, longitude FROM location_history WHERE user_id = ?", myUserId()));
		// moving_member_data is a JSON array holding one object; the key "new_lattitude" is
		// matched as the backend spells it.
		JSONObject moved = new JSONArray(awaitPush(deviceOf(bob), "member_moved").get("moving_member_data"))
				.getJSONObject(0);
		assertEquals(myUserId(), moved.optInt("moving_user_id"));
		assertEquals("51.5", moved.optString("new_lattitude"));
	}

	@Test
	public void aMembersMoveUpdatesTheirRowHistoryAndNotifies() {
		aliceWithBob();
		moveBob("40.7", "-74.0");
		deliverPushes();
		assertEquals("40.7 -74.0 " + TIME, row("SELECT latitude, longitude, location_time FROM user WHERE _id = ?", bob));
		assertEquals("40.7 -74.0", row("SELECT latitude, longitude FROM location_history WHERE user_id = ?", bob));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Index 0 requires the move notification to be the first one this test has posted.
		assertEquals("Bob Moved.", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void eachIntervalChoiceReRequestsUpdatesAtItsPeriod() {
		signUpAndLogin("Carol");
		// Before any choice is made, updates are requested every 60 minutes (3,600,000 ms).
		assertEquals(60 * 60000L, period(LocationManager.GPS_PROVIDER));
		ActivityAccount account = open(ActivityAccount.class);
		// The choices line up with the minutes array, and choice i is stored as time_interval i+1.
		// For example, thirty_min is stored as "2" and gives 30 × 60000 = 1,800,000 ms on both
		// providers.
		int[] choices = { R.id.fifteen_min, R.id.thirty_min, R.id.one_hour, R.id.two_hour, R.id.five_hour,
				R.id.twelve_hour };
		long[] minutes = { 15, 30, 60, 120, 300, 720 };
		for (int i = 0; i < choices.length; i++) {
			click(account, R.id.location_update);
			ShadowDialog.getLatestDialog().findViewById(choices[i]).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btnOk_locationupdate).performClick();
			assertEquals(String.valueOf(i + 1), prefs().getString("time_interval", null));
			assertEquals(minutes[i] * 60000L, period(LocationManager.GPS_PROVIDER));
			assertEquals(minutes[i] * 60000L, period(LocationManager.NETWORK_PROVIDER));
		}
	}

	/** Map info window of Bob -> options -> refresh -> yes. */
	private void refreshBob(MainActivity home) {
		// getMapAsync hands the map to the callback, and the one-element array keeps it for the
		// polling loop below.
		GoogleMap[] map = new GoogleMap[1];
		((com.google.android.gms.maps.MapFragment) home.getFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(ready -> map[0] = ready);
		Marker[] marker = new Marker[1];
		waitUntil(() -> {
			for (Marker each : map[0].getMarkers())
				if (each.getSnippet().contains("\"id\":" + bob + ","))
					marker[0] = each;
			return marker[0] != null;
		});
		// The info window opens the options dialog, llrefresh opens a confirmation, and its
		// positive button sends the refresh request. idle() then runs the main-looper work this
		// queued.
		map[0].getOnInfoWindowClickListener().onInfoWindowClick(marker[0]);
		ShadowDialog.getLatestDialog().findViewById(R.id.llrefresh).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void refreshedMemberAnswersAndTheMapReportsSuccess() {
		MainActivity home = aliceWithBob();
		refreshBob(home);
		Map<String, String> request = awaitPush(deviceOf(bob), "requestForUpdatedLocation");
		// The request carries Alice's registration id, and Bob's answer sends it back so that the
		// backend can route gotAnUserRefreshedLocation to her device.
		assertEquals(prefs().getString("registrationID", null), request.get("requestFromDeviceID"));
		post("RefreshLocationResponse", "refreshedLocation", "yes", "userID", "" + bob, "latitude", "41.9",
				"longitude", "12.5", "location_time", TIME, "requestFromDeviceID", request.get("requestFromDeviceID"));
		deliverPushes();
		waitUntil(() -> "Bob's Location updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("41.9 12.5", row("SELECT latitude, longitude FROM user WHERE _id = ?", bob));
	}

	/** The countdown in "Trying to connect Bob N s" (31 before it starts). */
	private static int secondsLeft(ProgressDialog progress) {
		// Every non-digit is stripped from the message, so "Trying to connect Bob 25 s" gives 25.
		// Before any number appears the method returns 31, which keeps the waits below from
		// passing early.
		String digits = shadowOf(progress).getMessage().toString().replaceAll("\\D", "");
		return digits.isEmpty() ? 31 : Integer.parseInt(digits);
	}

	@Test
	public void refreshWithoutAnswerFailsAfterThirtySeconds() {
		refreshBob(aliceWithBob());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Waiting for the countdown to pass 20 and then 10 checks that it actually ticks down
		// before the failure toast appears.
		waitUntil(() -> secondsLeft(progress) <= 20);
		waitUntil(() -> secondsLeft(progress) <= 10);
		waitUntil(() -> ("Bob has either turned off GPS or Not connected to Internet or logged out from device")
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aRefreshRequestIsAnsweredWithMyLastFix() {
		aliceWithBob();
		gpsFix(51.5, -0.12);
		// The backend pushes this request to Alice's device, naming Bob's device as the requester.
		// After deliverPushes, the app answers with its last fix (51.5, -0.12), and the backend
		// relays that fix to Bob's outbox.
		post("RefreshLocation", "requestForUpdatedLocation", "yes", "userID", "" + myUserId(), "requestFromDeviceID",
				deviceOf(bob));
		deliverPushes();
		Map<String, String> answer = awaitPush(deviceOf(bob), "gotAnUserRefreshedLocation");
		assertEquals(String.valueOf(myUserId()), answer.get("userID"));
		assertEquals("51.5 -0.12", answer.get("latitude") + " " + answer.get("longitude"));
	}
}
