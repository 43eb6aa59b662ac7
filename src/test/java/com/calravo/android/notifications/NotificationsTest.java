/*
 * Covers the notifications tab and push notifications. Notifications are made on the server (a
 * follow of me, or a comment on me's post) before me signs in. tab4 signs in once and keeps main,
 * taps the fourth tab and waits for an exact number of rows. tap opens a row's target and returns
 * whatever fragment is then in fragment_content. push sends a simulated cloud-messaging broadcast,
 * runs the intent service it starts, and returns what the notification manager holds.
 */
package com.calravo.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.calravo.android.Harness;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.models.PeepUser;
import com.calravo.android.components.models.PostModel;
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

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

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

	private void follow(JSONObject who) throws Exception {
		// Here who follows me, the reverse of the feed tests' follow, so the notification goes to
		// me.
		Harness.call("followuser", "user_uid", who.getString("user_uid"), "following_user_uid", me.getString("user_uid"));
	}

	private ListView tab4(int rows) throws Exception {
		// Kept in the field, so a second call only switches tabs and does not sign in again.
		main = main != null ? main : Harness.signIn(me);
		main.findViewById(R.id.tab4).performClick();
		Harness.waitFor(() -> list() != null && list().getChildCount() == rows);
		return list();
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.notification_listview);
	}

	private Fragment tap(int row) throws Exception {
		list().getChildAt(row).findViewById(R.id.notification_row_name).performClick();
		Harness.settle(300);
		return main.getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	@Test
	public void followsAndCommentsShowNewestFirstAndOpenTheirTargets() throws Exception {
		JSONObject post = Harness.post(me.getString("user_id"), "12", "my hat").getJSONObject("data");
		follow(other);
		Harness.call("addcomment", "post_id", post.getString("post_id"), "comment", "hi", "user_id", other.getString("user_id"));
		// The comment, made last, is at row 0 and the follow is at row 1.
		ListView list = tab4(2);
		String name = "Name " + other.getString("username");
		assertEquals(name + " commented on your post.", Harness.texts(list.getChildAt(0)).get(0));
		assertEquals(name + " started peeping you.", Harness.texts(list.getChildAt(1)).get(0));
		assertTrue(Harness.texts(list.getChildAt(1)).get(1).startsWith("just now"));

		Button chat = (Button) main.findViewById(R.id.notification_tab_2);
		chat.performClick();
		// The selected tab's text turns black and an unselected one gray.
		assertEquals(main.getResources().getColor(R.color.text_black), chat.getCurrentTextColor());
		main.findViewById(R.id.notification_tab_1).performClick();
		assertEquals(main.getResources().getColor(R.color.text_gray), chat.getCurrentTextColor());

		follow(Harness.register(Harness.unique("th"), "pw"));
		// A downward drag pulls to refresh and picks up the new follow as a third row.
		Harness.drag(main, 100, 150, 400);
		Harness.waitFor(() -> list().getChildCount() == 3);

		// The comment row, now at index 1, opens the comments for its post; the follow row, at 2,
		// opens the follower's profile.
		assertEquals("my hat", ((PostModel) tap(1).getArguments().getParcelable("post")).post_comment);
		main.getActionBar().getCustomView().findViewById(R.id.actionbar_back_button).performClick();
		Harness.waitFor(() -> list() != null && list().getChildCount() == 3);
		assertEquals(other.getString("username"), ((PeepUser) tap(2).getArguments().getParcelable("peepUser")).username);
	}

	@Test
	public void aNotificationWithBothTargetsOpensThePost() throws Exception {
		follow(other);
		tab4(1);
		// Setting a post uid on the follow notification gives it both targets; the post takes
		// precedence over the profile.
		NotificationFragment.listArray.get(0).go_to_post = Harness.post(other.getString("user_id"), "5", "x")
				.getJSONObject("data").getString("post_uid");
		assertTrue(tap(0) instanceof HomeComments);
	}

	@Test
	public void failedAnswersStopTheSpinners() throws Exception {
		JSONObject post = Harness.post(me.getString("user_id"), "12", "my hat").getJSONObject("data");
		Harness.call("addcomment", "post_id", post.getString("post_id"), "comment", "hi", "user_id", other.getString("user_id"));
		tab4(1);
		// Both the list reload and the post lookup fail; the finally block resets this for later
		// tests.
		Harness.fail("getnotifications", "getpost");
		try {
			Harness.drag(main, 100, 150, 400);
			Harness.settle(300);
			// Neither the pull-to-refresh spinner nor the shared progress bar stays on after a
			// failure, and a failed post lookup leaves the notifications screen in place.
			assertFalse(((PullToRefreshLayout) list().getParent()).isRefreshing());
			assertEquals(View.INVISIBLE, MainActivity.progressBar.getVisibility());
			assertTrue(tap(0) instanceof NotificationFragment);
			assertEquals(View.INVISIBLE, MainActivity.progressBar.getVisibility());
		} finally {
			Harness.fail();
		}
	}

	private List<Notification> push(String type) {
		Application app = RuntimeEnvironment.getApplication();
		// The RECEIVE broadcast carries the message type and a JSON payload whose "message" is
		// expected as the notification's title.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", type)
				.putExtra("message", "{\"message\":\"Hi\"}"), null);
		shadowOf(Looper.getMainLooper()).idle();
		// The service that the receiver started is built from its intent and run directly on this
		// thread.
		Robolectric.buildIntentService(NotificationIntentService.class, shadowOf(app).getNextStartedService()).create()
				.handleIntent();
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void resumeRegistersForPushAndAPushPostsANotificationOpeningMain() throws Exception {
		main = Harness.signIn(me);
		// Signing in and resuming registers for push; the wait lasts until the server's reply to
		// the registration id has been logged.
		Harness.waitFor(() -> logged("Registration id sent: {\"result\":true}"));
		assertTrue(logged("Push registration id: standin-"));
		List<Notification> shown = push("gcm");
		assertEquals(1, shown.size());
		assertEquals("Hi", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		// Tapping the notification opens main.
		assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void sendErrorsAndDeletedMessagesPostNothing() throws Exception {
		// Only an ordinary message posts a notification; these two types post none.
		assertEquals(0, push("send_error").size());
		assertEquals(0, push("deleted_messages").size());
	}

	private static boolean logged(String start) {
		// Reads the log lines Robolectric captured under the "Peep" tag.
		return ShadowLog.getLogsForTag("Peep").stream().anyMatch(item -> item.msg.startsWith(start));
	}
}
