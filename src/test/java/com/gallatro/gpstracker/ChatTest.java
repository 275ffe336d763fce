/*
 * Drives the chat features end to end under Robolectric. homeWithBobAndCarol builds a home screen
 * in which two peers, Bob and Carol, share circles with the logged-in user. Each test then opens
 * tabs, taps rows, types and sends, or injects incoming messages through says. says posts a CHAT
 * payload to the backend's Chat endpoint and then delivers the queued pushes, so the app's
 * receiver, provider and open screens react as they would to a real push. Results are read back
 * from the backend's push queue (chatPushTo), from the chat content provider (stored) and from the
 * chat list's adapter (shown). bobDevice and carolDevice are set only by homeWithBobAndCarol, so
 * it must run before says, stored or chatPushTo are used.
 */
package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.gallatro.gpstracker.provider.ChatProvider;
import com.gallatro.gpstracker.utils.ChatMessage;
import com.gallatro.gpstracker.utils.Container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The contacts and chats tabs, the chat screen with its emoticon keyboard, CHAT pushes. */
public class ChatTest extends AppHarness {

	/**
	 * Device ids of the two peers. says compares the sender against bobDevice to pick the sender
	 * name, so both fields stay null until homeWithBobAndCarol runs.
	 */
	private String bobDevice;
	private String carolDevice;

	/** Bob and Carol share a circle with the app user, who then logs in; returns the home screen. */
	private MainActivity homeWithBobAndCarol() {
		int bob = peer("Bob");
		int carol = peer("Carol");
		bobDevice = deviceOf(bob);
		carolDevice = deviceOf(carol);
		String number = international(newNationalNumber());
		// The image path points under the backend's own URL and is named after the new number, so
		// the profile picture is requested from the harness server.
		post("SignUp", "requestForSignUp", "yes", "firstName", "Me", "lastName", "Tester", "email", "me@example.org",
				"password", "secret1", "contact_no", number, "imagePath",
				backend.serverUrl() + "locator_userimages/" + number + ".jpg");
		// The user id is looked up by number, so the joins must follow sign-up. Both joins happen
		// before login, so the user is already in both circles when the session starts.
		join(circleOf(bob), backend.userIdOf(number), number);
		join(circleOf(carol), backend.userIdOf(number), number);
		return login(number, "secret1");
	}

