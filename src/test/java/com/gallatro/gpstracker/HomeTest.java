/*
 * Covers the home screen: its circle name, member strip, badges and profile popup; switching
 * circles and tapping a member to locate them or be refused; the help alert; receiver registration
 * across the lifecycle; the rate prompt; the options popup's sharing entries; and the version and
 * GPS prompts. Most tests start from annWithPat, which builds the backend state directly, logs Ann
 * in and waits until the strip shows one member. The screen is read through small helpers over the
 * latest popup window, the HorizontalListView strip and Robolectric's dialog and toast shadows.
 * The ann, pat, patFamily and work fields are set only by annWithPat.
 */
package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.share.widget.ShareButton;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.plus.PlusShare;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen, switching circle, locating a member, and the prompts. */
public class HomeTest extends AppHarness {

	private String annNumber;
	private int ann, pat, patFamily, work;

	/**
	 * Ann (the app user) is admin of her Family; Pat, at 48.85/2.35, has Ann as a member in his
	 * Family (where he shares with no one, policy 2) and in Work (policy 1). Then Ann logs in.
	 */
	private MainActivity annWithPat() {
		annNumber = international(newNationalNumber());
		ann = post("SignUp", "requestForSignUp", "yes", "firstName", "Ann", "lastName", "Tester", "email",
				"ann@example.org", "password", "secret1", "contact_no", annNumber, "imagePath", backend.serverUrl() + "x.jpg").optInt("user_id");
		pat = peer("Pat");
		// Pat's fix is stored before the circles are set up, so that a tap on Pat in Work can
		// centre the map on 48.85, 2.35.
		post("LocationUpdated", "userID", "" + pat, "latitude", "48.85", "longitude", "2.35", "location_time", "now");
		patFamily = circleOf(pat);
		work = post("NewCircle", "circle_name", "Work", "user_id", "" + pat, "user_type_id", "1").optInt("new_circle_id");
		join(patFamily, ann, annNumber);
		join(work, ann, annNumber);
		// With policy 2 in Pat's Family, a tap on him there is refused.
		post("PolicyChange", "circleID", "" + patFamily, "userID", "" + pat, "policyID", "2");
		MainActivity home = login(annNumber, "secret1");
		// After login, Ann's own Family is selected, and its strip holds only Ann.
		waitUntil(() -> strip(home).size() == 1);
		return home;
	}

	@Test
	public void homeShowsCirclesMembersBadgesAndProfile() {
		MainActivity home = annWithPat();
		assertEquals("Family", text(home, R.id.selected_circle_name));
		assertEquals(List.of("Ann"), strip(home));
		// The add-member icon is VISIBLE in Ann's own circle, where she is admin.
		assertEquals(View.VISIBLE, home.findViewById(R.id.ivAddNewMember).getVisibility());

		click(home, R.id.menu);
		ListView circles = (ListView) popup(R.id.circle_list);
		// The circles popup lists Ann's own circle, then Pat's Family, then Work.
		assertEquals(List.of("" + circleOf(ann), "" + patFamily, "" + work), circleIds(circles));

		assertEquals("", text(home, R.id.invite_icon));
		assertEquals("", text(home, R.id.notifications));
		// Two invitations from new peers raise both badges from empty to "2" once the pushes are
		// delivered.
		post("InviteFriend", "sendInvitationRequest", "yes", "circle_id", "" + circleOf(peer("Quinn")),
				"reciever_contact_no", annNumber, "currentTime", "01-Jan-2026 10:00 am");
		post("InviteFriend", "sendInvitationRequest", "yes", "circle_id", "" + circleOf(peer("Rob")),
				"reciever_contact_no", annNumber, "currentTime", "01-Jan-2026 10:00 am");
		deliverPushes();
		waitUntil(() -> text(home, R.id.invite_icon).equals("2") && text(home, R.id.notifications).equals("2"));

		click(home, R.id.options);
		assertEquals("Ann", ((TextView) popup(R.id.first_name)).getText().toString());
		assertEquals(annNumber, ((TextView) popup(R.id.mobile_number)).getText().toString());
		assertTrue(((BitmapDrawable) ((ImageView) popup(R.id.profile_pic)).getDrawable()).getBitmap() != null);
	}

