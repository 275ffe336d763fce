/*
 * Drives the invite, invitation-answer, notification-list and help-alert screens end to end. Each
 * test sets up users, circles and invitations by posting server actions, delivers queued pushes,
 * and taps views. It then checks toasts, started activities, pushes queued for other users and
 * rows in the app's content providers. Screens load and post their work asynchronously, so most
 * checks go through waitUntil. DeviceContacts is registered under the contacts authority by
 * contacts(), which must run before any screen reads the phone's contacts.
 */
package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.gpstracker.provider.CircleProvider;
import com.gallatro.gpstracker.provider.ContactProvider;
import com.gallatro.gpstracker.provider.InvitationProvider;
import com.gallatro.gpstracker.provider.NotificationProvider;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Inviting members and friends, answering invitations, the notification list, help alerts. */
public class InviteTest extends AppHarness {

	@Test
	public void adminInvitesAContactWhoUsesTheApp() {
		// peer returns a backend user id, and numberOf gives the number this test files under Bob
		// Peer's contact. That is what lets the contact list match the contact to an app user.
		int bob = peer("Bob");
		contacts("Bob Peer", numberOf(bob), "Carol", international(newNationalNumber()));
		MainActivity home = signUpAndLogin("Alice");
		waitUntil(() -> home.findViewById(R.id.ivAddNewMember).getVisibility() == View.VISIBLE);
		click(home, R.id.ivAddNewMember);
		ContactListActivity contacts = next(home, ContactListActivity.class);
		ListView list = (ListView) contacts.findViewById(R.id.show_contact);
		// Both device contacts are listed before filtering. Typing "bo" narrows the list to one
		// row only after the filter runs, hence waitUntil rather than an immediate count.
		assertEquals(2, list.getCount());
		type(contacts, R.id.searchBox, "bo");
		waitUntil(() -> list.getCount() == 1);
		tap(list, 0);

		ActivityInvite invite = next(contacts, ActivityInvite.class);
		// The invite screen is expected to fill the dialling-code field from the tapped contact's
		// international number.
		assertEquals("+44", text(invite.findViewById(R.id.editText4)));
		click(invite, R.id.send_invitation);
		// Sending waits for the server, so the screen finishes only after the reply. Only then are
		// the toast and Bob's invitation push checked.
		waitUntil(() -> invite.isFinishing());
		assertEquals("Invitation sent successfully", ShadowToast.getTextOfLatestToast());
		assertNotNull(push(bob, "add_circle_invitation"));
	}