	/**
	 * Switches the tab host by tag (tab3 is contacts and tab2 is chats, as used below), then
	 * idles. It then waits until the list has at least one laid-out child, because the list fills
	 * after the switch. A tab whose list stays empty keeps waitUntil polling.
	 */
	private static ListView tab(MainActivity home, String tag, int listId) {
		((FragmentTabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag(tag);
		idle();
		ListView list = (ListView) home.findViewById(listId);
		waitUntil(() -> list.getChildCount() > 0);
		return list;
	}

	/** The list row whose text view shows that name. */
	private static View row(ListView list, int nameId, String name) {
		// Only laid-out children are searched, so a row scrolled off screen is not found and the
		// method throws instead.
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString()))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	private static void tap(ListView list, View row) {
		// performItemClick needs the row's adapter position and item id rather than its child
		// index, so both are looked up from the view itself.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/**
	 * Opens a chat the way a user does, from the contacts tab, and returns the ChatActivity the
	 * tap started. The extra idle lets its loading finish before the caller reads the screen.
	 */
	private static ChatActivity chatWith(MainActivity home, String name) {
		ListView contacts = tab(home, "tab3", R.id.lvFriendList);
		tap(contacts, row(contacts, R.id.tvFriendName, name));
		ChatActivity chat = next(home, ChatActivity.class);
		idle();
		return chat;
	}

	/** A peer's phone posts a chat message to this device; GCM delivers it. */
	private void says(String fromDevice, String message) {
		// TOUSER is this device's stored registration id and TIME_OF_CHAT comes from the app's own
		// clock. sender_name is Bob only when fromDevice equals bobDevice, so any other device is
		// labeled Carol.
		String data = new JSONObject(Map.of("ACTION", "CHAT", "TOUSER", prefs().getString("registrationID", null),
				"FROM_USER_DEVICE_ID", fromDevice, "CHATMESSAGE", message, "TIME_OF_CHAT",
				((LocatorApplication) app).getSystemCurrentTime(), "sender_name",
				fromDevice.equals(bobDevice) ? "Bob" : "Carol")).toString();
		// deliverPushes runs right after the post, so the push reaches the app within the same
		// call.
		post("Chat", "new_chat_message", "yes", "data", data);
		deliverPushes();
	}

	/** The stored chats with that partner, each "message:read". */
	private String stored(String partnerDevice) {
		// Filters to one partner device and orders by _id, so rows come back in insertion order.
		Cursor cursor = app.getContentResolver().query(ChatProvider.CONTENT_URI, new String[] { "message", "read" },
				"chat_with_device_id = ?", new String[] { partnerDevice }, "_id");
		List<String> rows = new ArrayList<String>();
		while (cursor.moveToNext())
			rows.add(cursor.getString(0).replaceAll("<[^>]*>|\n", "") + ":" + cursor.getInt(1));
		cursor.close();
		return String.join(" ", rows);
	}

	/** The messages the chat screen's list shows, in order. */
	private static String shown(ChatActivity chat) {
		ListView list = (ListView) chat.findViewById(R.id.listView1);
		List<String> messages = new ArrayList<String>();
		// Starts after the header views, so the load-more header is not counted. Each item is a
		// ChatMessage whose text is cleaned the same way as in stored.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
			messages.add(((ChatMessage) list.getItemAtPosition(i)).message.replaceAll("<[^>]*>|\n", ""));
		return String.join(" ", messages);
	}

	/** The first CHAT push the backend sent to that device (other pushes are dropped). */
	private static Map<String, String> chatPushTo(String device) {
		List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
		// Pushes fetched on each poll are added to one list, and any whose SM is not CHAT are
		// removed. The wait ends once a CHAT push remains, and the first one is returned.
		waitUntil(() -> {
			pushes.addAll(backend.takePushes(device));
			pushes.removeIf(push -> !"CHAT".equals(push.get("SM")));
			return !pushes.isEmpty();
		});
		return pushes.get(0);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<String> notifications() {
		List<String> titles = new ArrayList<String>();
		// Collects the title extra of every notification the shadow manager recorded, so tests
		// compare lists of titles such as "[Message from Bob]".
		for (Notification notification : shadowOf(notificationManager()).getAllNotifications())
			titles.add(notification.extras.getString(Notification.EXTRA_TITLE));
		return titles;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void contactsTabListsTheOthersOpensChatAndShares() {
		MainActivity home = homeWithBobAndCarol();
		ListView contacts = tab(home, "tab3", R.id.lvFriendList);
		// A count of two means only Bob and Carol are listed and the user's own entry is not.
		assertEquals(2, contacts.getCount());
		tap(contacts, row(contacts, R.id.tvFriendName, "Bob"));
		// The tap starts ChatActivity with the partner's device id, display name and a non-empty
		// picture byte array as extras.
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bobDevice, chat.getStringExtra("TOUSER"));
		assertEquals("Bob", chat.getStringExtra("USERNAME"));
		assertTrue(chat.getByteArrayExtra("USERPIC").length > 0);

		// Tapping the footer opens a chooser wrapping an ACTION_SEND whose text carries an https
		// link.
		click(home, R.id.container_footer_lyt);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));
	}

	@Test
	public void sentChatIsSavedAndPushedAndTheReplyShowsAtOnce() throws Exception {
		MainActivity home = homeWithBobAndCarol();
		ChatActivity chat = chatWith(home, "Bob");
		type(chat, R.id.chatText, "Hello Bob");
		click(chat, R.id.buttonSend);
		Map<String, String> push = chatPushTo(bobDevice);
		assertEquals("CHAT", push.get("SM"));
		// The push identifies the sender by this device's registration id and by the first name
		// given at sign-up.
		assertEquals(prefs().getString("registrationID", null), push.get("FROM_USER_DEVICE_ID"));
		assertEquals("Me", push.get("senderName"));
		assertTrue(push.get("CHATMESSAGE").contains("Hello Bob"));
		// A sent message is stored with read flag 1 straight away.
		assertEquals("Hello Bob:1", stored(bobDevice));
		type(chat, R.id.chatText, "And again");
		click(chat, R.id.buttonSend);
		assertTrue(chatPushTo(bobDevice).get("CHATMESSAGE").contains("And again"));

		// With Bob's chat on top, his reply is appended to the open list, is stored as read (1)
		// and posts no notification.
		topScreen(ChatActivity.class);
		says(bobDevice, "Hi there");
		assertEquals("Hello Bob And again Hi there", shown(chat));
		assertEquals("Hello Bob:1 And again:1 Hi there:1", stored(bobDevice));
		assertEquals("[]", notifications().toString());
		// only holders of the app's signature permission reach the open chat
		String permission = shadowOf(app).getRegisteredReceivers().stream()
				.filter(receiver -> receiver.intentFilter.hasAction("com.saumatech.chat.CHATMESSAGE")).findFirst()
				.get().broadcastPermission;
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, app.getPackageManager().getPermissionInfo(permission, 0).getProtection());
	}

