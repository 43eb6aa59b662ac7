package com.calravo.android.homefeed;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;
import android.app.Instrumentation;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calravo.android.Harness;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.models.PeepUser;
import com.calravo.android.components.models.PostModel;
import com.calravo.android.components.network.PeepAPI;
import com.calravo.android.explore.ExploreFragment;
import com.calravo.android.login.SplashScreen;
import com.calravo.android.profile.ProfileFragment;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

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

	private JSONObject me, a;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Harness.apiBase();
		new Instrumentation().setInTouchMode(true);
		me = Harness.register(Harness.unique("me"), "pw");
		a = Harness.register(Harness.unique("fa"), "pw");
	}

	/** Signs in, waits for n posts in the feed and answers its list. */
	private ListView open(int n) throws Exception {
		main = Harness.signIn(me);
		return rows(n);
	}

	private ListView rows(final int n) throws Exception {
		Harness.waitFor(() -> content() instanceof HomeFragment && HomeFragment.listArray.size() == n
				&& footer().getText().toString().endsWith(" loaded."));
		return (ListView) main.findViewById(R.id.home_listview);
	}

	private Fragment content() {
		return main.getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	private TextView footer() {
		return (TextView) main.findViewById(R.id.home_footer_lbl);
	}

	/** Drags the list up until its end shows; the last drag ends there and asks for the next page. */
	private void toEnd(ListView list) {
		do {
			Harness.drag(main, 160, 380, 80);
		} while (list.getLastVisiblePosition() < list.getCount() - 1);
	}

	/** The device Back key (Robolectric's Activity.onBackPressed only finishes the activity). */
	private void back() {
		main.getFragmentManager().popBackStackImmediate();
	}

	private void pull(ListView list) {
		while (list.canScrollVertically(-1)) {
			Harness.drag(main, 160, 80, 380);
		}
		Harness.drag(main, 160, 80, 380);
	}

	@Test
	public void feedShowsFollowedPostsNewestFirstAndOpensProfileAndComments() throws Exception {
		JSONObject c = Harness.register(Harness.unique("fc"), "pw");
		Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", a.getString("user_uid"));
		Harness.post(a.getString("user_id"), "900", "older");
		Harness.post(c.getString("user_id"), "5", "not followed");
		Harness.post(a.getString("user_id"), "1500", "newest");
		ListView list = open(2);
		assertEquals(Arrays.asList("$1,500", "Name " + a.getString("username"), "just now", "0", "newest", "0 Comments", "More"),
				Harness.texts(list.getChildAt(0)));
		assertEquals("older", HomeFragment.listArray.get(1).post_comment);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.home_browse_peeps).getVisibility());

		list.getChildAt(0).findViewById(R.id.home_row_name).performClick();
		Harness.settle(100);
		assertEquals(a.getString("username"), ((PeepUser) content().getArguments().getParcelable("peepUser")).username);
		assertEquals(ProfileFragment.class, content().getClass());
		back();
		rows(2).getChildAt(0).findViewById(R.id.home_row_comment_button).performClick();
		Harness.settle(100);
		assertEquals("newest", ((PostModel) ((HomeComments) content()).getArguments().getParcelable("post")).post_comment);
	}

	@Test
	public void laterPagesAppendAndPageOneReplaces() throws Exception {
		Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", a.getString("user_uid"));
		for (int i = 0; i < 11; i++) {
			Harness.post(a.getString("user_id"), "1", "p" + i);
		}
		ListView list = open(10);
		final List<String> footers = new ArrayList<String>();
		footer().addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				footers.add(s.toString());
			}
		});
		toEnd(list);
		rows(11);
		assertEquals(Arrays.asList("10 Results loaded, fetching more...", "11 Results loaded."), footers);
		assertEquals("p0", HomeFragment.listArray.get(10).post_comment);

		Harness.post(a.getString("user_id"), "1", "p11");
		pull(list);
		rows(10);
		assertEquals("p11", HomeFragment.listArray.get(0).post_comment);
		assertEquals("10 Results loaded.", footer().getText().toString());

		toEnd(list);
		rows(12);
		list.getChildAt(0).findViewById(R.id.home_row_avatar).performClick();
		back();
		assertEquals("p11", ((PostModel) rows(10).getAdapter().getItem(0)).post_comment);
	}

	@Test
	public void anEmptyFeedShowsTheBrowseButtonWhichOpensExplore() throws Exception {
		open(0);
		assertEquals("0 Results loaded.", footer().getText().toString());
		View browse = main.findViewById(R.id.home_browse_peeps);
		assertEquals(View.VISIBLE, browse.getVisibility());
		browse.performClick();
		Harness.settle(100);
		assertEquals(ExploreFragment.class, content().getClass());
	}

	@Test
	public void rowsShowWholePricesInTheUsersCurrencyAndPhotosScaledToTheRowWidth() throws Exception {
		Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", a.getString("user_uid"));
		Harness.post(a.getString("user_id"), "1234", "wide");
		RequestParams params = new RequestParams();
		params.put("user_id", a.getString("user_id"));
		params.put("price", "7");
		params.put("post_comment", "tall");
		params.put("filefield", Harness.photo("tall.jpg", 30, 40));
		new PeepAPI().postTo("insertpost", params, new AsyncHttpResponseHandler() {
		});
		Harness.waitFor(() -> Harness.call("getpostsbyuserid", "user_id", a.getString("user_id")).getJSONArray("data").length() == 2);
		RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0).edit().clear()
				.putString("name", "Me").putString("username", me.getString("username")).putString("userid", me.getString("user_id"))
				.putString("useruid", me.getString("user_uid")).putString("setCurrency", "EUR").commit();
		main = (MainActivity) Harness.follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
		ListView list = rows(2);
		// a 320px screen less 60dp is 260px: 260 * 40 / 30 = 346 (whole pixels), 260 * 30 / 40 = 195
		assertEquals("7\u00a0€", Harness.texts(list.getChildAt(0)).get(0));
		assertEquals(346, list.getChildAt(0).findViewById(R.id.home_row_image).getLayoutParams().height);
		toEnd(list);
		View wide = list.getChildAt(list.getChildCount() - 2);
		assertEquals("1.234\u00a0€", Harness.texts(wide).get(0));
		assertEquals(195, wide.findViewById(R.id.home_row_image).getLayoutParams().height);
	}
}