	@Test
	public void switchingCircleReloadsTheStripAndTapsLocateOrRefuse() {
		MainActivity home = annWithPat();
		// The map arrives through getMapAsync, so it is captured into a one-element array that the
		// lambda can write.
		GoogleMap[] map = new GoogleMap[1];
		((com.google.android.gms.maps.MapFragment) home.getFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(m -> map[0] = m);
		idle();

		click(home, R.id.menu);
		pickCircle((ListView) popup(R.id.circle_list), patFamily);
		waitUntil(() -> strip(home).size() == 2);
		// In a circle Ann does not administer, the add-member icon is GONE.
		assertEquals(View.GONE, home.findViewById(R.id.ivAddNewMember).getVisibility());
		tapMember(home, "Pat");
		// Pat shares with no one here, so the tap only shows a toast and the camera stays at
		// latitude 0.
		assertEquals("User has disabled location sharing policy.", ShadowToast.getTextOfLatestToast());
		// Pat is this circle's admin (red); his row recycled for Ann, a member, is not red
		HorizontalListView members = (HorizontalListView) home.findViewById(R.id.circle_member);
		int patRow = strip(home).indexOf("Pat");
		// getView first builds Pat's row, then rebinds that same view for the other of the two
		// positions (1 - patRow). A colour left over from the admin row would therefore still
		// show.
		View recycled = members.getAdapter().getView(1 - patRow, members.getAdapter().getView(patRow, null, members), members);
		assertNotEquals(Color.RED, ((TextView) recycled.findViewById(R.id.member_name)).getCurrentTextColor());
		assertEquals(0.0, map[0].getCameraPosition().target.latitude, 1e-9);

		click(home, R.id.menu);
		// In Work, Pat's policy is 1, so tapping him moves the camera to his stored fix.
		pickCircle((ListView) popup(R.id.circle_list), work);
		assertEquals("Work", text(home, R.id.selected_circle_name));
		assertEquals(2, strip(home).size());
		tapMember(home, "Pat");
		assertEquals(48.85, map[0].getCameraPosition().target.latitude, 1e-9);
		assertEquals(2.35, map[0].getCameraPosition().target.longitude, 1e-9);
	}

	@Test
	public void homeOpensWithoutAPictureOrFixAndSendsHelp() {
		signUpAndLogin("Gil");
		// Removes the photo and last-fix prefs, so the home screen opens without them. Confirming
		// the alert must still send the help request.
		prefs().edit().remove("image_path").remove("latitude").remove("longitude").commit();
		MainActivity home = open(MainActivity.class);
		click(home, R.id.alert);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick());
		waitUntil(() -> "your resquest has been sent successfully".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void homeKeepsOneMemberReceiverWhileStoppedAndDropsItAtDestroy() {
		signUpAndLogin("Kim");
		// After a restart there is exactly one more UpdateMemberReciever than before, so stop and
		// restart do not add a second one, and destroy removes it.
		long before = memberReceivers();
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		home.pause().stop().restart().resume();
		assertEquals(before + 1, memberReceivers());
		home.pause().stop().destroy();
		assertEquals(before, memberReceivers());
	}

	@Test
	public void rateForceAsksAtTheTwelfthLaunch() {
		// Starting at 10, login's home launch shows nothing and the next launch shows the dialog.
		// After Later, the following launch shows nothing.
		app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).edit().putInt("rta_launch_times", 10).commit();
		signUpAndLogin("Cat");
		assertNull(rateDialog());
		open(MainActivity.class);
		Dialog dialog = rateDialog();
		assertNotNull(dialog);
		assertTrue(dialog.findViewById(R.id.rateLaterButton).performClick());
		open(MainActivity.class);
		assertNull(rateDialog());

		// Set back to 11, the next launch prompts again. Rate Now opens the store page, and the
		// launch after that does not prompt.
		app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).edit().putInt("rta_launch_times", 11).commit();
		MainActivity again = open(MainActivity.class);
		assertTrue(rateDialog().findViewById(R.id.rateNowButton).performClick());
		assertEquals("https://play.google.com/store/apps/details?id=com.gallatro.gpstracker",
				shadowOf(again).getNextStartedActivity().getDataString());
		open(MainActivity.class);
		assertNull(rateDialog());
	}

	@Test
	public void optionsOfferRatingSharingAndTheVideo() {
		MainActivity home = signUpAndLogin("Dan");
		click(home, R.id.options);
		// Rate opens a dialog whose five-star control opens the store page.
		assertTrue(popup(R.id.rate).performClick());
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		assertTrue(rate.findViewById(R.id.fivestar).performClick());
		assertEquals("https://play.google.com/store/apps/details?id=com.gallatro.gpstracker",
				shadowOf(home).getNextStartedActivity().getDataString());

		click(home, R.id.options);
		assertTrue(popup(R.id.shareApp).performClick());
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// share_btn shows the social share button, whose content URL is the store page with hl=en.
		assertTrue(popup(R.id.share_btn).performClick());
		assertEquals("https://play.google.com/store/apps/details?id=com.gallatro.gpstracker&hl=en",
				((ShareButton) popup(R.id.share_btn_fb)).getShareContent().getContentUrl().toString());

		// The Google share entry starts ACTION_SEND for a result and carries a content URL.
		assertTrue(popup(R.id.share_google).performClick());
		Intent google = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, google.getAction());
		assertNotNull(google.getParcelableExtra(PlusShare.EXTRA_CONTENT_URL));

