/*
 * Drives the home feed end to end under Robolectric against a server reached through Harness.
 * setUp registers two fresh accounts and follow() makes the first follow the second. Each test
 * then creates posts on the server and only afterwards starts the activity with signIn, so the
 * first load already sees them. rows(n) is the synchronisation point every test goes through: it
 * waits for the feed to be current, hold exactly n posts and show a final footer. Navigation is
 * checked by reading the fragment in fragment_content, and back() stands in for the device key by
 * popping the fragment back stack.
 */
package com.calravo.android.homefeed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.android.Harness;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.models.PeepUser;
import com.calravo.android.components.models.PostModel;
import com.calravo.android.explore.ExploreFragment;
import com.calravo.android.login.SplashScreen;
import com.calravo.android.profile.ProfileFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

	/**
	 * me is the signed-in viewer and a the account it follows; both hold register's JSON answer,
	 * read for user_id, user_uid and username.
	 */
	private JSONObject me, a;
	/**
	 * Set by each test only after its server-side data is in place; every helper below reads views
	 * from it, so none may be called before signIn.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Harness.apiBase();
		new Instrumentation().setInTouchMode(true); // a phone's touch screen: lists keep no selection
		// unique keeps usernames apart between tests that share one server, so registering never
		// meets a taken name.
		me = Harness.register(Harness.unique("me"), "pw");
		a = Harness.register(Harness.unique("fa"), "pw");
	}

	private void follow() throws Exception {
		// Both sides are given by user_uid, not user_id: me is the follower and a the one
		// followed.
		Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", a.getString("user_uid"));
	}

	/** Waits for the feed to show n posts and answers its list. */
	private ListView rows(final int n) throws Exception {
		// All three conditions are needed: the size alone can match while the footer still reads
		// "fetching more...", and listArray is static, so it outlives the fragment and can be read
		// while another screen is showing.
		Harness.waitFor(() -> content() instanceof HomeFragment && HomeFragment.listArray.size() == n
				&& footer().endsWith(" loaded."));
		// Looked up after the wait, because the list belongs to whichever feed fragment is current
		// at that moment.
		return (ListView) main.findViewById(R.id.home_listview);
	}

	private Fragment content() {
		// fragment_content is the container every screen is swapped into, so its fragment tells
		// which screen is showing.
		return main.getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	private String footer() {
		return ((TextView) main.findViewById(R.id.home_footer_lbl)).getText().toString();
	}

	/** The device Back key (Robolectric's Activity.onBackPressed only finishes the activity). */
	private void back() {
		// Pops synchronously, so the previous fragment is back in place before the next assertion
		// runs.
		main.getFragmentManager().popBackStackImmediate();
	}

	@Test
	public void feedShowsFollowedPostsNewestFirstAndOpensProfileAndComments() throws Exception {
		follow();
		Harness.post(a.getString("user_id"), "900", "older");
		// A third account that nobody follows posts between the two, so a count of 2 proves its
		// post is left out.
		Harness.post(Harness.register(Harness.unique("fc"), "pw").getString("user_id"), "5", "not followed");
		Harness.post(a.getString("user_id"), "1500", "newest");
		main = Harness.signIn(me);
		// Child 0 is the newest post, the one made last; the price 1500 shows with a grouping
		// comma and the poster's name with a "Name " prefix.
		View row = rows(2).getChildAt(0);
		assertEquals(Arrays.asList("$1,500", "Name " + a.getString("username"), "just now", "0", "newest", "0 Comments", "More"),
				Harness.texts(row));
		assertEquals("older", HomeFragment.listArray.get(1).post_comment);
		// The browse button stays hidden while the feed has posts.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.home_browse_peeps).getVisibility());

		// Tapping the poster's name opens ProfileFragment, with the poster passed as its
		// "peepUser" parcelable argument.
		row.findViewById(R.id.home_row_name).performClick();
		Harness.settle(50);
		assertEquals(a.getString("username"), ((PeepUser) content().getArguments().getParcelable("peepUser")).username);
		assertEquals(ProfileFragment.class, content().getClass());
		back();
		// rows(2) after Back waits for the feed to be current again before the comment button is
		// tapped.
		rows(2).getChildAt(0).findViewById(R.id.home_row_comment_button).performClick();
		Harness.settle(50);
		// The comment button opens HomeComments with the row's post as its "post" argument.
		assertEquals("newest", ((PostModel) ((HomeComments) content()).getArguments().getParcelable("post")).post_comment);
	}

	@Test
	public void sendingACommentPostsItAndReloadsThePhotoZoomsAndBackReturns() throws Exception {
		follow();
		// The post_id comes from the answer's data object and is needed to comment on the post
		// server-side.
		String postId = Harness.post(a.getString("user_id"), "25", "sunset").getJSONObject("data").getString("post_id");
		// The poster comments before sign-in, so the comments screen starts with the post header
		// and one comment.
		Harness.call("addcomment", "post_id", postId, "comment", "first!", "user_id", a.getString("user_id"));
		main = Harness.signIn(me);
		// Tapping a row's photo opens the same comments screen as the comment button.
		rows(1).getChildAt(0).findViewById(R.id.home_row_image).performClick();
		Harness.settle(50);
		final ListView list = (ListView) main.findViewById(R.id.home_comments_listview);
		// Count 2 is the post header at position 0 plus the single comment at 1.
		Harness.waitFor(() -> list.getCount() == 2);
		assertEquals(Arrays.asList("$25", "Name " + a.getString("username"), "just now", "0", "sunset"), Harness.texts(list.getChildAt(0)));
		// Comment rows show the relative time, the commenter's username and the text.
		assertEquals(Arrays.asList("just now", a.getString("username"), "first!"), Harness.texts(list.getAdapter().getView(1, null, list)));

		final EditText input = (EditText) main.findViewById(R.id.home_comments_edit_text);
		input.requestFocus();
		shadowOf(main).setCurrentFocus(input); // Robolectric keeps the focus it reports apart from the views
		input.setText("nice light");
		main.findViewById(R.id.home_comments_save_button).performClick();
		// Sending both appends the comment and empties the input; waiting on both keeps the
		// assertions from landing between the two.
		Harness.waitFor(() -> list.getCount() == 3 && input.length() == 0);
		assertEquals("nice light", Harness.texts(list.getAdapter().getView(2, null, list)).get(2));
		// The comment also notifies the post's owner; the newest notification, at index 0, names
		// the commenter.
		JSONObject notice = Harness.call("getnotifications", "user_id", a.getString("user_id")).getJSONArray("data").getJSONObject(0);
		assertEquals(me.getString("username") + " commented on your post.", notice.getString("username") + " " + notice.getString("content"));

		// A comment added on the server shows only after a pull to refresh reloads the list,
		// taking it to 4.
		Harness.call("addcomment", "post_id", postId, "comment", "thanks", "user_id", a.getString("user_id"));
		Harness.pull(main, list);
		Harness.waitFor(() -> list.getCount() == 4);

		final ImageView photo = (ImageView) main.findViewById(R.id.home_comment_header_image);
		// The header photo loads in the background; waiting for a bitmap before tapping gives the
		// zoom something to show.
		Harness.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		photo.performClick();
		Harness.settle(50);
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.home_image_zoom_image)).getDrawable()).getBitmap();
		// The zoom shows the uploaded 40 by 30 photo at its own size, not scaled to the row.
		assertEquals(Arrays.asList(40, 30), Arrays.asList(shown.getWidth(), shown.getHeight()));
		// The action bar's back button leaves the zoom for the comments screen.
		main.findViewById(R.id.actionbar_back_button).performClick();
		Harness.settle(50);
		assertEquals(HomeComments.class, content().getClass());
	}

	@Test
	public void laterPagesAppendAndPageOneReplaces() throws Exception {
		follow();
		// Eleven posts is one more than the 10 that page 1 holds (rows(10) below), so page 2
		// brings exactly one post.
		for (int i = 0; i < 11; i++) {
			Harness.post(a.getString("user_id"), "1", "p" + i);
		}
		main = Harness.signIn(me);
		ListView list = rows(10);
		// Collects every footer text set after the listener is attached, so the whole sequence of
		// labels during paging can be compared.
		final List<String> footers = new ArrayList<String>();
		((TextView) main.findViewById(R.id.home_footer_lbl)).addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int i, int n, int m) {}
			public void onTextChanged(CharSequence s, int i, int n, int m) {
				footers.add(s.toString());
			}
			public void afterTextChanged(android.text.Editable s) {}
		});
		Harness.hold("getpostsoffollowers"); // page 2 comes once the drag is over, so it is asked for once
		// The scroll to the end asks for page 2; held() waits until that request is made, and
		// release() lets it be answered.
		Harness.scrollToEnd(main, list);
		Harness.held();
		Harness.release();
		rows(11);
		// Exactly two labels, the interim one while page 2 loads and the final total; a second
		// request for the page would add more.
		assertEquals(Arrays.asList("10 Results loaded, fetching more...", "11 Results loaded."), footers);
		// Page 2 is appended: p0, the oldest post, lands at index 10.
		assertEquals("p0", HomeFragment.listArray.get(10).post_comment);

		Harness.post(a.getString("user_id"), "1", "p11");
		// A pull reloads page 1 and replaces the list: the size drops back to 10, p11 is on top,
		// and the footer counts 10 rather than 12.
		Harness.pull(main, list);
		rows(10);
		assertEquals("p11", HomeFragment.listArray.get(0).post_comment);
		assertEquals("10 Results loaded.", footer());

		// after paging, leaving the feed and coming back shows it from page 1 again
		Harness.scrollToEnd(main, list);
		// With 12 posts on the server, the scroll appends a page 2 of two posts.
		rows(12);
		// Tapping an avatar leaves the feed; after Back, rows(10) shows that it loaded page 1
		// afresh.
		list.getChildAt(0).findViewById(R.id.home_row_avatar).performClick();
		Harness.settle(50);
		back();
		assertEquals("p11", ((PostModel) rows(10).getAdapter().getItem(0)).post_comment);
	}

	/** A scroll's page that comes unreadable or fails is not skipped; a feed left before its failure lets the app go on. */
	@Test
	public void aFailedOrUnreadablePageDoesNotStopPagingAndALeftFeedIgnoresItsFailure() throws Exception {
		follow();
		// 31 posts in pages of 10 are p30 to p21, p20 to p11, p10 to p1, and a last page holding
		// p0 alone.
		for (int i = 0; i < 31; i++) {
			Harness.post(a.getString("user_id"), "1", "p" + i);
		}
		main = Harness.signIn(me);
		ListView list = rows(10);
		Harness.unreadable("getpostsoffollowers"); // page 2 is dropped, and the next scroll loads on
		Harness.scrollToEnd(main, list);
		Harness.dragUntil(main, () -> HomeFragment.listArray.size() > 10);
		// Page 2 was dropped, so these 20 rows are pages 1 and 3.
		rows(20);
		Harness.failNextPage(main, list, "getpostsoffollowers"); // page 4 fails, and the next scroll asks for it again
		// After the failed page the footer goes back to the plain loaded count rather than staying
		// on the fetching label.
		Harness.waitFor(() -> footer().equals("20 Results loaded."));
		Harness.dragUntil(main, () -> HomeFragment.listArray.size() > 20);
		// Page 4 asked for again brings only p0, which follows p1 at index 20; a skipped page
		// would have left the list at 20.
		assertEquals("p0", HomeFragment.listArray.get(20).post_comment);
		Harness.answerAfterLeaving("getpostsoffollowers", true, () -> { // left (Back) before its request fails
			// Switching to another screen while the feed's request is still pending, then that
			// request fails, then Back returns; the feed must be current again afterwards.
			main.displayView(1);
			// Runs the switch now, so the screen has truly changed before the request is answered.
			main.getFragmentManager().executePendingTransactions();
		}, this::back);
		assertEquals(HomeFragment.class, content().getClass());
	}

	@Test
	public void thePhotoTappedBeforeItHasLoadedOpensAnEmptyZoom() throws Exception {
		follow();
		Harness.post(a.getString("user_id"), "25", "sunset");
		main = Harness.signIn(me);
		rows(1).getChildAt(0).findViewById(R.id.home_row_image).performClick();
		// Running the transaction at once, with no wait, lets the header photo be tapped before
		// its bitmap has arrived.
		main.getFragmentManager().executePendingTransactions();
		main.findViewById(R.id.home_comment_header_image).performClick();
		Harness.settle(50);
		// The zoom opens all the same, with no bitmap to show.
		assertEquals(HomeImageZoom.class, content().getClass());
	}

	@Test
	public void anEmptyFeedShowsTheBrowseButtonWhichOpensExplore() throws Exception {
		main = Harness.signIn(me);
		rows(0);
		// With no follows the feed loads no posts, and the footer still gives the count.
		assertEquals("0 Results loaded.", footer());
		View browse = main.findViewById(R.id.home_browse_peeps);
		// The browse button shows only on an empty feed, and it leads to ExploreFragment.
		assertEquals(View.VISIBLE, browse.getVisibility());
		browse.performClick();
		Harness.settle(50);
		assertEquals(ExploreFragment.class, content().getClass());
	}

	@Test
	public void rowsShowWholePricesInTheUsersCurrencyAndPhotosScaledToTheRowWidth() throws Exception {
		follow();
		Harness.post(a.getString("user_id"), "1234", "40 x 30");
		// Saving the user with currency EUR and starting from the splash screen, rather than
		// signIn, sets the currency before main opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0).edit().putString("name", "Me")
				.putString("username", me.getString("username")).putString("userid", me.getString("user_id"))
				.putString("useruid", me.getString("user_uid")).putString("setCurrency", "EUR").commit();
		main = (MainActivity) Harness.follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
		View row = rows(1).getChildAt(0);
		// 1234 shows as a whole number in euro format: a dot groups the thousands and a no-break
		// space comes before the sign.
		assertEquals("1.234\u00a0€", Harness.texts(row).get(0));
		// rows are 320px less 60dp (260px) wide: 260 * 30 / 40 = 195
		assertEquals(195, row.findViewById(R.id.home_row_image).getLayoutParams().height);
	}
}