	@Test
	public void aMessageTheServerNeverGetsIsReportedAsNotSent() {
		MainActivity home = homeWithBobAndCarol();
		String server = Container.CHAT_URL;
		// The chat screen keeps the address it saw when it opened. The URL is restored in finally
		// before sending, yet the send still fails.
		Container.CHAT_URL = "http://127.0.0.1:1/PhoneLocator/Chat"; // nothing listens there
		ChatActivity chat;
		try {
			chat = chatWith(home, "Bob");
		} finally {
			Container.CHAT_URL = server;
		}
		type(chat, R.id.chatText, "Hello Bob");
		click(chat, R.id.buttonSend);
		waitUntil(() -> "Message not sent!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void receivedChatIsNotifiedUnlessItsChatIsOpen() {
		MainActivity home = homeWithBobAndCarol();
		ChatActivity carolChat = chatWith(home, "Carol");
		// Carol's chat is on top, so Bob's message is not shown there. Instead it is notified with
		// the title "Message from Bob" and stored unread (0).
		topScreen(ChatActivity.class);
		says(bobDevice, "Bob to Carol's screen");
		assertEquals("[Message from Bob]", notifications().toString());
		// cancelAll empties the recorded notifications, so the second assertion proves that a new
		// one was posted while home was on top.
		notificationManager().cancelAll();
		topScreen(MainActivity.class);
		says(bobDevice, "Bob to home");
		assertEquals("[Message from Bob]", notifications().toString());
		assertEquals("", shown(carolChat));
		assertEquals("Bob to Carol's screen:0 Bob to home:0", stored(bobDevice));
	}

	@Test
	public void selectedMessagesOrTheWholeConversationAreDeleted() {
		MainActivity home = homeWithBobAndCarol();
		topScreen(MainActivity.class);
		says(bobDevice, "one");
		says(bobDevice, "two");
		says(bobDevice, "three");
		says(carolDevice, "carol");
		ChatActivity chat = chatWith(home, "Bob");
		ListView list = (ListView) chat.findViewById(R.id.listView1);
		// A long press on the first row starts the action mode with that row selected, and a click
		// on the second row adds it, giving "2 Selected". Deleting both leaves "three".
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals("2 Selected", chat.mActionMode.getTitle().toString());
		chat.mActionMode.getMenu().performIdentifierAction(R.id.delete, 0);
		confirm();
		assertEquals("three", shown(chat));
		// The provider is polled rather than checked once because its rows may change after the
		// list does. The remaining row reads "three:1" because opening the chat marked Bob's
		// messages read.
		waitUntil(() -> stored(bobDevice).equals("three:1"));

		click(chat, R.id.options_menu);
		// The popup's content view is clicked as a whole to pick its entry. After confirming, only
		// Bob's rows are gone and Carol's unread message stays.
		shadowOf(app).getLatestPopupWindow().getContentView().performClick();
		confirm();
		assertEquals("", shown(chat));
		assertEquals("", stored(bobDevice));
		assertEquals("carol:0", stored(carolDevice));
	}

	@Test
	public void chatShowsTheLast100AndLoadsTheRestOnDemand() {
		// a screen reader is on, so list rows take its long press
		shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
		MainActivity home = homeWithBobAndCarol();
		topScreen(MainActivity.class);
		// 105 messages arrive while home is on top. The chat then loads only the last 100 (m5 to
		// m104) plus one header row, so getCount is 101 and the list starts at m5.
		for (int i = 0; i < 105; i++)
			says(bobDevice, "m" + i);
		ChatActivity chat = chatWith(home, "Bob");
		ListView list = (ListView) chat.findViewById(R.id.listView1);
		assertEquals(1, list.getHeaderViewsCount());
		assertEquals(101, list.getCount());
		assertTrue(shown(chat).startsWith("m5 m6 "));
		// Scrolls up one list height at a time until position 0 is visible, so child 0 is the
		// load-more header.
		while (list.getFirstVisiblePosition() > 0)
			list.scrollListBy(-list.getHeight());
		idle();
		// a long press on the load-more row selects nothing
		assertFalse(list.getChildAt(0).performAccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK, null));
		assertNull(chat.mActionMode);
		// Loading more removes the header and brings in m0 to m4, giving all 105 messages in
		// order.
		click(chat, R.id.loadMore);
		assertEquals(0, list.getHeaderViewsCount());
		assertEquals(105, list.getCount());
		assertTrue(shown(chat).startsWith("m0 m1 m2 m3 m4 m5 "));
	}

