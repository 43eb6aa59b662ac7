package com.calravo.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import com.calravo.android.Harness;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	MainActivity main;

	@Before
	public void setUp() {
		Harness.apiBase();
		org.robolectric.shadows.ShadowLog.stream = System.err;
	}

	Fragment shown() {
		return main.getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	View view(int id) {
		return main.findViewById(id);
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	void click(int id) {
		assertTrue(main.findViewById(id).performClick());
	}

	JSONObject user(String prefix, String city) throws Exception {
		JSONObject u = Harness.register(Harness.unique(prefix), "pw");
		Harness.call("updateuser", "user_id", u.getString("user_id"), "city", city);
		return u;
	}

	void waitText(final int id, final String want) throws Exception {
		Harness.waitFor(() -> main.findViewById(id) != null && want.equals(text(id)));
	}

	@Test
	public void profileShowsOwnAndOtherAndPeepFlips() throws Exception {
		JSONObject me = user("me", "");
		final JSONObject ann = user("ann", "Oslo");
		Harness.post(me.getString("user_id"), "40", "mine");
		Harness.post(ann.getString("user_id"), "100", "a");
		Harness.post(ann.getString("user_id"), "250", "b");
		main = Harness.signIn(me);
		main.findViewById(R.id.tab5).performClick();
		waitText(R.id.profile_list_header_price, "$40");
		assertEquals("Name " + me.getString("username"), text(R.id.profile_list_header_name));
		assertEquals("Private Location", text(R.id.profile_list_header_location));
		assertEquals(View.INVISIBLE, view(R.id.profile_list_header_peep_button).getVisibility());
		waitText(R.id.actionbar_right_button, "Edit");

		main.findViewById(R.id.tab2).performClick();
		Harness.waitFor(() -> view(R.id.explore_edit_text) != null);
		EditText search = (EditText) view(R.id.explore_edit_text);
		search.setText(ann.getString("username"));
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Harness.waitFor(() -> view(R.id.explore_header_name) != null && view(R.id.explore_header_name).isShown());
		click(R.id.explore_header_name);
		waitText(R.id.profile_list_header_price, "$350");
		assertEquals("Lives in Oslo", text(R.id.profile_list_header_location));
		assertEquals(View.GONE, view(R.id.actionbar_right_button).getVisibility());
		waitText(R.id.profile_list_header_peep_button, "Peep");
		click(R.id.profile_list_header_peep_button);
		assertEquals("Peeping", text(R.id.profile_list_header_peep_button));
		Harness.waitFor(() -> following(me, ann));
		click(R.id.profile_list_header_peep_button);
		assertEquals("Peep", text(R.id.profile_list_header_peep_button));
		Harness.waitFor(() -> !following(me, ann));
	}

	@Test
	public void editLoadsSavesAndUploadsAvatar() throws Exception {
		JSONObject me = user("ed", "Rome");
		String id = me.getString("user_id");
		Harness.call("updateuser", "user_id", id, "sex", "Female", "currency", "JPY", "phone", "555", "bio", "hi");
		Harness.post(id, "40", "mine");
		main = Harness.signIn(me);
		main.findViewById(R.id.tab5).performClick();
		waitText(R.id.actionbar_right_button, "Edit");
		click(R.id.actionbar_right_button);
		waitText(R.id.edit_profile_city, "Rome");
		assertEquals(me.getString("username"), text(R.id.edit_profile_username));
		assertEquals("555", text(R.id.edit_profile_phone));
		Spinner currency = (Spinner) view(R.id.edit_profile_currency);
		Harness.settle(100);
		assertEquals(3, currency.getSelectedItemPosition());
		currency.setSelection(2);
		click(R.id.edit_profile_male);
		((EditText) view(R.id.edit_profile_fullname)).setText("Ed Neu");
		((EditText) view(R.id.edit_profile_city)).setText("Paris");

		click(R.id.edit_profile_take_avatar_button);
		Harness.settle(100);
		android.app.DialogFragment dialog = (android.app.DialogFragment) main.getFragmentManager().findFragmentByTag("avatarDialog");
		assertTrue(dialog.getDialog().findViewById(R.id.dialog_library).performClick());
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Harness.photo("g.jpg", 300, 200))));
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity cropper = Robolectric.buildActivity(ProfileCropperActivity.class, crop).setup().get();
		cropper.findViewById(R.id.profile_cropper_crop_button).performClick();
		shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

		click(R.id.edit_profile_save_button);
		waitText(R.id.profile_list_header_price, "\u00a340");
		assertEquals("Ed Neu", text(R.id.profile_list_header_name));
		assertEquals("Lives in Paris", text(R.id.profile_list_header_location));
		JSONObject saved = Harness.call("getuser", "user_uid", me.getString("user_uid")).getJSONObject("data");
		assertEquals("Male", saved.getString("sex"));
		assertEquals("GBP", saved.getString("currency"));
		final String url = saved.getString("aws_url");
		assertFalse(url.endsWith("avatar-default.png"));
		Harness.waitFor(() -> {
			android.graphics.drawable.Drawable d = ((android.widget.ImageView) view(R.id.profile_list_header_avatar)).getDrawable();
			return d instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(url,
					ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) d).getBitmap());
		});
		assertEquals("GBP", RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0).getString("setCurrency", ""));
		assertEquals("Ed Neu", User.name);
	}

	@Test
	public void peepingAndPeepersListsPageRefreshFollowAndOpen() throws Exception {
		final JSONObject me = user("pm", "");
		final JSONObject[] p = { user("pa", "Oslo"), user("pb", ""), user("pc", "Rome"), user("pd", "Bern"), user("pe", "") };
		for (int i = 0; i < 3; i++) {
			Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", p[i].getString("user_uid"));
		}
		for (int i = 3; i < 5; i++) {
			Harness.call("followuser", "user_uid", p[i].getString("user_uid"), "following_user_uid", me.getString("user_uid"));
		}
		main = Harness.signIn(me);
		main.findViewById(R.id.tab5).performClick();
		waitText(R.id.actionbar_right_button, "Edit");
		click(R.id.profile_list_header_peeping_button);
		waitText(R.id.actionbar_title, "3 Peeping");
		ListView list = (ListView) view(R.id.profile_peeping_listview);
		Harness.waitFor(() -> ((ListView) view(R.id.profile_peeping_listview)).getChildCount() == 4);
		assertEquals(Arrays.asList("Peeping", name(p[2]), "Lives in Rome", "Peeping", name(p[1]), "Private Location",
				"Peeping", name(p[0]), "Lives in Oslo", "3 Results loaded."), Harness.texts(list));
		drag(-200);
		assertEquals("3 Results loaded, fetching more...", text(R.id.home_footer_lbl));
		waitText(R.id.home_footer_lbl, "3 Results loaded.");
		drag(-200);
		assertEquals("3 Results loaded.", text(R.id.home_footer_lbl));

		Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", p[3].getString("user_uid"));
		drag(200);
		waitText(R.id.home_footer_lbl, "4 Results loaded.");
		assertEquals(name(p[3]), ((TextView) row(0, R.id.profile_peeping_row_name)).getText().toString());
		assertTrue(row(3, R.id.profile_peeping_row_button).performClick());
		Harness.waitFor(() -> "Peep".equals(((TextView) row(3, R.id.profile_peeping_row_button)).getText().toString()));
		Harness.waitFor(() -> !following(me, p[0]));
		assertTrue(row(2, R.id.profile_peeping_row_layout).performClick());
		waitText(R.id.profile_list_header_name, name(p[1]));

		click(R.id.actionbar_back_button);
		click(R.id.actionbar_back_button);
		Harness.waitFor(() -> shown() instanceof ProfileFragment && view(R.id.profile_list_header_peepers_button) != null);
		click(R.id.profile_list_header_peepers_button);
		waitText(R.id.actionbar_title, "2 Peepers");
		Harness.waitFor(() -> view(R.id.profile_peepers_listview) != null && ((ListView) view(R.id.profile_peepers_listview)).getChildCount() == 3);
		assertEquals(Arrays.asList("Peep", name(p[4]), "Private Location", "Peeping", name(p[3]), "Lives in Bern", "2 Results loaded."),
				Harness.texts(view(R.id.profile_peepers_listview)));
		assertTrue(row(0, R.id.profile_peeping_row_button).performClick());
		Harness.waitFor(() -> following(me, p[4]));
		Harness.waitFor(() -> "Peeping".equals(((TextView) row(0, R.id.profile_peeping_row_button)).getText().toString()));
	}

	static String name(JSONObject u) throws Exception {
		return "Name " + u.getString("username");
	}

	View row(int i, int id) {
		ListView list = (ListView) shown().getView().findViewById(shown() instanceof ProfilePeepersFragment ? R.id.profile_peepers_listview : R.id.profile_peeping_listview);
		return list.getChildAt(i).findViewById(id);
	}

	void drag(int dy) {
		View root = shown().getView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int i = 1; i <= 5; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 300 + dy * i / 5, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
	}

	static boolean following(JSONObject a, JSONObject b) throws Exception {
		return Harness.call("isfollowing", "user_id", a.getString("user_id"), "following_user_id", b.getString("user_id"))
				.getBoolean("data");
	}
}
