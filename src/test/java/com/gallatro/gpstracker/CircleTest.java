/*
 * Exercises circle management against the harness backend: creating a group from the home screen's
 * circles popup, switching location sharing per circle, leaving a circle as a member or an admin,
 * and an admin removing a member. Each test prepares users and circles directly on the backend,
 * logs the app user in, and mostly reaches the screen under test through fromCircles, which walks
 * Settings, the circles list and the per-circle menu. Outcomes are checked in three places: toasts
 * and widget state, the local database through count, and the backend's records and queued pushes.
 * Pushes already queued for a peer are taken before acting, so the later get(0) reads the push
 * that the action caused.
 */
package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A new group, location sharing per circle, leaving circles and removing members. */
public class CircleTest extends AppHarness {

	@Test
	public void newGroupFromTheCirclesPopupIsStoredAndListed() {
		MainActivity home = signUpAndLogin("Ann");
		int me = myUserId();
		click(home, R.id.menu);
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		assertTrue(popup.findViewById(R.id.add_group).performClick());
		NewCircleActivity newCircle = next(home, NewCircleActivity.class);
		// Saving with an empty name only shows a toast and keeps the screen open.
		click(newCircle, R.id.save);
		assertEquals("Please Enter A Group Name", ShadowToast.getTextOfLatestToast());

		// a name outside Latin-1 reaches the server as typed (an invited member is shown it)
		type(newCircle, R.id.et_circle_name, "Походы");
		click(newCircle, R.id.save);
		waitUntil(newCircle::isFinishing);
		assertEquals("New Group Походы created.", ShadowToast.getTextOfLatestToast());
		// The new circle comes second in the user's server list, after the circle made at sign-up,
		// and the user is its admin (type 1).
		int hikers = backend.circlesOf(me).get(1);
		assertEquals(Integer.valueOf(1), backend.userTypeOf(hikers, me));
		int pat = peer("Pat");
		post("InviteFriend", "sendInvitationRequest", "yes", "circle_id", "" + hikers, "reciever_contact_no",
				numberOf(pat), "currentTime", "01-Jan-2026 10:00 am");
		assertTrue(backend.takePushes(deviceOf(pat)).get(0).get("add_circle_data").contains("\"circle_name\":\"Походы\""));
		// Locally, the circle, an admin membership and a sharing row with share_id 1 are all
		// stored under the server's id.
		assertEquals(1, count("SELECT * FROM circle WHERE name = 'Походы' AND _id = ?", hikers));
		assertEquals(1, count("SELECT * FROM circle_user WHERE user_type_id = 1 AND circle_id = ? AND user_id = ?", hikers, me));
		assertEquals(1, count("SELECT * FROM location_share WHERE share_id = 1 AND circle_id = ? AND user_id = ?", hikers, me));
		click(home, R.id.menu);
		// The adapter of the popup found before is read again after the second open. The wait ends
		// once it has three entries with the new name in column 1 of entry 2.
		ListAdapter circles = ((ListView) popup.findViewById(R.id.circle_list)).getAdapter();
		waitUntil(() -> circles.getCount() == 3 && "Походы".equals(((Cursor) circles.getItem(2)).getString(1)));
	}

	@Test
	public void circlesScreenClosesTheListItRequeriesOnReturn() {
		// Cycling through pause, stop, restart, start and resume must close the cursor the adapter
		// held and hand the adapter a fresh, open one.
		ActivityController<CircleActivity> screen = Robolectric.buildActivity(CircleActivity.class).setup();
		ListView list = (ListView) screen.get().findViewById(R.id.allcircle_list);
		Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
		screen.pause().stop().restart().start().resume();
		assertTrue(shown.isClosed());
		assertFalse(((CursorAdapter) list.getAdapter()).getCursor().isClosed());
	}

	@Test
	public void sharingSwitchTellsTheCircleAndRefreshesTheHomeScreen() {
		String number = signUp("Ann");
		int me = backend.userIdOf(number);
		int family = circleOf(me);
		int pat = peer("Pat");
		join(family, pat, numberOf(pat));
		MainActivity home = login(number, "secret1");
		// Drains the pushes the join queued for Pat, so that get(0) below reads the policy push.
		backend.takePushes(deviceOf(pat));
		AdapterView<?> strip = (AdapterView<?>) home.findViewById(R.id.circle_member);
		// Waits until the home screen's member strip holds share_id 1 for the user.
		waitUntil(() -> "1".equals(policyShown(strip, me)));

		SettingLocationSharing sharing = fromCircles(family, 0, SettingLocationSharing.class);
		TextView onOff = (TextView) sharing.findViewById(R.id.tv_on_off);
		assertEquals("ON", onOff.getText().toString());
		// Switching off stores share_id 2 locally, sends Pat a locationSharingPolicyChanged push
		// with policyID 2, and updates the strip to "2".
		click(sharing, R.id.onoff_btn);
		waitUntil(() -> "OFF".equals(onOff.getText().toString()));
		assertEquals(1, count("SELECT * FROM location_share WHERE share_id = 2 AND circle_id = ? AND user_id = ?", family, me));
		Map<String, String> push = backend.takePushes(deviceOf(pat)).get(0);
		assertEquals("locationSharingPolicyChanged", push.get("SM"));
		assertTrue(push.get("policy_changed_data").contains("\"policyID\":2"));
		waitUntil(() -> "2".equals(policyShown(strip, me)));
	}

