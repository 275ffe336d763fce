package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.gallatro.gpstracker.services.GPSTrackerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3-5: verifying a number, signing up and logging in through the app's own screens. */
public class OnboardingTest extends AppHarness {

	@Test
	public void unknownNumberSignsUpThenLogsIn() {
		String national = newNationalNumber();
		ActivityLauncher launcher = open(ActivityLauncher.class);
		click(launcher, R.id.isd_code_layout);
		Intent picker = shadowOf(launcher).getNextStartedActivity();
		shadowOf(launcher).receiveResult(picker, 1, new Intent().putExtra("code", "+44"));
		type(launcher, R.id.ph, national);
		click(launcher, R.id.ok);

		ActivityRegister register = next(launcher, ActivityRegister.class);
		type(register, R.id.register_first_name, "Alice");
		type(register, R.id.register_last_name, "Smith");
		type(register, R.id.register_email, "alice@example.org");
		type(register, R.id.register_password, "secret1");
		type(register, R.id.register_confirm_password, "secret1");
		click(register, R.id.register);

		ActivityLogin login = next(register, ActivityLogin.class);
		type(login, R.id.pass, "secret1");
		click(login, R.id.login);
		MainActivity home = next(login, MainActivity.class);

		Integer userId = backend.userIdOf(international(national));
		assertNotNull(userId);
		assertEquals((int) userId, myUserId());
		assertFalse(prefs().getBoolean("log_out", true));
		assertEquals(backend.deviceIdOf(userId), prefs().getString("registrationID", null));
		assertEquals(GPSTrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		waitUntil(() -> "Family".equals(((TextView) home.findViewById(R.id.selected_circle_name)).getText().toString()));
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
		assertEquals("Your Password is Incorrect", ShadowToast.getTextOfLatestToast());
		assertEquals("Please Re-Enter Your Password.", ((TextView) login.findViewById(R.id.pass)).getHint().toString());
	}
}
