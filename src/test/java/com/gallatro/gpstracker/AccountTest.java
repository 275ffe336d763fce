/*
 * Drives the account screens end to end with Robolectric against the backend set up in AppHarness.
 * Each test signs up a fresh user and logs in, then moves from MainActivity's options popup to
 * ActivitySettings or ActivityAccount. It then acts on views and dialogs and checks toasts, the
 * MyPref preferences, ContactProvider rows and the backend's own answers. The next and waitUntil
 * calls wait for screens and results that the app produces off the main thread.
 */
package com.gallatro.gpstracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatro.gpstracker.provider.ContactProvider;
import com.gallatro.gpstracker.services.GPSTrackerService;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and logout, the account screen, profile editing, help pages. */
public class AccountTest extends AppHarness {

	@Test
	public void settingsShowTheProfileAndLogOut() {
		ActivitySettings settings = settings(signUpAndLogin("Sam"));
		String number = prefs().getString("phone_number", null);
		// The id the backend holds for the signed-up number must equal the UserId that the login
		// stored.
		assertEquals((Integer) myUserId(), backend.userIdOf(number));
		assertEquals("Name: Sam", text(settings, R.id.name));
		assertEquals("Mobile No: " + number, text(settings, R.id.mobile_setting));
		assertNotNull(picture(settings, R.id.profile_pic));

		click(settings, R.id.log_out);
		// Logging out is confirmed in a dialog. Confirming sets log_out, stops GPSTrackerService,
		// starts ActivityLauncher and finishes settings.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk_log_out).performClick());
		assertTrue(prefs().getBoolean("log_out", false));
		assertEquals(GPSTrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals(ActivityLauncher.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void helpAndBatteryPagesOpenAndGoBack() {
		MainActivity home = signUpAndLogin("Hal");
		click(home, R.id.options);
		// Help sits in the options popup rather than on the screen itself, so the click goes
		// through the latest popup window's content.
		assertTrue(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.help).performClick());
		ActivityHelp help = next(home, ActivityHelp.class);
		click(help, R.id.setting_back_layout);
		assertTrue(help.isFinishing());

		ActivitySettings settings = settings(home);
		click(settings, R.id.llBatterySaving);
		ActivityBatterySaving battery = next(settings, ActivityBatterySaving.class);
		click(battery, R.id.setting_back_layout);
		assertTrue(battery.isFinishing());
	}

	@Test
	public void passwordChangeKeepsItsRules() {
		ActivityAccount account = account(signUpAndLogin("Pat"));
		// signUp always sets "secret1", so an old password of "secret2" is refused before the new
		// one is checked.
		changePassword(account, "secret2", "newpass1", "newpass1");
		assertEquals("Old Password not matched.", ShadowToast.getTextOfLatestToast());
		changePassword(account, "secret1", "short", "short");
		assertEquals("Password of length 6 to 15 digit is accepted.", ShadowToast.getTextOfLatestToast());
		// Clearing the toast history makes the next assertion see a toast from the
		// sixteen-character attempt. It can no longer pass on the toast left by the five-character
		// one.
		ShadowToast.reset();
		// Five and sixteen characters both fall outside the accepted 6 to 15 range.
		changePassword(account, "secret1", "sixteen-letters!", "sixteen-letters!");
		assertEquals("Password of length 6 to 15 digit is accepted.", ShadowToast.getTextOfLatestToast());
		changePassword(account, "secret1", "newpass1", "newpass2");
		assertEquals("Password confirmation failed.", ShadowToast.getTextOfLatestToast());
		// None of the four refused attempts changed the password held by the backend.
		assertEquals("secret1", backendPassword());

		changePassword(account, "secret1", "newpass1", "newpass1");
		// The update goes over the network, so the test waits for the success toast before it
		// checks the preference and the backend.
		waitUntil(() -> "Password updated Successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("newpass1", prefs().getString("pass", null));
		assertEquals("newpass1", backendPassword());
	}

	@Test
	public void notificationToneTurnsOff() {
		ActivityAccount account = account(signUpAndLogin("Ivy"));
		account.findViewById(R.id.cbNotification).performClick();
		// The lookup defaults to true, so only a stored false passes. A single click must both
		// store the key and turn the tone off.
		assertFalse(prefs().getBoolean("notification_tone", true));
	}

	@Test
	public void deletingTheAccountForgetsTheUserEverywhere() {
		ActivityAccount account = account(signUpAndLogin("Dan"));
		String number = prefs().getString("phone_number", null);
		click(account, R.id.delete_account);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk_delete_account).performClick());
		// Deletion finishes in the background, so the test waits for the screen to close.
		waitUntil(account::isFinishing);
		assertEquals(ActivityLauncher.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		// The backend no longer knows the number, every preference is gone, and ContactProvider
		// holds no user rows.
		assertNull(backend.userIdOf(number));
		assertTrue(prefs().getAll().isEmpty());
		Cursor users = app.getContentResolver().query(ContactProvider.CONTENT_URI, null, null, null, null);
		assertEquals(0, users.getCount());
		users.close();
	}

	@Test
	public void profileEditUploadsACompressedGalleryPhoto() throws Exception {
		ActivityAccount account = account(signUpAndLogin("Eve"));
		click(account, R.id.edit_account);
		EditAccountActivity edit = next(account, EditAccountActivity.class);
		// A name made of only a space is refused before anything is sent.
		type(edit, R.id.edit_acnt_first_name, " ");
		click(edit, R.id.edit_account_ok);
		assertEquals("Enter a valid Name.", ShadowToast.getTextOfLatestToast());

		// The gallery's part: an 800x600 photo in the device's media store.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The DATA column of the inserted row names the file the media store expects, so the photo
		// is written at that path.
		Cursor row = app.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		assertTrue(row.moveToFirst());
		File file = new File(row.getString(0));
		row.close();
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		click(edit, R.id.browse);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.gallery).performClick());
		// The gallery's answer is fed back by hand, using the intent the screen started and the
		// picked Uri.
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(picked));
		// The 800x600 photo is shown 200 pixels wide, so it is scaled down before display.
		assertEquals(200, picture(edit, R.id.edit_account_profile).getWidth());