	@Test
	public void sharingSwitchKeepsTheWantedPolicyAfterAFailureAndAfterBack() {
		String number = signUp("Ann");
		int me = backend.userIdOf(number);
		int pat = peer("Pat");
		int patsCircle = circleOf(pat);
		join(patsCircle, me, number);
		login(number, "secret1");
		// Pat removes Ann on the server, so her first switch fails; then she is back in the circle
		post("RemoveMember", "circleID", "" + patsCircle, "removingUserID", "" + me);
		// The screen is opened directly with selectedCircleId, because the user has been removed
		// from the circle that fromCircles would have to find.
		Intent intent = new Intent(app, SettingLocationSharing.class).putExtra("selectedCircleId", patsCircle);
		ActivityController<SettingLocationSharing> sharing = Robolectric.buildActivity(SettingLocationSharing.class, intent).setup();
		TextView onOff = (TextView) sharing.get().findViewById(R.id.tv_on_off);
		click(sharing.get(), R.id.onoff_btn);
		// After the failed first switch and a rejoin, the second switch still ends at OFF, so the
		// failure did not lose the wanted state.
		waitUntil(() -> "Something went wrong,  plz try later.".equals(ShadowToast.getTextOfLatestToast()));
		join(patsCircle, me, number);
		click(sharing.get(), R.id.onoff_btn);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
		assertEquals("OFF", onOff.getText().toString());

		// Back closes the progress dialog, then the screen, while the server still works on the switch
		synchronized (backend) {
			click(sharing.get(), R.id.onoff_btn);
			ShadowDialog.getLatestDialog().onBackPressed();
			sharing.get().onBackPressed();
			sharing.pause().stop().destroy();
		}
		waitUntil(() -> count("SELECT * FROM location_share WHERE share_id = 1 AND circle_id = ? AND user_id = ?", patsCircle, me) == 1);
	}

	@Test
	public void memberSeesTheAdminTickedAndLeaves() {
		int pat = peer("Pat");
		int patsCircle = circleOf(pat);
		String number = signUp("Ann");
		int me = backend.userIdOf(number);
		join(patsCircle, me, number);
		login(number, "secret1");
		// Drains Pat's queued pushes so that the a_member_left push is the first one read below.
		backend.takePushes(deviceOf(pat));

		CircleDetailActivity detail = fromCircles(patsCircle, 1, CircleDetailActivity.class);
		// Seen by a member, Pat's admin box is ticked and his row's delete control is INVISIBLE.
		assertTrue(adminBox(detail, "Pat").isChecked());
		assertFalse(adminBox(detail, "Ann").isChecked());
		assertEquals(View.INVISIBLE, row(detail, "Pat").findViewById(R.id.delete).getVisibility());
		// Leaving drops Pat's circle from the user's server list and deletes the circle's members
		// and Pat's user row locally. Pat receives an a_member_left push.
		click(detail, R.id.leave_circle);
		waitUntil(detail::isFinishing);
		assertEquals("Done !", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(circleOf(me)), backend.circlesOf(me));
		assertEquals(0, count("SELECT * FROM circle_user WHERE circle_id = ?", patsCircle));
		assertEquals(0, count("SELECT * FROM user WHERE _id = ?", pat));
		assertEquals("a_member_left", backend.takePushes(deviceOf(pat)).get(0).get("SM"));
	}

	@Test
	public void loneAdminRemovesTheCircleButMayNotLeaveTheLastOne() {
		String number = signUp("Ann");
		int me = backend.userIdOf(number);
		int family = circleOf(me);
		int solo = newCircle(me, "Solo");
		login(number, "secret1");

		// The user is the only member of Solo, so leaving deletes the circle itself on the server
		// and locally.
		CircleDetailActivity detail = fromCircles(solo, 1, CircleDetailActivity.class);
		click(detail, R.id.leave_circle);
		waitUntil(detail::isFinishing);
		assertEquals(Arrays.asList(family), backend.circlesOf(me));
		assertEquals(0, count("SELECT * FROM circle WHERE _id = ?", solo));

		CircleDetailActivity last = fromCircles(family, 1, CircleDetailActivity.class);
		// With one circle left, leaving is refused by a toast and the screen stays open.
		click(last, R.id.leave_circle);
		assertEquals("You have only one group.You can't leave it.", ShadowToast.getTextOfLatestToast());
		assertFalse(last.isFinishing());
		assertEquals(Arrays.asList(family), backend.circlesOf(me));
	}

