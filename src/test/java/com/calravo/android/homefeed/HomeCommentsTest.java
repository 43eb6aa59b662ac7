package com.calravo.android.homefeed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.calravo.android.Harness;
import com.calravo.android.MainActivity;
import com.calravo.android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeCommentsTest {

	@Before
	public void setUp() {
		Harness.apiBase();
		new Instrumentation().setInTouchMode(true);
	}

	@Test
	public void sendingACommentPostsItAndReloadsThePhotoZoomsAndBackReturns() throws Exception {
		JSONObject me = Harness.register(Harness.unique("cm"), "pw");
		final JSONObject a = Harness.register(Harness.unique("ca"), "pw");
		Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", a.getString("user_uid"));
		String postId = Harness.post(a.getString("user_id"), "25", "sunset").getJSONObject("data").getString("post_id");
		Harness.call("addcomment", "post_id", postId, "comment", "first!", "user_id", a.getString("user_id"));
		final MainActivity main = Harness.signIn(me);
		Harness.waitFor(() -> HomeFragment.listArray.size() == 1);
		main.findViewById(R.id.home_row_image).performClick();
		Harness.settle(100);
		final ListView list = (ListView) main.findViewById(R.id.home_comments_listview);
		Harness.waitFor(() -> list.getCount() == 2);
		assertEquals(Arrays.asList("$25", "Name " + a.getString("username"), "just now", "0", "sunset"), Harness.texts(list.getChildAt(0)));
		assertEquals(Arrays.asList("just now", a.getString("username"), "first!"), Harness.texts(list.getAdapter().getView(1, null, list)));

		final EditText input = (EditText) main.findViewById(R.id.home_comments_edit_text);
		input.requestFocus();
		shadowOf(main).setCurrentFocus(input); // Robolectric keeps the focus it reports apart from the views
		input.setText("nice light");
		main.findViewById(R.id.home_comments_save_button).performClick();
		Harness.waitFor(() -> list.getCount() == 3 && input.length() == 0);
		assertEquals("nice light", Harness.texts(list.getAdapter().getView(2, null, list)).get(2));
		JSONObject notice = Harness.call("getnotifications", "user_id", a.getString("user_id")).getJSONArray("data").getJSONObject(0);
		assertEquals(me.getString("username") + " commented on your post.", notice.getString("username") + " " + notice.getString("content"));

		Harness.call("addcomment", "post_id", postId, "comment", "thanks", "user_id", a.getString("user_id"));
		Harness.drag(main, 160, 100, 400);
		Harness.waitFor(() -> list.getCount() == 4);

		final ImageView photo = (ImageView) main.findViewById(R.id.home_comment_header_image);
		Harness.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		photo.performClick();
		Harness.settle(100);
		Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.home_image_zoom_image)).getDrawable()).getBitmap();
		assertEquals(Arrays.asList(40, 30), Arrays.asList(shown.getWidth(), shown.getHeight()));
		main.findViewById(R.id.actionbar_back_button).performClick();
		Harness.settle(100);
		assertEquals(HomeComments.class, main.getFragmentManager().findFragmentById(R.id.fragment_content).getClass());
	}
}
