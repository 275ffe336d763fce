package com.gallatro.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start run (README): the backend replacement on 127.0.0.1, then the app from its launcher
 * screen as a user meets it, once logged out and once after signing up and logging in through its
 * own screens. Prints the screen reached and saves a PNG of it under target/screens.
 * Run: mvn test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {

	@Test
	public void start() throws Exception {
		ActivitySplashScreen splash = open(ActivitySplashScreen.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		ActivityLauncher launcher = next(splash, ActivityLauncher.class);
		show(launcher, "1-logged-out");

		String national = newNationalNumber();
		MainActivity home = signUpThroughScreens(launcher, national);
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		show(home, "2-logged-in");
		assertEquals(false, prefs().getBoolean("log_out", true));
	}

	private static void show(Activity screen, String name) throws Exception {
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen reached: " + screen.getClass().getSimpleName() + " -> " + file.getAbsolutePath());
	}
}
