/*
 * Checks the Explore tab: its post list pages on scroll, refreshes on pull, searches for users and
 * posts, opens the profiles it finds and restarts at page 1. setUp registers poster b with eleven
 * posts carrying a unique tag, signs in another user and opens tab 2. loaded polls until Explore
 * is the content fragment and the footer reads the given text, so each check runs after the
 * current page has been applied. The static ExploreFragment.listArray is read directly to see
 * captions in list order.
 */
package com.calravo.android.explore;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.app.Instrumentation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.android.Harness;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.models.PeepUser;
import com.calravo.android.homefeed.HomeFragment;
import com.calravo.android.profile.ProfileFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

	private MainActivity main;
	private JSONObject b;
	/**
	 * A unique prefix, so searches for it match this test's posts, named tag-0 to tag-10.
	 */
	private String tag = Harness.unique("walk");

	@Before
	public void setUp() throws Exception {
		Harness.apiBase();
		new Instrumentation().setInTouchMode(true); // a phone's touch screen: lists keep no selection
		b = Harness.register(Harness.unique("xb"), "pw");
		// Eleven posts fill page one's ten rows and leave more to fetch. The newest, tag-10, comes
		// first.
		for (int i = 0; i < 11; i++) {
			Harness.post(b.getString("user_id"), "3", tag + "-" + i);
		}
		main = Harness.signIn(Harness.register(Harness.unique("xme"), "pw"));
		main.findViewById(R.id.tab2).performClick();
		loaded("10 Results loaded.");
	}

	private Fragment content() {
		return main.getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	private ListView loaded(final String footer) throws Exception {
		Harness.waitFor(() -> content() instanceof ExploreFragment && footer().equals(footer));
		return (ListView) main.findViewById(R.id.explore_listview);
	}

	private String footer() {
		return ((TextView) main.findViewById(R.id.home_footer_lbl)).getText().toString();
	}

	private void search(String keyword) {
		EditText field = (EditText) main.findViewById(R.id.explore_edit_text);
		field.setText(keyword);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void exploreShowsAllPostsPagesRefreshesSearchesAndOpensTheFoundUser() throws Exception {
		assertEquals(tag + "-10", ExploreFragment.listArray.get(0).post_comment);
		ListView list = loaded("10 Results loaded.");
		Harness.scrollToEnd(main, list);
		// Paging adds rows, so the footer must show a count of two or more digits that is no
		// longer 10.
		Harness.waitFor(() -> footer().matches("[1-9]\\d+ Results loaded.") && !footer().equals("10 Results loaded."));
		list.getChildAt(0).findViewById(R.id.home_row_name).performClick();
		Harness.settle(100);
		assertEquals(ProfileFragment.class, content().getClass());
		main.getFragmentManager().popBackStackImmediate(); // Back: the rebuilt list starts again at page 1
		loaded("10 Results loaded.");
		assertEquals(tag + "-10", ExploreFragment.listArray.get(0).post_comment);

		// The city is set only here, so this header reads Lives in Lisbon, while the other test,
		// with no city set, sees Private Location.
		Harness.call("updateuser", "user_id", b.getString("user_id"), "city", "Lisbon");
		search(b.getString("username")); // after paging: a new search starts at page 1 again
		list = loaded("1 User result & 10 Posts loaded.");
		assertEquals(Arrays.asList(b.getString("username"), "Lives in Lisbon"), Harness.texts(list.getChildAt(0)));
		main.findViewById(R.id.explore_header_name).performClick();
		Harness.settle(100);
		assertEquals(b.getString("username"), ((PeepUser) content().getArguments().getParcelable("peepUser")).username);
		assertEquals(ProfileFragment.class, content().getClass());
		main.getFragmentManager().popBackStackImmediate();
		loaded("1 User result & 10 Posts loaded.");

		EditText field = (EditText) main.findViewById(R.id.explore_edit_text);
		search(tag + "-3");
		loaded("1 Results loaded.");
		Harness.drag(main, 318, 72, 72); // a tap on the clear icon at the field's right
		assertEquals("", field.getText().toString());
		list = loaded("10 Results loaded.");
		Harness.post(b.getString("user_id"), "3", tag);
		Harness.pull(main, list);
		// The pull puts the newest post, named exactly tag, at the top, and the footer again
		// counts one page.
		Harness.waitFor(() -> ExploreFragment.listArray.get(0).post_comment.equals(tag));
		assertEquals("10 Results loaded.", footer());
	}

	@Test
	public void theUserHeaderShowsPrivateLocationAndNoMatchShowsZeroResults() throws Exception {
		search(b.getString("username"));
		ListView list = loaded("1 User result & 10 Posts loaded.");
		assertEquals(Arrays.asList(b.getString("username"), "Private Location"), Harness.texts(list.getChildAt(0)));
		search(Harness.unique("nothing"));
		list = loaded("0 Results loaded.");
		assertEquals(1, list.getCount());
	}

	/** A scroll's page that comes unreadable or fails is not skipped; Explore left before its failure lets the app go on. */
	@Test
	public void aFailedOrUnreadablePageDoesNotStopPagingAndALeftExploreIgnoresItsFailure() throws Exception {
		// There are now 31 matches, tag-30 newest. In pages of ten, page 1 holds tag-30 to tag-21,
		// page 3 holds tag-10 to tag-1 and page 4 holds only tag-0.
		for (int i = 11; i < 31; i++) {
			Harness.post(b.getString("user_id"), "3", tag + "-" + i);
		}
		search(tag);
		Harness.waitFor(() -> ExploreFragment.listArray.get(0).post_comment.equals(tag + "-30"));
		ListView list = loaded("10 Results loaded.");
		Harness.unreadable("searchpostsv1"); // page 2 is dropped, and the next scroll loads on
		Harness.scrollToEnd(main, list);
		Harness.dragUntil(main, () -> ExploreFragment.listArray.size() > 10);
		loaded("20 Results loaded.");
		Harness.failNextPage(main, list, "searchpostsv1"); // page 4 fails, and the next scroll asks for it again
		loaded("20 Results loaded.");
		Harness.dragUntil(main, () -> ExploreFragment.listArray.size() > 20);
		// With page 2 dropped, index 20 is the first row of page 4, which is tag-0.
		assertEquals(tag + "-0", ExploreFragment.listArray.get(20).post_comment);
		Harness.answerAfterLeaving("searchpostsv1", true, () -> search(tag), // left (Back) before its request fails
				() -> main.getFragmentManager().popBackStackImmediate());
		assertEquals(HomeFragment.class, content().getClass());
	}

	/** Back in the app after paging (another app was in front), Explore starts again at page 1 and shows no post twice. */
	@Test
	public void backInTheAppAfterPagingShowsPageOneAgain() throws Exception {
		Harness.scrollToEnd(main, loaded("10 Results loaded."));
		Harness.waitFor(() -> footer().matches("[1-9]\\d+ Results loaded.") && !footer().equals("10 Results loaded."));
		// Pausing and resuming the fragment manager directly copies another app coming to the
		// front and leaving. Explore must then show page 1 alone.
		ReflectionHelpers.callInstanceMethod(main.getFragmentManager(), "dispatchPause");
		ReflectionHelpers.callInstanceMethod(main.getFragmentManager(), "dispatchResume");
		loaded("10 Results loaded.");
		assertEquals(tag + "-10", ExploreFragment.listArray.get(0).post_comment);
	}
}
