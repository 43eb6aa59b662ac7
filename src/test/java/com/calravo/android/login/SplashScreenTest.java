/*
 * Checks the splash screen's one decision: with no user in the "UserData" preferences it starts
 * sign-in, and with a saved user it starts main, which opens on the home feed with the first tab's
 * icon shown as selected.
 */
package com.calravo.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.calravo.android.Harness;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.homefeed.HomeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	@Before
	public void setUp() {
		Harness.apiBase();
	}

	@Test
	public void noSavedUserOpensSignIn() {
		// Robolectric gives each test a fresh application, so no user is saved here.
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(AppLoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void savedUserOpensMainWithHomeTab() throws Exception {
		// All five keys that sign-in saves are written; commit stores them synchronously, before
		// the splash reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0).edit().putString("name", "Ann")
				.putString("username", "ann").putString("userid", "1").putString("useruid", "u1")
				.putString("setCurrency", "USD").commit();
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		MainActivity main = (MainActivity) Harness.follow(splash);
		// Gives main time to put the home fragment in place and select its tab.
		Harness.settle(200);
		assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_content) instanceof HomeFragment);
		ImageView tab1 = (ImageView) main.findViewById(R.id.tab1_icon);
		assertEquals(R.drawable.tab1_selected, shadowOf(tab1.getDrawable()).getCreatedFromResId());
	}
}
