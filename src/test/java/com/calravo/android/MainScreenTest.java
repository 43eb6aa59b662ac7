package com.calravo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.android.about.AboutFragment;
import com.calravo.android.contact.ContactFragment;
import com.calravo.android.explore.ExploreFragment;
import com.calravo.android.homefeed.HomeFragment;
import com.calravo.android.notifications.NotificationFragment;
import com.calravo.android.profile.ProfileFragment;
import com.calravo.android.terms.TermsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Harness.apiBase();
		main = Harness.signIn(Harness.register(Harness.unique("ms"), "pw"));
	}

	private Fragment shown() {
		return main.getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	private Fragment tab(int n) throws Exception {
		main.findViewById(new int[] { 0, R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5 }[n]).performClick();
		Harness.settle(100);
		int[] icons = { R.id.tab1_icon, R.id.tab2_icon, R.id.tab3_icon, R.id.tab4_icon, R.id.tab5_icon };
		for (int i = 0; i < 5; i++) {
			int drawable = shadowOf(((ImageView) main.findViewById(icons[i])).getDrawable()).getCreatedFromResId();
			assertEquals("tab " + (i + 1), i + 1 == n, main.getResources().getResourceEntryName(drawable).endsWith("_selected"));
		}
		return shown();
	}

	/** The system Back key as the framework's Activity handles it (Robolectric's shadow would only finish). */
	private void back() throws Exception {
		Shadow.directlyOn(main, Activity.class, "onBackPressed");
		Harness.settle(100);
	}

	@Test
	public void tabsDrawerAndBackNavigate() throws Exception {
		assertTrue(tab(2) instanceof ExploreFragment);
		assertTrue(tab(4) instanceof NotificationFragment);
		assertTrue(tab(5) instanceof ProfileFragment);
		assertTrue(tab(1) instanceof HomeFragment);

		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		View button = main.getActionBar().getCustomView().findViewById(R.id.actionbar_drawer_button);
		button.performClick();
		Harness.frames(main);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		button.performClick();
		Harness.frames(main);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertTrue(shown() instanceof HomeFragment);

		Harness.drawerRow(main, 1);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertTrue(shown() instanceof AboutFragment);
		back();
		assertTrue(shown() instanceof HomeFragment);
		back();
		assertTrue(shown() instanceof ProfileFragment);
	}

	@Test
	public void drawerRowsOpenTheirPagesWithHtmlFromGetcms() throws Exception {
		Class<?>[] screens = { null, AboutFragment.class, TermsFragment.class, ContactFragment.class };
		String[] titles = { null, "About", "Terms", "Contact" };
		String[] headings = { null, "<h2>About Peep</h2>", "<h2>Terms of Use</h2>", "<h2>Contact</h2>" };
		for (int row = 1; row <= 3; row++) {
			Harness.drawerRow(main, row);
			assertEquals(screens[row], shown().getClass());
			final WebView web = (WebView) main.findViewById(R.id.about_webview);
			Harness.waitFor(() -> shadowOf(web).getLastLoadData() != null);
			assertTrue(shadowOf(web).getLastLoadData().data.contains(headings[row]));
			assertEquals(titles[row], ((TextView) main.getActionBar().getCustomView().findViewById(R.id.actionbar_title)).getText());
		}
		for (int row : new int[] { 5, 7, 8 }) {
			Harness.drawerRow(main, row);
			assertEquals(ContactFragment.class, shown().getClass());
		}
	}

	/** The window's visible frame as the host reports it while a soft keyboard of the given height is up. */
	@Implements(android.view.ViewGroup.class)
	public static class KeyboardView extends org.robolectric.shadows.ShadowViewGroup {
		static int keyboard;

		@Implementation
		protected void getWindowVisibleDisplayFrame(Rect frame) {
			super.getWindowVisibleDisplayFrame(frame);
			frame.bottom -= keyboard;
		}
	}

	private int tabBarWithKeyboard(int height) {
		KeyboardView.keyboard = height;
		main.findViewById(R.id.main_activity_root_view).requestLayout();
		Harness.frames(main);
		return main.findViewById(R.id.tab_bar).getVisibility();
	}

	@Test
	@Config(shadows = KeyboardView.class)
	public void tabBarHidesWhileTheKeyboardTakesMoreThanAThird() throws Exception {
		int third = main.getWindow().getDecorView().getHeight() / 3;
		assertEquals(View.GONE, tabBarWithKeyboard(third + 1));
		assertEquals(View.VISIBLE, tabBarWithKeyboard(third));
		assertEquals(View.GONE, tabBarWithKeyboard(third * 2));
		assertEquals(View.VISIBLE, tabBarWithKeyboard(0));
	}
}