		// The tutorial entry starts a view of a fixed video URL.
		assertTrue(popup(R.id.videoTutorial).performClick());
		assertEquals("https://www.youtube.com/watch?v=4z1b4FpXM_Q", shadowOf(home).getNextStartedActivity().getDataString());
	}

	@Test
	public void versionCheckWarnsOfAnUpdateElseOfGpsOff() {
		// A logged-in user's photo pref, which MainActivity decodes; opened directly, as the splash
		// screen opens it, so that no login screen's own version check is still under way.
		prefs().edit().putString("image_path", "").commit();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Latest version 2 on the backend makes the installed version count as outdated. It is
		// reset in finally, so later code sees version 1 even if the wait fails.
		backend.setLatestVersion(2);
		try {
			open(MainActivity.class);
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			backend.setLatestVersion(1);
		}
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This is older version and may not work properly. Please update it now.",
				shadowOf(update).getMessage().toString());
		// While the update alert shows, no GPS dialog is shown.
		assertNull(gpsDialog());

		// Opened again with version 1, the check passes. The GPS dialog marks GPS, disabled above,
		// with the wrong icon and the network with the right icon.
		open(MainActivity.class);
		waitUntil(() -> gpsDialog() != null);
		Dialog gps = gpsDialog();
		assertEquals(R.drawable.wrong, shadowOf(((ImageView) gps.findViewById(R.id.gps_status)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.right, shadowOf(((ImageView) gps.findViewById(R.id.net_status)).getDrawable()).getCreatedFromResId());
	}

	// ------------------------------------------------------------ reading the screen

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private View popup(int id) {
		// Asserts that the latest popup is showing, so a read after the popup has closed fails
		// here rather than returning a stale view.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(id);
	}

	private static List<String> strip(MainActivity home) {
		// Reads only laid-out children, so the result holds the visible members' names in screen
		// order.
		HorizontalListView members = (HorizontalListView) home.findViewById(R.id.circle_member);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < members.getChildCount(); i++)
			names.add(((TextView) members.getChildAt(i).findViewById(R.id.member_name)).getText().toString());
		return names;
	}

	private static void tapMember(MainActivity home, String name) {
		HorizontalListView members = (HorizontalListView) home.findViewById(R.id.circle_member);
		// Uses the strip's child index as the adapter position, which matches only while the
		// strip's first child is position 0.
		int position = strip(home).indexOf(name);
		members.performItemClick(members.getChildAt(position), position, members.getItemIdAtPosition(position));
		idle();
	}

	/** The circle ids of the popup's rows (row 0 is the "add group" header). */
	private static List<String> circleIds(ListView circles) {
		// Builds every row afresh through getView rather than reading laid-out children, so rows
		// off screen are included. Row 0 is skipped.
		List<String> ids = new ArrayList<String>();
		for (int i = 1; i < circles.getAdapter().getCount(); i++)
			ids.add(((TextView) circles.getAdapter().getView(i, null, circles).findViewById(R.id.tvCircleID)).getText().toString());
		return ids;
	}

	private static void pickCircle(ListView circles, int circleId) {
		// Adds 1 to step past the header row, and the position is also passed as the item id.
		int position = circleIds(circles).indexOf("" + circleId) + 1;
		circles.performItemClick(circles.getAdapter().getView(position, null, circles), position, position);
		idle();
	}

	private static Dialog rateDialog() {
		// Idles first so that a pending dialog can appear. A dialog counts only when it is showing
		// and contains rateNowButton; otherwise the result is null.
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.rateNowButton) != null ? dialog : null;
	}

	private long memberReceivers() {
		return shadowOf(app).getRegisteredReceivers().stream()
				.filter(r -> r.broadcastReceiver.getClass().getSimpleName().equals("UpdateMemberReciever")).count();
	}

	/**
	 * Searches all shown dialogs, not just the latest, since another dialog may have opened after
	 * the GPS one. The GPS dialog is recognised by its gps_status view.
	 */
	private static Dialog gpsDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.gps_status) != null)
				return dialog;
		return null;
	}
}