		type(edit, R.id.edit_acnt_first_name, "Evelyn");
		click(edit, R.id.edit_account_ok);
		waitUntil(edit::isFinishing);
		assertEquals("Updated profile Successfully.", ShadowToast.getTextOfLatestToast());
		assertEquals("Evelyn", prefs().getString("first_name", null));
		// The saved image is Base64 without line breaks. Decoding it gives a bitmap 200 wide, so
		// the scaled photo was uploaded, not the 800-wide original.
		byte[] uploaded = Base64.decode(prefs().getString("image_path", null), Base64.NO_WRAP);
		assertEquals(200, BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getWidth());
		Cursor user = app.getContentResolver().query(ContactProvider.CONTENT_URI, null, "_id = ?",
				new String[] { String.valueOf(myUserId()) }, null);
		assertTrue(user.moveToFirst());
		assertEquals("Evelyn", user.getString(user.getColumnIndex("first_name")));
		// The local contact row holds exactly the bytes stored in the preferences.
		assertArrayEquals(uploaded, user.getBlob(user.getColumnIndex("image")));
		user.close();
		// Verify reads back from the backend, showing that the new name reached the server.
		assertEquals("Evelyn", verify().optString("name"));
	}

	@Test
	public void aUserWithNoPictureStoredLogsInAndOpensTheProfileScreens() {
		// the server holds no circle for this user, so the login reply has no row with its picture
		String number = international(newNationalNumber());
		int userId = signUp("Nia", number);
		post("LeaveCircle", "circleID", String.valueOf(circleOf(userId)), "leaving_member_id",
				String.valueOf(userId), "remove_circle", "yes");
		MainActivity home = login(number, "secret1");
		// With no picture in the login reply, image_path stays unset, yet the screens below must
		// still open.
		assertNull(prefs().getString("image_path", null));
		ActivitySettings settings = settings(home);
		assertEquals("Name: Nia", text(settings, R.id.name));
		click(settings, R.id.account);
		ActivityAccount account = next(settings, ActivityAccount.class);
		click(account, R.id.edit_account);
		EditAccountActivity edit = next(account, EditAccountActivity.class);
		// Saving with no changes and no picture must still succeed.
		click(edit, R.id.edit_account_ok);
		waitUntil(edit::isFinishing);
		assertEquals("Updated profile Successfully.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCameraPhotoSurvivesTheScreenBeingRecreated() throws Exception {
		signUpAndLogin("Cal");
		// The screen is built through a controller rather than next(), so that this same screen
		// can be recreated later.
		ActivityController<EditAccountActivity> controller = Robolectric.buildActivity(EditAccountActivity.class).setup();
		click(controller.get(), R.id.browse);
		// from R on the camera intent keeps its file Uri (Robolectric's media store cannot scan it)
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.R;
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.camera).performClick());
		// The camera is started for a result, with the target file in EXTRA_OUTPUT.
		ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
		// the camera's part: it writes an 800x600 photo to the file it was given
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Recreation replaces the activity. The result goes only to the new instance, with null
		// data, so it must find the photo's path without the original screen.
		EditAccountActivity edit = controller.recreate().get();
		edit.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		assertEquals(200, picture(edit, R.id.edit_account_profile).getWidth());
		// The camera's temporary file is removed once the picture has been read.
		assertFalse(photo.exists());
	}

	// ------------------------------------------------------------ helpers

	private ActivitySettings settings(MainActivity home) {
		// Settings is reached through the options popup on the home screen.
		click(home, R.id.options);
		assertTrue(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.setting).performClick());
		return next(home, ActivitySettings.class);
	}

	/**
	 * The account screen is two steps away: settings first, then its account row.
	 */
	private ActivityAccount account(MainActivity home) {
		ActivitySettings settings = settings(home);
		click(settings, R.id.account);
		return next(settings, ActivityAccount.class);
	}

	/**
	 * Each call clicks change_password, then fills whichever dialog is newest, so each attempt
	 * works on the dialog its own click opened.
	 */
	private void changePassword(ActivityAccount account, String old, String fresh, String again) {
		click(account, R.id.change_password);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.current_password)).setText(old);
		((EditText) dialog.findViewById(R.id.new_password)).setText(fresh);
		((EditText) dialog.findViewById(R.id.reenter_pass)).setText(again);
		assertTrue(dialog.findViewById(R.id.btnOk).performClick());
		// Idling lets the check run and its toast appear before the caller reads it.
		idle();
	}

	private JSONObject verify() {
		// Asks the backend for the user record behind this device's stored phone number, the same
		// query the launcher makes.
		return post("Verify", "queryForUserVerification", "yes", "contact_no", prefs().getString("phone_number", null));
	}

	private String backendPassword() {
		// The password as the backend currently holds it, read from the Verify reply.
		return verify().optString("password");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Bitmap picture(Activity activity, int id) {
		// Expects the ImageView to hold a BitmapDrawable and returns its bitmap so its size can be
		// checked.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
	}
}
