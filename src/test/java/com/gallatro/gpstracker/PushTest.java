package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.gallatro.gpstracker.database.ChatDatasource;

import org.junit.Test;

/**
 * Pushes that peers' actions make the backend send reach GCMNotificationIntentService through
 * GcmBroadcastReceiver and change the app's tables and preferences. (CHAT, invitations, new members,
 * help, moves and refreshed locations are shown with their screens elsewhere.)
 */
public class PushTest extends AppHarness {

	@Test
	public void peersChangesInASharedCircleReachTheTables() {
		String me = international(newNationalNumber());
		int myId = signUp("Mia", me);
		String a = international(newNationalNumber()), b = international(newNationalNumber()),
				c = international(newNationalNumber());
		int aId = peer("Ann", a), bId = peer("Ben", b), cId = peer("Cal", c);
		int trip = circleOf(aId), bens = circleOf(bId);
		join(trip, myId, me);
		join(trip, bId, b);
		join(trip, cId, c);
		join(bens, myId, me);
		login(me, "secret1");
		assertEquals("2", one("SELECT user_type_id FROM circle_user WHERE circle_id = ? AND user_id = ?", trip, myId));

		// Cal stops sharing his location, renames himself and logs in on a new phone
		post("PolicyChange", "locationSharingPolicyChanged", "yes", "circleID", "" + trip, "userID", "" + cId,
				"policyID", "2");
		assertEquals(1, delivered());
		assertEquals("2", one("SELECT share_id FROM location_share WHERE circle_id = ? AND user_id = ?", trip, cId));
		post("UpdateProfile", "requestForUpdateProfile", "yes", "firstName", "Calvin", "lastName", "New",
				"email", "cal@example.org", "userID", "" + cId, "imagePath",
				backend.serverUrl() + "locator_userimages/" + c + ".jpg");
		assertEquals(0, delivered());
		assertEquals("Calvin New", one("SELECT first_name || ' ' || last_name FROM user WHERE _id = ?", cId));
		String calsOldDevice = deviceOf(cId);
		new ChatDatasource(app).save(0, calsOldDevice, prefs().getString("registrationID", null), "hi", "01-Jan-2026 10:00 am", null);
		post("Login", "newdeviceId", "device-cal-2", "userIdForDetails", "" + cId);
		assertEquals(0, delivered());
		assertEquals("device-cal-2", one("SELECT device_id FROM user WHERE _id = ?", cId));
		assertEquals("hi", one("SELECT message FROM chats WHERE chat_with_device_id = ?", "device-cal-2"));
		assertEquals(0, count("SELECT * FROM chats WHERE chat_with_device_id = ?", calsOldDevice));

		// Ann (admin) removes Cal: his rows and, in no circle now, his user row go
		post("RemoveMember", "reqeustForRemovingMember", "yes", "removingUserID", "" + cId, "circleAdminID",
				"" + aId, "circleID", "" + trip);
		assertEquals(1, delivered());
		assertEquals(0, count("SELECT * FROM location_share WHERE user_id = ?", cId));
		assertEquals(0, count("SELECT * FROM user WHERE _id = ?", cId));

		// Ben leaves the trip: he stays a user as the admin of his own circle
		post("LeaveCircle", "requestForLeaveCircle", "yes", "circleID", "" + trip, "leaving_member_id", "" + bId,
				"remove_me_from_circle", "yes");
		assertEquals(1, delivered());
		assertEquals(0, count("SELECT * FROM circle_user WHERE circle_id = ? AND user_id = ?", trip, bId));
		assertEquals(1, count("SELECT * FROM user WHERE _id = ?", bId));

		// Ann leaves and hands the trip to the app user: Ann's rows and user row go
		post("LeaveCircle", "requestForLeaveCircle", "yes", "circleID", "" + trip, "leaving_member_id", "" + aId,
				"newAdminID", "" + myId, "switch_admin", "yes");
		assertEquals(1, delivered());
		assertEquals("1", one("SELECT user_type_id FROM circle_user WHERE circle_id = ? AND user_id = ?", trip, myId));
		assertEquals(0, count("SELECT * FROM circle_user WHERE user_id = ?", aId));
		assertEquals(0, count("SELECT * FROM user WHERE _id = ?", aId));

		// Ben deletes his account: his user row goes and his circle passes to the app user
		post("DeleteAccount", "requestForDeletingAccount", "yes", "userID", "" + bId);
		assertEquals(1, delivered());
		assertEquals(0, count("SELECT * FROM user WHERE _id = ?", bId));
		assertEquals(0, count("SELECT * FROM circle_user WHERE user_id = ?", bId));
		assertEquals("1", one("SELECT user_type_id FROM circle_user WHERE circle_id = ? AND user_id = ?", bens, myId));
	}

	@Test
	public void removedFromACircleThenLoggedInElsewhere() {
		String me = international(newNationalNumber());
		int myId = signUp("Noa", me);
		String a = international(newNationalNumber()), b = international(newNationalNumber());
		int aId = peer("Ann", a), bId = peer("Ben", b);
		int trip = circleOf(aId);
		join(trip, myId, me);
		join(trip, bId, b);
		join(circleOf(myId), bId, b);
		login(me, "secret1");
		assertNotNull(tracker);

		// Ann removes the app user: the circle goes; Ann, in no other shared circle, goes; Ben stays
		post("RemoveMember", "reqeustForRemovingMember", "yes", "removingUserID", "" + myId, "circleAdminID",
				"" + aId, "circleID", "" + trip);
		assertEquals(1, delivered());
		assertEquals(0, count("SELECT * FROM circle WHERE _id = ?", trip));
		assertEquals(0, count("SELECT * FROM circle_user WHERE circle_id = ?", trip));
		assertEquals(0, count("SELECT * FROM user WHERE _id = ?", aId));
		assertEquals(1, count("SELECT * FROM user WHERE _id = ?", bId));

		// the account logs in on another phone: this one is wiped and sent back to the launcher
		new ChatDatasource(app).save(0, deviceOf(bId), deviceOf(myId), "hi", "01-Jan-2026 10:00 am", null);
		post("Login", "newdeviceId", "device-other", "userIdForDetails", "" + myId);
		deliverPushes();
		for (String table : new String[] { "user", "circle", "circle_user", "location_share", "chats" })
			assertEquals(table, 0, count("SELECT * FROM " + table));
		assertTrue(prefs().getAll().isEmpty());
		assertNull(tracker);
		Intent launcher = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityLauncher.class.getName(), launcher.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				launcher.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	/** Another user with a known number, signed up and logged in on device "device-<number>". */
	private static int peer(String firstName, String number) {
		int userId = signUp(firstName, number);
		post("Login", "newdeviceId", "device-" + number, "userIdForDetails", String.valueOf(userId));
		return userId;
	}

	/** Delivers the pushes waiting for this device; returns how many "update_members" broadcasts followed. */
	private int delivered() {
		int before = updateMembersBroadcasts();
		deliverPushes();
		return updateMembersBroadcasts() - before;
	}

	private int updateMembersBroadcasts() {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if ("update_members".equals(intent.getAction()))
				count++;
		return count;
	}
}