	@Test
	public void adminLeavesOnlyAfterChoosingANewAdmin() {
		String number = signUp("Ann");
		int me = backend.userIdOf(number);
		int hikers = newCircle(me, "Hikers");
		int pat = peer("Pat");
		join(hikers, pat, numberOf(pat));
		login(number, "secret1");
		backend.takePushes(deviceOf(pat));

		CircleDetailActivity detail = fromCircles(hikers, 1, CircleDetailActivity.class);
		// Leaving as admin is refused until another admin is ticked. Ticking Pat unticks the user,
		// so only one box stays checked.
		click(detail, R.id.leave_circle);
		assertEquals("Please select an admin.", ShadowToast.getTextOfLatestToast());
		assertTrue(adminBox(detail, "Pat").performClick());
		idle();
		assertTrue(adminBox(detail, "Pat").isChecked());
		assertFalse(adminBox(detail, "Ann").isChecked());
		click(detail, R.id.leave_circle);
		waitUntil(detail::isFinishing);
		// After leaving, Pat is type 1 on the server, the user has no membership, no local rows
		// remain for the circle, and Pat receives admin_changed.
		assertEquals(Integer.valueOf(1), backend.userTypeOf(hikers, pat));
		assertEquals(null, backend.userTypeOf(hikers, me));
		assertEquals(0, count("SELECT * FROM circle_user WHERE circle_id = ?", hikers));
		assertEquals("admin_changed", backend.takePushes(deviceOf(pat)).get(0).get("SM"));
	}

	@Test
	public void adminRemovesAMember() {
		String number = signUp("Ann");
		int me = backend.userIdOf(number);
		int family = circleOf(me);
		int pat = peer("Pat");
		join(family, pat, numberOf(pat));
		login(number, "secret1");
		backend.takePushes(deviceOf(pat));

		CircleDetailActivity detail = fromCircles(family, 1, CircleDetailActivity.class);
		// The delete control on the user's own row only shows a toast. On Pat's row it first asks
		// for confirmation.
		assertTrue(row(detail, "Ann").findViewById(R.id.delete).performClick());
		assertEquals("You can't remove yourself.", ShadowToast.getTextOfLatestToast());
		assertTrue(row(detail, "Pat").findViewById(R.id.delete).performClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(detail::isFinishing);
		assertEquals("Member removed.", ShadowToast.getTextOfLatestToast());
		assertFalse(backend.circlesOf(pat).contains(family));
		Map<String, String> push = backend.takePushes(deviceOf(pat)).get(0);
		assertEquals("you_are_removed_from_circle", push.get("SM"));
		assertTrue(push.get("data").contains("\"circle_id\":" + family));
		// Delivering the pushes lets the app handle the removal push too, after which no local row
		// links Pat to the circle.
		deliverPushes();
		assertEquals(0, count("SELECT * FROM circle_user WHERE circle_id = ? AND user_id = ?", family, pat));
	}

	// ------------------------------------------------------------ helpers

	/** Settings -> circles -> the circle's row -> its menu item (0 Location Settings, 1 Leave group). */
	private <T extends Activity> T fromCircles(int circleId, int item, Class<T> screen) {
		// Scans positions until the cursor's first column equals circleId, so an id that is absent
		// runs past the end of the list and fails there. The click passes getChildAt(position), so
		// the circle must be a laid-out row, and the circle id serves as the item id. The alert
		// listing the circle's actions is answered with item, and the activity it starts is
		// returned.
		ActivitySettings settings = open(ActivitySettings.class);
		click(settings, R.id.circle_option);
		CircleActivity circles = next(settings, CircleActivity.class);
		ListView list = (ListView) circles.findViewById(R.id.allcircle_list);
		int position = 0;
		while (((Cursor) list.getItemAtPosition(position)).getInt(0) != circleId)
			position++;
		list.performItemClick(list.getChildAt(position), position, circleId);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return next(circles, screen);
	}

	private static View row(Activity detail, String name) {
		// Only laid-out rows of the member list are searched, and the method throws when none
		// shows the name.
		ListView list = (ListView) detail.findViewById(R.id.circle_member_list);
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.circle_mmbr_name)).getText().toString()))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	private static CheckBox adminBox(Activity detail, String name) {
		return (CheckBox) row(detail, name).findViewById(R.id.cb_make_admin);
	}

	/** The share_id the home screen's member strip holds for the user. */
	private static String policyShown(AdapterView<?> strip, int userId) {
		// Looks up the columns by name on each member cursor. It returns null when the user is not
		// in the strip, which keeps the callers' waits polling.
		for (int i = 0; i < strip.getCount(); i++) {
			Cursor member = (Cursor) strip.getItemAtPosition(i);
			if (member.getInt(member.getColumnIndex("_id")) == userId)
				return member.getString(member.getColumnIndex("share_id"));
		}
		return null;
	}

	/** A user signed up on the backend (not yet logged in on this device); returns the number. */
	private static String signUp(String firstName) {
		// Signs up with a fresh international number through the harness's two-argument signUp and
		// returns that number for the later login.
		String number = international(newNationalNumber());
		signUp(firstName, number);
		return number;
	}

	private static int newCircle(int userId, String name) {
		// Creates the circle on the backend with the user as admin (type 1). optInt yields 0 when
		// the response lacks new_circle_id.
		return post("NewCircle", "requestForNewCircle", "yes", "circle_name", name, "user_id", String.valueOf(userId),
				"user_type_id", "1").optInt("new_circle_id");
	}
}
