/*
 * Two tests open the splash screen, move the main looper's clock forward one second and check
 * which activity and which service the splash started. The login state comes only from the
 * "log_out" preference: the first test leaves it unset, and the second sets it to false before the
 * screen opens.
 */
package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.gallatro.gpstracker.services.GPSTrackerService;

import java.time.Duration;

import org.junit.Test;

/** Opening the app routes by login state after one second. */
public class StartTest extends AppHarness {

	@Test
	public void loggedOutUserReachesTheLauncher() {
		ActivitySplashScreen splash = open(ActivitySplashScreen.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(ActivityLauncher.class.getName(), next.getComponent().getClassName());
		// A logged-out start must not start the GPSTrackerService.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void loggedInUserGetsTrackingAndTheHomeScreen() {
		// commit() writes the flag synchronously, so the splash screen reads false as soon as it
		// is created.
		prefs().edit().putBoolean("log_out", false).commit();
		ActivitySplashScreen splash = open(ActivitySplashScreen.class);
		// Nothing may start before the one-second delay has run, so the routing is on a timer and
		// not done in onCreate.
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		Intent service = shadowOf(app).getNextStartedService();
		assertNotNull(service);
		assertEquals(GPSTrackerService.class.getName(), service.getComponent().getClassName());
	}
}
