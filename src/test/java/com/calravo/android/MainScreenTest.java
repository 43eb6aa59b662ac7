/*
 * Drives the signed-in main activity under Robolectric through its bottom tabs, side drawer, Back
 * key, recreation, the Facebook friends list and soft-keyboard layout. After each step it checks
 * which fragment fills R.id.fragment_content. Every test starts from setUp, which registers a user
 * with a unique name and signs that user in. The shown, tab and back helpers all end by reading
 * the content fragment's class name, with Harness.settle or Harness.frames run between an action
 * and its check. Requests answered after their screen has been left are tried both answered and
 * failed.
 */
package com.calravo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calravo.android.facebook.FacebookFriendModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private MainActivity main;
	/**
	 * Registration answer for the signed-in user; its user_id, user_uid and username feed the
	 * follow, isfollowing and loginuser calls below.
	 */
	private JSONObject me;

	@Before
	public void setUp() throws Exception {
		Harness.apiBase();
		// The assignment inside the call keeps the registration answer in me while the same
		// account is signed in.
		main = Harness.signIn(me = Harness.register(Harness.unique("ms"), "pw"));
	}

	private String shown() {
		// Reads the class of whatever fragment now holds the content container; with no fragment
		// there this throws NullPointerException rather than returning null.
		return main.getFragmentManager().findFragmentById(R.id.fragment_content).getClass().getSimpleName();
	}

	/**
	 * n is 1-based, so tab(1) clicks R.id.tab1 and any value outside 1..5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String tab(int n) throws Exception {
		main.findViewById(new int[] { R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5 }[n - 1]).performClick();
		Harness.settle(100);
		int[] icons = { R.id.tab1_icon, R.id.tab2_icon, R.id.tab3_icon, R.id.tab4_icon, R.id.tab5_icon };
		// Every icon is checked, not just the clicked one: for tab(3), only icon 3's resource
		// entry name may end in _selected and icons 1, 2, 4 and 5 must not.
		for (int i = 0; i < 5; i++) {
			int icon = shadowOf(((ImageView) main.findViewById(icons[i])).getDrawable()).getCreatedFromResId();
			assertEquals(i + 1 == n, main.getResources().getResourceEntryName(icon).endsWith("_selected"));
		}
		return shown();
	}

	/** The Back key as the framework's Activity takes it (Robolectric's shadow would only finish). */
	private String back() throws Exception {
		Shadow.directlyOn(main, Activity.class, "onBackPressed");
		Harness.settle(100);
		return shown();
	}

	@Test
	public void tabsDrawerAndBackNavigate() throws Exception {
		assertEquals("ExploreFragment", tab(2));
		// Tab 3 leaves Explore on screen and instead starts the image capture intent, which must
		// be the next started activity.
		assertEquals("ExploreFragment", tab(3));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals("NotificationFragment", tab(4));
		assertEquals("ProfileFragment", tab(5));
		assertEquals("HomeFragment", tab(1));

		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		View button = main.getActionBar().getCustomView().findViewById(R.id.actionbar_drawer_button);
		// Each click toggles the drawer, giving open, closed and then open again, and frames are
		// run before each isDrawerOpen check.
		for (boolean open : new boolean[] { true, false, true }) {
			button.performClick();
			Harness.frames(main);
			assertEquals(open, drawer.isDrawerOpen(Gravity.LEFT));
		}
		ListView rows = (ListView) main.findViewById(R.id.list_slidermenu);
		// Row position 1 is About. Right after the click Home is still shown, and About replaces
		// it only once the drawer's close frames have run.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Harness.settle(50);
		assertEquals("HomeFragment", shown());
		Harness.frames(main);
		assertEquals(false, drawer.isDrawerOpen(Gravity.LEFT));
		assertEquals("AboutFragment", shown());
		// Back pops About to Home, then Home to Profile, which was the tab shown before tab 1.
		assertEquals("HomeFragment", back());
		assertEquals("ProfileFragment", back());
		// Counted before the row is tapped, so the check below proves the tap added no back stack
		// entry.
		int entries = main.getFragmentManager().getBackStackEntryCount();
		Harness.drawerRow(main, 5); // a row that opens no screen leaves the screen and back stack as they are
		assertEquals("ProfileFragment", shown());
		assertEquals(entries, main.getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void drawerRowsOpenTheirPagesWithHtmlFromGetcms() throws Exception {
		// Rows 1 to 3 map by position to these titles. Each page's WebView HTML must begin with an
		// h2 of the same title.
		String[] titles = { "About", "Terms", "Contact" };
		for (int row = 1; row <= 3; row++) {
			Harness.drawerRow(main, row);
			String title = titles[row - 1];
			assertEquals(title + "Fragment", shown());
			assertEquals(title, ((TextView) main.getActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText());
			final WebView web = (WebView) main.findViewById(R.id.about_webview);
			// The page data arrives asynchronously, so the test polls until the WebView has been
			// given data.
			Harness.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
			assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.startsWith("<html><body><h2>" + title));
		}
		// These rows open no screen, so Contact from row 3 stays shown.
		for (int row : new int[] { 5, 7, 8 }) {
			Harness.drawerRow(main, row);
			assertEquals("ContactFragment", shown());
		}
	}

	/** Back from a page before its answer, or its failure, arrives: the app goes on and the progress bar stops. */
	@Test
	public void pageLeftBeforeItsAnswer() throws Exception {
		// MainActivity.progressBar is static, so after each round it is read from the class rather
		// than from this activity instance.
		for (boolean failing : new boolean[] { false, true }) {
			Harness.answerAfterLeaving("getcms", failing, () -> {
				main.displayView(11); // drawer row 1, About
				main.getFragmentManager().executePendingTransactions();
			}, () -> assertEquals("HomeFragment", back()));
			assertEquals(View.INVISIBLE, MainActivity.progressBar.getVisibility());
		}
	}

	/** The activity recreated (a rotation, or memory while the camera app is open): Edit and the camera's photo still work. */
	@Test
	public void recreatedMainScreenKeepsEditAndThePhoto() throws Exception {
		// Built through a controller so that recreate() can destroy and rebuild the activity. main
		// is repointed to each new instance because the old one is destroyed.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		assertEquals("ProfileFragment", tab(5));
		main = controller.recreate().get();
		final Button edit = (Button) main.getActionBar().getCustomView().findViewById(R.id.actionbar_right_button);
		// Edit may become visible only some time after the rebuild, so the test polls before
		// clicking it.
		Harness.waitFor(() -> edit.getVisibility() == View.VISIBLE);
		edit.performClick();
		Harness.settle(100);
		assertEquals("ProfileEditFragment", shown());

		tab(3);
		// The capture intent names its output file through EXTRA_OUTPUT. The test moves a
		// generated JPEG there, as the camera app would.
		File photo = new File(((Uri) shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(Harness.photo("camera.jpg", 640, 480).renameTo(photo));
		// The rebuild happens between capture and result, so the photo path must survive
		// recreation. Request code 1 is the code the camera is started with.
		main = controller.recreate().get();
		main.onActivityResult(1, Activity.RESULT_OK, null);
		Harness.settle(100);
		assertEquals("CameraFragment", shown());
	}

	/** The view of the given id in the friend's row of the Facebook friends list; null while the row is not shown. */
	private View friendRow(JSONObject friend, int id) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.facebook_friends_listview);
		// list is null while Facebook Friends is not shown. Only rows currently laid out as
		// children are searched, so a row scrolled out of view also gives null.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.profile_peeping_row_name)).getText().equals(friend.getString("username"))) {
				return row.findViewById(id);
			}
		}
		return null;
	}

	private boolean follows(JSONObject friend) throws Exception {
		// Asks the server, not the UI, whether me follows the friend; the answer's data field
		// holds the boolean.
		return Harness.call("isfollowing", "user_id", me.getString("user_id"), "following_user_id", friend.getString("user_id"))
				.getBoolean("data");
	}

	@Test
	public void facebookFriendsOnTheServiceListWithPeepButtonsAndOpenTheirProfiles() throws Exception {
		// The account file read through facebook.account has an id made fresh from nanoTime and
		// one friend the lookup cannot find, so the message reads No Results. The property is
		// cleared in finally so that later calls use the default account.
		File account = File.createTempFile("facebook", ".json");
		Files.write(account.toPath(), ("{\"id\":\"9" + System.nanoTime() + "\",\"friends\":[{\"id\":\"8\"}]}").getBytes());
		System.setProperty("facebook.account", account.getPath());
		try {
			Harness.drawerRow(main, 4);
			final TextView message = (TextView) main.findViewById(R.id.facebook_friends_message);
			Harness.waitFor(() -> message.getText().toString().equals("No Results"));
		} finally {
			System.clearProperty("facebook.account");
		}

		final JSONObject[] friends = new JSONObject[2];
		for (int i = 0; i < 2; i++) {
			// Facebook ids are 10000000000010 followed by 2 or 4, so friends[0] gets an id ending
			// 102 and friends[1] one ending 104.
			String name = Harness.unique("ff");
			friends[i] = Harness.call("registeruser", "name", name, "email", name + "@example.com", "username", name,
					"password", "pw", "facebook_id", "10000000000010" + (2 + 2 * i));
		}
		// Only friends[0] is followed beforehand, so its button must read Peeping and friends[1]'s
		// must read Peep.
		Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", friends[0].getString("user_uid"));
		Harness.drawerRow(main, 4);
		final int peep = R.id.profile_peeping_row_button;
		Harness.waitFor(() -> friendRow(friends[0], peep) != null && friendRow(friends[1], peep) != null);
		// Opening the list also stores this user's Facebook id on the server, read back here
		// through loginuser.
		assertEquals("100000000000101", Harness.call("loginuser", "username", me.getString("username"), "password", "pw")
				.getString("facebook_id"));
		assertEquals("Peeping", ((Button) friendRow(friends[0], peep)).getText());
		assertEquals("Peep", ((Button) friendRow(friends[1], peep)).getText());
		// Each tap toggles following: Peep on friends[1] follows, and Peeping on friends[0]
		// unfollows. Both changes are confirmed on the server.
		friendRow(friends[1], peep).performClick();
		Harness.waitFor(() -> follows(friends[1]));
		assertEquals("Peeping", ((Button) friendRow(friends[1], peep)).getText());
		friendRow(friends[0], peep).performClick();
		Harness.waitFor(() -> !follows(friends[0]));

		// Tapping the row itself opens a profile whose arguments carry the FacebookFriendModel for
		// that friend.
		friendRow(friends[0], R.id.profile_peeping_row_layout).performClick();
		Harness.settle(200);
		Fragment profile = main.getFragmentManager().findFragmentById(R.id.fragment_content);
		assertEquals(friends[0].getString("username"), ((FacebookFriendModel) profile.getArguments().getParcelable("facebookFriends")).username);

		// Leaving before the Facebook id update or the friends lookup answers, or fails.
		for (String call : new String[] { "updatefacebookid", "getregisteredfacebookfriends" }) {
			for (boolean failing : new boolean[] { false, true }) {
				Harness.answerAfterLeaving(call, failing, () -> {
					main.displayView(14); // drawer row 4, Facebook Friends
					Harness.settle(300);
				}, this::back);
				// Checked after each of the four rounds: two calls, each answered and failed.
				assertEquals(View.INVISIBLE, MainActivity.progressBar.getVisibility());
			}
		}
	}

	/** The window's visible frame as the host reports it while a soft keyboard of the given height is up. */
	@Implements(RelativeLayout.class)
	public static class KeyboardFrame extends ShadowViewGroup {
		/**
		 * Pixels taken off the bottom of the visible frame. It is static because Robolectric
		 * creates the shadow, so the test sets it through the class.
		 */
		static int keyboard;

		@Implementation
		protected void getWindowVisibleDisplayFrame(Rect frame) {
			super.getWindowVisibleDisplayFrame(frame);
			// Lowering bottom makes the visible frame shorter by the keyboard height, as a window
			// reports it with an input method up.
			frame.bottom -= keyboard;
		}
	}

	private int tabBarWithKeyboard(int height) {
		KeyboardFrame.keyboard = height;
		// requestLayout makes the root lay out again so the visible frame is read anew; frames
		// then runs that pass.
		main.findViewById(R.id.main_activity_root_view).requestLayout();
		Harness.frames(main);
		return main.findViewById(R.id.tab_bar).getVisibility();
	}

	@Test
	@Config(shadows = KeyboardFrame.class)
	public void tabBarHidesWhileTheKeyboardTakesMoreThanAThird() throws Exception {
		// The boundary is a strict third: with a decor height of 1200 the third is 400, so 401
		// hides the bar, 400 keeps it, 800 hides it and 0 shows it again.
		int third = main.getWindow().getDecorView().getHeight() / 3;
		assertEquals(View.GONE, tabBarWithKeyboard(third + 1));
		assertEquals(View.VISIBLE, tabBarWithKeyboard(third));
		assertEquals(View.GONE, tabBarWithKeyboard(third * 2));
		assertEquals(View.VISIBLE, tabBarWithKeyboard(0));
	}
}
