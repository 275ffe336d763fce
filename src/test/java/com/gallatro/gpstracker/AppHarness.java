package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.gallatro.gpstracker.database.LocatorSqliteOpenHelper;
import com.gallatro.gpstracker.services.GCMNotificationIntentService;
import com.gallatro.gpstracker.services.GPSTrackerService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.BackendServer;

/**
 * The host's part for the tests: the backend replacement on 127.0.0.1 (Container's setting points
 * at it), the device state a phone would hold, the GCM transport (pushes from the backend's outbox
 * broadcast to GcmBroadcastReceiver, started services run as Android would run them), other users
 * played by plain HTTP calls, and waiting for the app's AsyncTasks and loaders.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected static final BackendServer backend = BackendServer.start();
	static {
		System.setProperty("locator.server", backend.serverUrl());
	}
	private static int nextNumber = 100;

	protected Application app;
	protected ServiceController<GPSTrackerService> tracker;

	@Before
	public void device() throws ClassNotFoundException {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
				Manifest.permission.READ_CONTACTS);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("gb");
		// GCM's sender holds c2dm SEND, which GcmBroadcastReceiver requires; here the host app sends.
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		int n = info.requestedPermissions.length;
		info.requestedPermissions = Arrays.copyOf(info.requestedPermissions, n + 1);
		info.requestedPermissions[n] = "com.google.android.c2dm.permission.SEND";
		info.requestedPermissionsFlags = Arrays.copyOf(info.requestedPermissionsFlags, n + 1);
		info.requestedPermissionsFlags[n] = PackageInfo.REQUESTED_PERMISSION_GRANTED;
		// Providers bound to this test's app: a late query from the last test's loader threads may
		// have created one for that app's files.
		for (ProviderInfo provider : info.providers)
			Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
					provider.authority);
	}

	// ------------------------------------------------------------ waiting

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (AsyncTasks and loaders work on threads). */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// ------------------------------------------------------------ screens

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(app, screen));
	}

	/** Waits for the screen that activity starts next, checks its class and opens it. */
	protected static <T extends Activity> T next(Activity from, Class<T> screen) {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return open(screen, intent);
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		assertTrue(view.performClick());
		idle();
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
	}

	// ------------------------------------------------------------ users

	/** A fresh valid UK mobile number, as the launcher screen's national part. */
	protected static String newNationalNumber() {
		return "7911123" + (nextNumber++);
	}

	protected static String international(String national) {
		return "+44 " + national.substring(0, 4) + " " + national.substring(4);
	}

	/** One request to the backend, as another user's phone would send it. */
	protected static JSONObject post(String name, String... fields) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2)
				body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) new URL(backend.serverUrl() + "PhoneLocator/" + name)
					.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			in.transferTo(reply);
			in.close();
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A user signed up on the backend only (password "secret1"); returns the user id. */
	protected static int signUp(String firstName, String number) {
		return post("SignUp", "requestForSignUp", "yes", "firstName", firstName, "lastName", "Tester", "email",
				firstName.toLowerCase() + "@example.org", "password", "secret1", "contact_no", number, "imagePath",
				backend.serverUrl() + "locator_userimages/" + number + ".jpg").optInt("user_id");
	}

	/** Another user: signed up and logged in with device id "device-<number>"; returns the user id. */
	protected static int peer(String firstName) {
		String number = international(newNationalNumber());
		int userId = signUp(firstName, number);
		post("Login", "newdeviceId", "device-" + number, "userIdForDetails", String.valueOf(userId));
		return userId;
	}

	protected static String deviceOf(int userId) {
		return backend.deviceIdOf(userId);
	}

	protected static String numberOf(int peer) {
		return deviceOf(peer).substring("device-".length());
	}

	protected static int circleOf(int userId) {
		return backend.circlesOf(userId).get(0);
	}

	/** Invites the number into the circle and accepts for that user, as both phones would. */
	protected static void join(int circleId, int userId, String number) {
		post("InviteFriend", "sendInvitationRequest", "yes", "circle_id", String.valueOf(circleId),
				"reciever_contact_no", number, "currentTime", "01-Jan-2026 10:00 am");
		post("AcceptInvitation", "invitationAccepted", "yes", "circle_id", String.valueOf(circleId),
				"request_receiver_id", String.valueOf(userId), "user_type_id", "2");
	}

	/**
	 * Signs a new user up on the backend and logs in through ActivityLogin, opened with the extras
	 * ActivityLauncher gives it after Verify. Returns MainActivity, opened as the login starts it.
	 */
	protected MainActivity signUpAndLogin(String firstName) {
		String number = international(newNationalNumber());
		signUp(firstName, number);
		return login(number, "secret1");
	}

	/**
	 * A new user's first start from the launcher screen: picks "+44", enters the number, signs up
	 * on ActivityRegister and logs in on ActivityLogin; returns MainActivity as the login opens it.
	 */
	protected MainActivity signUpThroughScreens(ActivityLauncher launcher, String national) {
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
		return next(login, MainActivity.class);
	}

	protected MainActivity login(String number, String password) {
		JSONObject user = post("Verify", "queryForUserVerification", "yes", "contact_no", number);
		Intent intent = new Intent(app, ActivityLogin.class);
		intent.putExtra("name", user.optString("name"));
		intent.putExtra("pswd", user.optString("password"));
		intent.putExtra("mail", user.optString("email"));
		intent.putExtra("user_id", user.optInt("user_id"));
		intent.putExtra("image_path", user.optString("image_path"));
		intent.putExtra("last_name", user.optString("last_name"));
		intent.putExtra("mobile", number);
		ActivityLogin login = open(ActivityLogin.class, intent);
		type(login, R.id.pass, password);
		click(login, R.id.login);
		MainActivity home = next(login, MainActivity.class);
		runStartedServices();
		return home;
	}

	/** Rows of a query on the app's database. */
	protected int count(String sql, Object... args) {
		Cursor cursor = query(sql, args);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** The first column of a query's first row on the app's database; null when none. */
	protected String one(String sql, Object... args) {
		Cursor cursor = query(sql, args);
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	private Cursor query(String sql, Object... args) {
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++)
			values[i] = String.valueOf(args[i]);
		return new LocatorSqliteOpenHelper(app).getReadableDatabase().rawQuery(sql, values);
	}

	protected int myUserId() {
		return prefs().getInt("UserId", -1);
	}

	// ------------------------------------------------------------ device: GCM, services, GPS

	/** The GCM transport: broadcasts each push the backend sent to this device, as GCM would. */
	protected void deliverPushes() {
		List<Map<String, String>> pushes = backend.takePushes(prefs().getString("registrationID", null));
		for (Map<String, String> push : pushes) {
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
			intent.addCategory(app.getPackageName());
			for (Map.Entry<String, String> extra : push.entrySet())
				intent.putExtra(extra.getKey(), extra.getValue());
			app.sendBroadcast(intent, "com.google.android.c2dm.permission.SEND");
			idle();
			runStartedServices();
		}
	}

	/** Runs the services the app started: the GCM intent service per intent, the tracker once. */
	protected void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.equals(GCMNotificationIntentService.class.getName())) {
				Robolectric.buildIntentService(GCMNotificationIntentService.class, intent).create().handleIntent()
						.destroy();
			} else if (name.equals(GPSTrackerService.class.getName())) {
				if (tracker == null) {
					tracker = Robolectric.buildService(GPSTrackerService.class, intent).create();
					// a bindService to the running tracker gets its binder
					shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), tracker.get().onBind(intent));
				}
				tracker.withIntent(intent).startCommand(0, 1);
			}
			idle();
		}
		while (shadowOf(app).getNextStoppedService() != null) {
			if (tracker != null)
				tracker.destroy();
			tracker = null;
		}
	}

	/** Makes the given screen the device's top task, as getRunningTasks reports it. */
	protected void topScreen(Class<? extends Activity> screen) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, screen);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(new ArrayList<ActivityManager.RunningTaskInfo>(Collections.singletonList(task)));
	}

	/** A GPS fix as the device reports it. */
	protected void gpsFix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}
}