	@Test
	public void badOrKnownNumbersAreRefusedAndOthersAreOfferedTheApp() {
		MainActivity home = signUpAndLogin("Dan");
		// mine is the user's own number saved at sign-up. Filed as a contact, it counts as a
		// member already in the circle.
		String mine = prefs().getString("phone_number", null);
		contacts("Me", mine, "Shorty", "123");
		waitUntil(() -> home.findViewById(R.id.ivAddNewMember).getVisibility() == View.VISIBLE);
		click(home, R.id.ivAddNewMember);
		ContactListActivity contacts = next(home, ContactListActivity.class);
		ListView list = (ListView) contacts.findViewById(R.id.show_contact);
		// The checks rely on rows keeping insertion order: row 0 is Me, row 1 is Shorty with the
		// three-digit number.
		tap(list, 0);
		assertEquals("This person is already in selected group.", ShadowToast.getTextOfLatestToast());
		tap(list, 1);
		assertEquals("Invalid Contact Number.", ShadowToast.getTextOfLatestToast());

		click(contacts, R.id.manual_contact);
		ActivityInvite invite = next(contacts, ActivityInvite.class);
		type(invite, R.id.editText4, "+44");
		type(invite, R.id.editText5, "123");
		click(invite, R.id.send_invitation);
		assertEquals("Invalid Contact no.", ShadowToast.getTextOfLatestToast());
		// The national part is mine with its first four characters dropped, typed next to the
		// "+44" already in the dialling-code field.
		type(invite, R.id.editText5, mine.substring(4));
		click(invite, R.id.send_invitation);
		assertEquals("Member is already in your circle.", ShadowToast.getTextOfLatestToast());

		// result 0: the number is nobody's, so the app offers to share itself
		type(invite, R.id.editText5, newNationalNumber());
		click(invite, R.id.send_invitation);
		// The share dialog appears only once the server reports the number unknown, so the test
		// waits for its view to exist.
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.share_) != null);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.share_).performClick());
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(invite).getNextStartedActivity().getAction());
		assertTrue(invite.isFinishing());
	}

	@Test
	public void inviteFriendsListsContactsWhoAreNotUsersYet() {
		int bob = peer("Bob");
		String stranger = newNationalNumber();
		loginWithMembers("Erin", bob);
		// The stranger's number is stored nationally with a leading "0". Bob is stored too but is
		// an app user and circle member, so only one row is expected.
		contacts("Bob", numberOf(bob), "Stranger", "0" + stranger);
		ContactListActivity contacts = open(ContactListActivity.class);
		click(contacts, R.id.invite_friends);

		InviteFriends friends = next(contacts, InviteFriends.class);
		ListView list = (ListView) friends.findViewById(R.id.lvFriendList);
		assertEquals(1, list.getCount());
		// The row shows the international form of the stored national number.
		assertEquals(international(stranger), text(row(list, 0).findViewById(R.id.tvUserContactNo)));
		tap(list, 0);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(friends).getNextStartedActivity().getAction());
	}

	@Test
	public void inviteFriendsOpensWithoutTheContactsPermission() {
		contacts("Stranger", international(newNationalNumber()));
		// With READ_CONTACTS denied, DeviceContacts.query throws SecurityException. The test
		// expects the screen to open with an empty list instead of failing.
		shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
		ContactListActivity contacts = open(ContactListActivity.class);
		click(contacts, R.id.invite_friends);
		InviteFriends friends = next(contacts, InviteFriends.class);
		assertEquals(0, ((ListView) friends.findViewById(R.id.lvFriendList)).getCount());
	}

	@Test
	public void acceptingAnInvitationJoinsTheCircleAndTellsItsMembers() {
		int bob = peer("Bob");
		int carol = peer("Carol");
		int circle = circleOf(bob);
		// Carol joins Bob's circle before Fay exists, so that accepting later has another member
		// to tell.
		join(circle, carol, numberOf(carol));
		MainActivity home = signUpAndLogin("Fay");
		invite(circle, prefs().getString("phone_number", null));
		// Delivery posts exactly one system notification and raises the pending-invitation badge
		// to "1".
		deliverPushes();
		assertEquals(1, notifications().size());
		waitUntil(() -> "1".equals(text(home.findViewById(R.id.invite_icon))));

		click(home, R.id.invite_icon);
		// The badge opens a popup whose pending_list holds the invitation. Tapping its first row
		// opens the accept screen.
		tap((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pending_list), 0);
		ActivityInvitationAccept accept = next(home, ActivityInvitationAccept.class);
		assertEquals("Accept Invitation from Bob for group Family", text(accept.findViewById(R.id.message)));
		assertTrue(accept.findViewById(R.id.accept).performClick());
		// back while it synchronizes goes to the dialog, which stays until the screen closes
		Dialog progress = ShadowDialog.getLatestDialog();
		// Back is sent to the progress dialog while synchronisation runs.
		progress.onBackPressed();
		assertTrue(progress.isShowing());
		waitUntil(() -> accept.isFinishing());
		assertEquals("Now you are the member of this group", ShadowToast.getTextOfLatestToast());

		// Fay must be recorded with user type 2, unlike the type 1 that sign-up gives the circle's
		// admin.
		assertEquals(Integer.valueOf(2), backend.userTypeOf(circle, myUserId()));
		assertEquals(1, rows(CircleProvider.CONTENT_URI, "_id = ?", "" + circle));
		// Both existing members must be copied into the local contact provider.
		assertEquals(2, rows(ContactProvider.CONTENT_URI, "_id IN (?, ?)", "" + bob, "" + carol));
		// Carol, a non-admin member, receives the new-member push.
		assertNotNull(push(carol, "new_member_added"));
		assertEquals(0, rows(InvitationProvider.CONTENT_URI, null));
		// The accepted invitation row is gone, so the badge text empties.
		waitUntil(() -> "".equals(text(home.findViewById(R.id.invite_icon))));
	}

	@Test
	public void decliningAnInvitationOnlyDropsIt() {
		int bob = peer("Bob");
		signUpAndLogin("Gus");
		invite(circleOf(bob), prefs().getString("phone_number", null));
		deliverPushes();
		// The notification's content intent is opened directly, as tapping it in the shade would.
		Intent opened = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		ActivityInvitationAccept accept = open(ActivityInvitationAccept.class, opened);
		click(accept, R.id.decline);

		assertTrue(accept.isFinishing());
		assertEquals(0, rows(InvitationProvider.CONTENT_URI, null));
		assertEquals(0, notifications().size());
		// A null user type means the backend holds no membership for Gus in Bob's circle.
		assertNull(backend.userTypeOf(circleOf(bob), myUserId()));
	}

	@Test
	public void notificationListShowsNewestFirstAndCanBeCleared() {
		MainActivity home = signUpAndLogin("Hal");
		String mine = prefs().getString("phone_number", null);
		invite(circleOf(peer("Bob")), mine);
		// Cy's invitation is sent second, so the newest-first list puts it at row 0.
		invite(circleOf(peer("Cy")), mine);
		deliverPushes();
		waitUntil(() -> "2".equals(text(home.findViewById(R.id.notifications))));

		click(home, R.id.notifications);
		ActivityNotificationList screen = next(home, ActivityNotificationList.class);
		ListView list = (ListView) screen.findViewById(R.id.listView);
		waitUntil(() -> list.getCount() == 2);
		assertEquals("Invitation from Cy", text(row(list, 0).findViewById(R.id.tvNotificationTitle)));
		// Opening the list marks the notifications as seen, so the home badge empties.
		waitUntil(() -> "".equals(text(home.findViewById(R.id.notifications))));

		assertTrue(row(list, 0).findViewById(R.id.delete_notification).performClick());
		waitUntil(() -> list.getCount() == 1);
		assertEquals("Invitation from Bob", text(row(list, 0).findViewById(R.id.tvNotificationTitle)));
		click(screen, R.id.ivCleanHistory);
		waitUntil(() -> list.getCount() == 0);

		// the home screen's count follows once its own loader has reloaded
		waitUntil(() -> home.findViewById(R.id.notifications).performClick()
				&& shadowOf(home).getNextStartedActivity() == null);
		assertEquals("You don't have notification.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpAlertReachesTheMembersAndArrivesAsANotification() {
		int bob = peer("Bob");
		MainActivity home = loginWithMembers("Ida", bob);
		// gpsFix sets the device position that the help request sends as its latitude and
		// longitude.
		gpsFix(51.5, -0.12);
		click(home, R.id.alert);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick());
		waitUntil(() -> "your resquest has been sent successfully".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> help = push(bob, "A_FRIEND_NEEDS_HELP");
		// needy_friend_data is a JSON string in the push, so the latitude is matched as a quoted
		// string value.
		assertTrue(help.get("needy_friend_data").contains("\"latitude\":\"51.5\""));

		// the app's user is the one asked for help
		post("Help", "requestForHelp", "{\"latitude\":\"48.85\",\"longitude\":\"2.35\",\"address\":\"Quai\","
				+ "\"help_user_id\":" + bob + ",\"user_id\":[" + myUserId() + "]}", "currentTime", "01-Jan-2026 10:00 am");
		deliverPushes();
		// LIKE with "%48.85%Quai%" needs the latitude to appear before the address in the stored
		// data.
		assertEquals(1, rows(NotificationProvider.CONTENT_URI, "message = ? AND data LIKE ?", "Bob needs help.", "%48.85%Quai%"));
		assertEquals(1, notifications().size());
	}

	// ------------------------------------------------------------ helpers

	/** The device's contacts provider: phone rows (display_name, data1) in an in-memory table; reading needs READ_CONTACTS. */
	public static class DeviceContacts extends ContentProvider {
		/**
		 * In-memory database from create(null): its rows last only as long as this provider
		 * instance.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// Column names match Phone.DISPLAY_NAME and Phone.NUMBER, so contacts() and the
			// screens' queries reach these columns directly.
			db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The permission is checked against the app context, so denyPermissions on the app
			// makes every query throw. Insert has no such check.
			if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
				throw new SecurityException("READ_CONTACTS not granted");
			return db.query("phones", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The URI is ignored, and every insert lands in the phones table. The given uri is
			// returned unchanged, not a row URI.
			db.insert("phones", null, values);
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/** Puts the name/number pairs into the device's contacts. */
	private void contacts(String... namesAndNumbers) {
		// Registers a DeviceContacts instance under ContactsContract.AUTHORITY before inserting,
		// so the resolver reaches it.
		Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
		// Arguments come in name/number pairs. An odd count makes namesAndNumbers[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndNumbers.length; i += 2) {
			ContentValues row = new ContentValues();
			row.put(Phone.DISPLAY_NAME, namesAndNumbers[i]);
			row.put(Phone.NUMBER, namesAndNumbers[i + 1]);
			app.getContentResolver().insert(Phone.CONTENT_URI, row);
		}
	}

	/** Signs a user up, lets the peers join its first circle, then logs in (members arrive with Login). */
	private MainActivity loginWithMembers(String firstName, int... peers) {
		String number = international(newNationalNumber());
		// The password here must match the one login uses below.
		post("SignUp", "requestForSignUp", "yes", "firstName", firstName, "lastName", "Tester", "email",
				"x@example.org", "password", "secret1", "contact_no", number, "imagePath",
				backend.serverUrl() + "locator_userimages/" + number + ".jpg");
		// circleOf gives the circle made at sign-up. Peers joined before login arrive in the Login
		// reply.
		int circle = circleOf(backend.userIdOf(number));
		for (int peer : peers)
			join(circle, peer, numberOf(peer));
		return login(number, "secret1");
	}

	/** The circle's admin invites the number, as the admin's phone would. */
	private static void invite(int circleId, String number) {
		post("InviteFriend", "sendInvitationRequest", "yes", "circle_id", String.valueOf(circleId),
				"reciever_contact_no", number, "currentTime", "01-Jan-2026 10:00 am");
	}

	/** Takes the pushes waiting for the user's device; returns the first of that kind, or null. */
	private static Map<String, String> push(int userId, String kind) {
		// Pushes are matched on their SM entry. kind must be non-null, since equals is called on
		// it.
		for (Map<String, String> push : backend.takePushes(deviceOf(userId)))
			if (kind.equals(push.get("SM")))
				return push;
		return null;
	}

	private List<Notification> notifications() {
		// Lists every notification posted through the app's NotificationManager.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private int rows(Uri uri, String selection, String... args) {
		// The cursor is closed after counting. rows(uri, null) passes a null selection and an
		// empty argument array, counting every row.
		Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private static View row(ListView list, int position) {
		// Builds a fresh row view from the adapter instead of reading on-screen children, so it
		// works before the list is laid out.
		return list.getAdapter().getView(position, null, list);
	}

	private static void tap(ListView list, int position) {
		// Runs the list's item-click listener with that row, then idles so work posted by the
		// click has run before the test continues.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		idle();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}
}
