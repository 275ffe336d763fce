/*
 * Follows a new user from the launcher through dial-code choice, number check, sign-up and login,
 * and checks what each screen refuses. Accounts are created by posting SignUp to the backend
 * directly, and screens are opened with the intents the previous screen would send. Picker and
 * permission results are fed back through Robolectric's receiveResult and
 * onRequestPermissionsResult. Checks read toasts, started activities and services, shared
 * preferences, the local database and the backend's records.
 */
package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.gallatro.gpstracker.services.GPSTrackerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Dialling code, verifying a number, signing up, logging in and the forgotten password. */
public class OnboardingTest extends AppHarness {

	@Test
	public void unknownNumberSignsUpThenLogsIn() {
		String national = newNationalNumber();
		ActivityLauncher launcher = open(ActivityLauncher.class);
		// signUpThroughScreens runs the whole launcher-to-home flow for an unknown number.
		MainActivity home = signUpThroughScreens(launcher, national);

		Integer userId = backend.userIdOf(international(national));
		assertNotNull(userId);
		assertEquals((int) userId, myUserId());
		assertFalse(prefs().getBoolean("log_out", true));
		// The device's registration id saved in prefs must be the one the backend stores for the
		// user.
		assertEquals(backend.deviceIdOf(userId), prefs().getString("registrationID", null));
		// Logging in starts GPSTrackerService.
		assertEquals(GPSTrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		waitUntil(() -> "Family".equals(((TextView) home.findViewById(R.id.selected_circle_name)).getText().toString()));

		// the login filled user, circle, circle_user (admin) and location_share (ON) for the new circle
		assertEquals(1, count("SELECT * FROM user u JOIN circle_user cu ON cu.user_id = u._id"
				+ " JOIN circle c ON c._id = cu.circle_id JOIN location_share s ON s.user_id = u._id"
				+ " AND s.circle_id = c._id WHERE u._id = ? AND u.mobile_no = ? AND c._id = ?"
				+ " AND cu.user_type_id = 1 AND s.share_id = 1", userId, international(national), circleOf(userId)));
	}

	@Test
	public void dialCodePickerFiltersByNameAndReturnsTheTappedCode() {
		// The code and name arrays are parallel: index i of each belongs to the same country.
		String[] codes = app.getResources().getStringArray(R.array.CountryCodes);
		String[] names = app.getResources().getStringArray(R.array.country_arrays);
		ActivityLauncher launcher = open(ActivityLauncher.class);
		click(launcher, R.id.isd_code_layout);
		// The intent is peeked before next() so that the same intent can be handed back to
		// receiveResult.
		Intent pickerIntent = shadowOf(launcher).peekNextStartedActivity();
		IsdCodeListActivity picker = next(launcher, IsdCodeListActivity.class);
		ListView list = (ListView) picker.findViewById(R.id.isd_list);
		assertEquals(codes.length, list.getAdapter().getCount());
		assertRow(list, 0, codes[0], names[0]);

		// Filtering matches on the country name, ignoring case, so "united k" leaves only United
		// Kingdom.
		type(picker, R.id.et_search, "united k");
		assertEquals(1, list.getAdapter().getCount());
		assertRow(list, 0, "+44", "United Kingdom");
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(picker.isFinishing());
		// The picker answers with result code 1 and the code in the "code" extra, which both
		// callers accept.
		assertEquals(1, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("+44", result.getStringExtra("code"));
		shadowOf(launcher).receiveResult(pickerIntent, 1, result);
		assertEquals("+44", ((TextView) launcher.findViewById(R.id.isd)).getText().toString());

		// the invite screen's ISD field opens the same list and takes its result
		ActivityInvite invite = open(ActivityInvite.class);
		// The invite screen's ISD field opens IsdCodeListActivity and accepts the same result
		// intent.
		click(invite, R.id.editText4);
		Intent fromInvite = shadowOf(invite).getNextStartedActivity();
		assertEquals(IsdCodeListActivity.class.getName(), fromInvite.getComponent().getClassName());
		shadowOf(invite).receiveResult(fromInvite, 1, result);
		assertEquals("+44", ((TextView) invite.findViewById(R.id.editText4)).getText().toString());
	}

	private static void assertRow(ListView list, int position, String code, String name) {
		android.view.View row = list.getAdapter().getView(position, null, list);
		assertEquals(code, ((TextView) row.findViewById(R.id.tv1)).getText().toString());
		assertEquals(name, ((TextView) row.findViewById(R.id.tv2)).getText().toString());
	}

	@Test
	public void verifyRefusesBadInputAndSendsAKnownNumberToLogin() {
		String national = newNationalNumber();
		String number = international(national);
		// optInt returns 0 when the reply has no user_id.
		int userId = post("SignUp", "requestForSignUp", "yes", "firstName", "Dora", "lastName", "D", "email",
				"dora@example.org", "password", "secret1", "contact_no", number, "imagePath", "img/dora.jpg")
				.optInt("user_id");
		ActivityLauncher launcher = open(ActivityLauncher.class);
		type(launcher, R.id.ph, national);
		click(launcher, R.id.ok);
		// Without a chosen ISD code, OK is refused before the number is looked at.
		assertEquals("Please select ISD CODE", ShadowToast.getTextOfLatestToast());

		click(launcher, R.id.isd_code_layout);
		Intent picker = shadowOf(launcher).getNextStartedActivity();
		shadowOf(launcher).receiveResult(picker, 1, new Intent().putExtra("code", "+44"));
		type(launcher, R.id.ph, "12");
		click(launcher, R.id.ok);
		// "12" is refused as too short.
		assertEquals("Enter A Valid  Mobile Number", ShadowToast.getTextOfLatestToast());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes the app see no connection, and no screen is started.
		shadowOf(cm).setActiveNetworkInfo(null);
		type(launcher, R.id.ph, national);
		click(launcher, R.id.ok);
		assertEquals("Not connected to Internet.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(launcher).peekNextStartedActivity());

		shadowOf(cm).setActiveNetworkInfo(network);
		// Enter on the number field submits like OK, and the known number leads to login.
		launcher.findViewById(R.id.ph).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent login = shadowOf(launcher).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		// The login intent carries the server's record for the number, fetched by the check.
		assertEquals("Dora", login.getStringExtra("name"));
		assertEquals("secret1", login.getStringExtra("pswd"));
		assertEquals("dora@example.org", login.getStringExtra("mail"));
		assertEquals(userId, login.getIntExtra("user_id", 0));
		assertEquals("img/dora.jpg", login.getStringExtra("image_path"));
		assertEquals("D", login.getStringExtra("last_name"));
		assertEquals(number, login.getStringExtra("mobile"));
	}

	@Test
	public void signUpChecksTheFormAndRefusesAKnownNumber() {
		String number = international(newNationalNumber());
		// The number is registered first, so the final valid form must be refused by the server.
		post("SignUp", "requestForSignUp", "yes", "firstName", "Eve", "lastName", "E", "email", "eve@example.org",
				"password", "secret1", "contact_no", number, "imagePath", "x");
		ActivityRegister register = open(ActivityRegister.class,
				new Intent(app, ActivityRegister.class).putExtra("mobile", number));
		// A name of one space is refused, so the name is checked after trimming.
		assertEquals("Enter a valid Name.", signUp(register, " ", "secret1", "secret1"));
		// Five and sixteen characters are both refused: accepted lengths run from 6 to 15.
		assertEquals("Password of length 6 to 15 digit is accepted.", signUp(register, "Eve", "12345", "12345"));
		assertEquals("Password of length 6 to 15 digit is accepted.",
				signUp(register, "Eve", "1234567890123456", "1234567890123456"));
		assertEquals("Password confirmation failed.", signUp(register, "Eve", "secret1", "secret2"));
		// No failed form may start another screen.
		assertNull(shadowOf(register).peekNextStartedActivity());

		// a valid form for a number the server already has: SignUp answers "fail"
		signUp(register, "Eve", "secret1", "secret1");
		waitUntil(() -> "Something went wrong,plz try later.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(register).peekNextStartedActivity());
		assertFalse(register.isFinishing());
	}

	/** Fills the form, taps register and returns the toast shown at once (null if none). */
	private static String signUp(ActivityRegister register, String name, String password, String confirm) {
		// The reset keeps an earlier toast from being returned when this form shows none.
		ShadowToast.reset();
		type(register, R.id.register_first_name, name);
		type(register, R.id.register_password, password);
		type(register, R.id.register_confirm_password, confirm);
		click(register, R.id.register);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void wrongPasswordIsRefused() {
		String number = international(newNationalNumber());
		post("SignUp", "requestForSignUp", "yes", "firstName", "Bob", "lastName", "B", "email", "bob@example.org",
				"password", "secret1", "contact_no", number, "imagePath", "x");
		Intent intent = new Intent(app, ActivityLogin.class).putExtra("pswd", "secret1").putExtra("mobile", number);
		ActivityLogin login = open(ActivityLogin.class, intent);
		type(login, R.id.pass, "wrong");
		click(login, R.id.login);
		// The refusal is checked without waiting, together with the changed hint.
		assertEquals("Your Password is Incorrect", ShadowToast.getTextOfLatestToast());
		assertEquals("Please Re-Enter Your Password.", ((TextView) login.findViewById(R.id.pass)).getHint().toString());
	}

	@Test
	public void aDeniedPermissionIsAskedForAgainOnlyWhileTheSystemAllows() {
		// CAMERA is denied, so the login screen asks for it as soon as it opens.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		ActivityLogin login = open(ActivityLogin.class);
		ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
		// Takes the activity started for the request, so later peeks see only what the screen
		// starts itself.
		shadowOf(login).getNextStartedActivity(); // the system's permission dialog
		int[] results = new int[request.requestedPermissions.length];
		// Only CAMERA is marked denied. The other entries stay 0, which equals PERMISSION_GRANTED.
		for (int i = 0; i < results.length; i++)
			if (request.requestedPermissions[i].equals(Manifest.permission.CAMERA))
				results[i] = PackageManager.PERMISSION_DENIED;
		// denied for good ("don't ask again"): the screen stays
		login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).peekNextStartedActivity());
		// denied once: the screen starts again and asks again
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		assertTrue(login.isFinishing());
		assertEquals(ActivityLogin.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forgottenPasswordIsMailed() {
		String national = newNationalNumber();
		// The number makes the address unique, so the mail check cannot match another test's
		// account.
		String email = "carol" + national + "@example.org";
		post("SignUp", "requestForSignUp", "yes", "firstName", "Carol", "lastName", "C", "email", email,
				"password", "secret1", "contact_no", international(national), "imagePath", "x");
		Intent intent = new Intent(app, ActivityLogin.class).putExtra("mail", email).putExtra("pswd", "secret1")
				.putExtra("mobile", international(national));
		ActivityLogin login = open(ActivityLogin.class, intent);
		click(login, R.id.forget_password);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.findViewById(R.id.send).performClick());
		// Send closes the dialog at once, while the confirmation toast follows the server's reply.
		assertFalse(dialog.isShowing());
		waitUntil(() -> ("Please Check your Inbox and Spam folder. Password sent successfully on " + email + " .")
				.equals(ShadowToast.getTextOfLatestToast()));
		// The backend records each sent mail as "address:password".
		assertTrue(backend.mails().contains(email + ":secret1"));
	}
}
