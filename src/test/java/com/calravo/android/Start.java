/*
 * Builds SplashScreen with setup(), lets Harness.follow go on to the activity the splash leads to,
 * then settles and prints that activity's class name and every text under its decor view, one per
 * line.
 */
package com.calravo.android;

import android.app.Activity;

import com.calravo.android.login.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (surefire leaves it out of the suite): starts the API stand-in, runs the
 * launcher under Robolectric as the app's host, and prints the screen it reached and its texts.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		System.out.println("API stand-in: " + Harness.apiBase());
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Activity screen = Harness.follow(splash);
		Harness.settle(500);
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : Harness.texts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
