package com.calravo.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.calravo.android.Harness;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.models.NotificationModel;
import com.calravo.android.homefeed.HomeComments;
import com.calravo.android.profile.ProfileFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	private MainActivity main;
	private JSONObject me, other;

	@Before
	public void setUp() throws Exception {
		Harness.apiBase();
		me = Harness.register(Harness.unique("me"), "pw");
		other = Harness.register(Harness.unique("ot"), "pw");
	}

	private ListView openTab4(final int rows) throws Exception {
		main = main != null ? main : Harness.signIn(me);
		main.findViewById(R.id.tab4).performClick();
		Harness.waitFor(() -> main.findViewById(R.id.notification_listview) != null
				&& ((ListView) main.findViewById(R.id.notification_listview)).getChildCount() == rows);
		return (ListView) main.findViewById(R.id.notification_listview);
	}

	private Fragment tapRow(ListView list, int row) throws Exception {
		list.getChildAt(row).findViewById(R.id.notification_row_name).performClick();
		Harness.settle(300);
		return main.getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	@Test
	public void followsAndCommentsShowNewestFirstAndOpenTheirTargets() throws Exception {
		JSONObject post = Harness.post(me.getString("user_id"), "12", "my hat").getJSONObject("data");
		Harness.call("followuser", "user_uid", other.getString("user_uid"), "following_user_uid", me.getString("user_uid"));
		Harness.call("addcomment", "post_id", post.getString("post_id"), "comment", "nice", "user_id", other.getString("user_id"));
		ListView list = openTab4(2);
		String name = "Name " + other.getString("username");
		assertEquals(name + " commented on your post.", Harness.texts(list.getChildAt(0)).get(0));
		assertEquals(name + " started peeping you.", Harness.texts(list.getChildAt(1)).get(0));
		assertTrue(Harness.texts(list.getChildAt(1)).get(1).startsWith("just now"));

		Button chat = (Button) main.findViewById(R.id.notification_tab_2);
		chat.performClick();
		assertEquals(main.getResources().getColor(R.color.text_black), chat.getCurrentTextColor());
		main.findViewById(R.id.notification_tab_1).performClick();
		assertEquals(main.getResources().getColor(R.color.text_gray), chat.getCurrentTextColor());

		JSONObject third = Harness.register(Harness.unique("th"), "pw");
		Harness.call("followuser", "user_uid", third.getString("user_uid"), "following_user_uid", me.getString("user_uid"));
		View root = main.getFragmentManager().findFragmentById(R.id.fragment_content).getView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 120, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 100, 300, 0));
		final ListView l = list;
		Harness.waitFor(() -> l.getChildCount() == 3);

		HomeComments comments = (HomeComments) tapRow(list, 1);
		assertEquals("my hat", ((com.calravo.android.components.models.PostModel) comments.getArguments().getParcelable("post")).post_comment);
		main.onBackPressed();
		ProfileFragment profile = (ProfileFragment) tapRow(openTab4(3), 2);
		assertEquals(other.getString("username"), ((com.calravo.android.components.models.PeepUser) profile.getArguments().getParcelable("peepUser")).username);
	}

	@Test
	public void aNotificationWithBothTargetsOpensThePost() throws Exception {
		JSONObject post = Harness.post(other.getString("user_id"), "5", "both").getJSONObject("data");
		Harness.call("followuser", "user_uid", other.getString("user_uid"), "following_user_uid", me.getString("user_uid"));
		ListView list = openTab4(1);
		NotificationModel row = NotificationFragment.listArray.get(0);
		row.go_to_post = post.getString("post_uid");
		assertEquals(other.getString("username"), row.go_to_profile);
		assertTrue(tapRow(list, 0) instanceof HomeComments);
	}

	private List<Notification> push(String type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", type)
				.putExtra("message", "{\"message\":\"Hi\"}");
		app.sendOrderedBroadcast(push, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(NotificationIntentService.class, started).create().handleIntent();
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void resumeRegistersForPushAndAPushPostsANotificationOpeningMain() throws Exception {
		main = Harness.signIn(me);
		Harness.waitFor(() -> logged("Registration id sent: {\"result\":true}"));
		assertTrue(logged("Push registration id: standin-"));
		List<Notification> shown = push("gcm");
		assertEquals(1, shown.size());
		assertEquals("Hi", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void sendErrorsAndDeletedMessagesPostNothing() throws Exception {
		assertEquals(0, push("send_error").size());
		assertEquals(0, push("deleted_messages").size());
	}

	private static boolean logged(String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Peep")) {
			if (item.msg.startsWith(start)) {
				return true;
			}
		}
		return false;
	}
}