	@Test
	public void emoticonKeyboardInsertsAnEmoticonThatIsSentAndShownAsAnImage() {
		MainActivity home = homeWithBobAndCarol();
		ChatActivity chat = chatWith(home, "Bob");
		ViewPager pager = (ViewPager) chat.findViewById(R.id.viewpager);
		// The emoticon pager stays hidden until the keyboard toggle is pressed. It has five pages,
		// and the grid on page 0 fills asynchronously.
		assertFalse(pager.isShown());
		click(chat, R.id.tbSmileyKeyboard);
		assertTrue(pager.isShown());
		assertEquals(5, pager.getAdapter().getCount());
		GridView smileys = (GridView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
		waitUntil(() -> smileys.getChildCount() > 0);
		// Tapping the first smiley inserts an ImageSpan into the input whose source is the
		// emoticon's name.
		smileys.performItemClick(smileys.getChildAt(0), 0, 0);
		Spanned typed = ((TextView) chat.findViewById(R.id.chatText)).getEditableText();
		assertEquals("emo_smile_1", typed.getSpans(0, typed.length(), ImageSpan.class)[0].getSource());

		// On sending, the span becomes an img tag in the pushed message, and the sent bubble
		// parses that tag back into an ImageSpan with the same source.
		click(chat, R.id.buttonSend);
		assertTrue(chatPushTo(bobDevice).get("CHATMESSAGE").contains("<img src=\"emo_smile_1\">"));
		ListView list = (ListView) chat.findViewById(R.id.listView1);
		waitUntil(() -> list.getChildCount() == 1);
		Spanned bubble = (Spanned) ((TextView) list.getChildAt(0).findViewById(R.id.singleMessage)).getText();
		assertEquals("emo_smile_1", bubble.getSpans(0, bubble.length(), ImageSpan.class)[0].getSource());

		// restored from its saved state, the keyboard opens on the tab it was left on
		pager.setCurrentItem(1);
		Bundle state = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(chat, state);
		// The restored activity is built from the original intent plus the saved bundle, so only
		// saved state can carry the pager's page index.
		ChatActivity restored = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup(state).get();
		assertEquals(1, ((ViewPager) restored.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void chatsTabShowsOneRowPerPartnerAndOpeningAChatClearsItsUnreadCount() {
		MainActivity home = homeWithBobAndCarol();
		topScreen(MainActivity.class);
		says(bobDevice, "first");
		says(carolDevice, "from Carol");
		says(bobDevice, "last<img src=\"emo_new_1\">"); // an emoticon this app does not have
		// Three messages from two partners give two rows. Bob's row shows his last message, a
		// count of two unread, a time as two digits, a colon, two digits and a suffix, and his
		// picture. Carol's row shows one unread.
		ListView chats = tab(home, "tab2", R.id.lvFriendsChat);
		assertEquals(2, chats.getCount());
		View bob = row(chats, R.id.tvSenderNameOrNumber, "Bob");
		// The unknown emoticon leaves an object replacement character, U+FFFC, after "last".
		assertEquals("last\uFFFC", text(bob, R.id.tvUnreadMessage));
		assertEquals("2", text(bob, R.id.tvNoOfUnreadMessage));
		assertEquals(View.VISIBLE, bob.findViewById(R.id.tvNoOfUnreadMessage).getVisibility());
		assertTrue(text(bob, R.id.tvTimeOfChat).matches("\\d\\d:\\d\\d .+"));
		assertNotNull(((BitmapDrawable) ((ImageView) bob.findViewById(R.id.ivMessangerProfile)).getDrawable()).getBitmap());
		assertEquals("1", text(row(chats, R.id.tvSenderNameOrNumber, "Carol"), R.id.tvNoOfUnreadMessage));

		tap(chats, bob);
		// peekNextStartedActivity leaves the intent queued so that next can still launch the chat.
		// The unread count travels along as UNREAD_MESSAGE.
		Intent intent = shadowOf(home).peekNextStartedActivity();
		assertEquals(bobDevice, intent.getStringExtra("TOUSER"));
		assertEquals("Bob", intent.getStringExtra("USERNAME"));
		assertEquals(2, intent.getIntExtra("UNREAD_MESSAGE", 0));
		next(home, ChatActivity.class);
		// Once the chat has opened, Bob's count drops to "0" and is hidden as INVISIBLE, while
		// Carol's count stays at "1".
		waitUntil(() -> text(row(chats, R.id.tvSenderNameOrNumber, "Bob"), R.id.tvNoOfUnreadMessage).equals("0"));
		assertEquals(View.INVISIBLE,
				row(chats, R.id.tvSenderNameOrNumber, "Bob").findViewById(R.id.tvNoOfUnreadMessage).getVisibility());
		assertEquals("1", text(row(chats, R.id.tvSenderNameOrNumber, "Carol"), R.id.tvNoOfUnreadMessage));
	}
}
