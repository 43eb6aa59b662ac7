/*
 * Robolectric tests of MainActivity's profile screens, run against the API through Harness. They
 * cover the header of one's own and another user's profile, following from the header and from the
 * Peeping and Peepers lists, and the edit form: currency, sex, password reset and avatar upload
 * through ProfileCropperActivity. They also cover paging, refreshing and failed pages, and leaving
 * a screen before its call answers. Each test makes fresh users with user() and signs one in,
 * which sets main, then drives views by id. view, text, click and the other helpers all read from
 * main, so they only work after a sign-in. Server state is read back with Harness.call, and
 * asynchronous effects are awaited with Harness.waitFor rather than asserted at once.
 */
package com.calravo.android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calravo.android.Harness;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Currency codes in the order of the edit screen's currency spinner: the tests expect position
	 * k to save CODES[k], so position 2 saves GBP and prices then show in pounds.
	 */
	static final String[] CODES = { "USD", "EUR", "GBP", "JPY", "TRY", "CHF", "BRL", "RUB", "CAD" };
	/**
	 * The activity under test, set by Harness.signIn in each test; it is null until then, and
	 * every view helper reads from it.
	 */
	MainActivity main;

	@Before
	public void setUp() {
		Harness.apiBase();
	}

	@Test
	public void ownProfileHasEditOtherHasPeepButtonThatFollows() throws Exception {
		// me follows ann and both get posts, so me's header shows one post and ann's the sum of
		// two; the empty city is what makes me's location private.
		final JSONObject me = user("me", ""), ann = user("ann", "Oslo");
		Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", ann.getString("user_uid"));
		Harness.post(me.getString("user_id"), "40", "mine");
		Harness.post(ann.getString("user_id"), "100", "a");
		Harness.post(ann.getString("user_id"), "250", "b");
		openOwnProfile(me);
		// me's only post is 40, so the price reads $40; on one's own profile the peep button is
		// hidden but keeps its place (INVISIBLE, not GONE).
		assertEquals("$40", text(R.id.profile_list_header_price));
		assertEquals(name(me), text(R.id.profile_list_header_name));
		assertEquals("Private Location", text(R.id.profile_list_header_location));
		assertEquals(View.INVISIBLE, view(R.id.profile_list_header_peep_button).getVisibility());

		openFromExplore(ann.getString("username"));
		// The header price adds up the user's posts: ann's 100 + 250 gives $350, and her list rows
		// include the 250 post named b.
		waitText(R.id.profile_list_header_price, "$350");
		assertEquals("Lives in Oslo", text(R.id.profile_list_header_location));
		Harness.waitFor(() -> Harness.texts(view(R.id.profile_listview)).containsAll(Arrays.asList("$250", "b")));
		// Another user's profile removes the Edit button entirely, and its peep button starts as
		// Peeping because of the follow made at the start.
		assertEquals(View.GONE, view(R.id.actionbar_right_button).getVisibility());
		waitText(R.id.profile_list_header_peep_button, "Peeping");
		// Both calls name ann by her user_uid, as following_user_uid says.
		final List<String> sent = new CopyOnWriteArrayList<String>();
		// Records the form body of each request whose URI contains followuser; the list is
		// copy-on-write because the interceptor may run on the thread that sends the request
		// rather than the test's.
		HttpRequestInterceptor record = (request, context) -> {
			// unfollowuser also contains followuser, so both the unfollow click and the follow
			// click are recorded, which is why exactly two forms are expected.
			if (request.getRequestLine().getUri().contains("followuser")) {
				sent.add(EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()));
			}
		};
		DefaultHttpClient client = Harness.client();
		client.addRequestInterceptor(record);
		click(R.id.profile_list_header_peep_button);
		// The label flips at once on click; the server's state is only checked afterwards, by
		// polling isfollowing.
		assertEquals("Peep", text(R.id.profile_list_header_peep_button));
		Harness.waitFor(() -> !following(me, ann));
		click(R.id.profile_list_header_peep_button);
		assertEquals("Peeping", text(R.id.profile_list_header_peep_button));
		Harness.waitFor(() -> following(me, ann));
		// Removed only after both changes are seen on the server, so requests of later steps are
		// not recorded; removal goes by the lambda's class.
		client.removeRequestInterceptorByClass(record.getClass());
		assertEquals(2, sent.size());
		for (String form : sent) {
			assertTrue(form, form.contains("following_user_uid=" + ann.getString("user_uid")));
		}
	}

	@Test
	public void editOpensOnOwnProfileOpenedFromExplore() throws Exception {
		// Signs in directly without opening the profile tab, so one's own profile is reached only
		// through Explore's search.
		JSONObject me = user("ex", "Turin");
		main = Harness.signIn(me);
		openFromExplore(me.getString("username"));
		waitText(R.id.actionbar_right_button, "Edit");
		openEdit("Turin");
		// Edit puts ProfileEditFragment into the content container.
		assertEquals(ProfileEditFragment.class, main.getFragmentManager().findFragmentById(R.id.fragment_content).getClass());
	}

	@Test
	public void editSavesProfileAndUploadsNewAvatar() throws Exception {
		JSONObject me = user("ed", "Rome");
		Harness.post(me.getString("user_id"), "40", "mine");
		openOwnProfile(me);
		openEdit("Rome");
		assertEquals(me.getString("username"), text(R.id.edit_profile_username));
		((Spinner) view(R.id.edit_profile_currency)).setSelection(2);
		((EditText) view(R.id.edit_profile_fullname)).setText("Ed Neu");
		((EditText) view(R.id.edit_profile_city)).setText("Paris");

		// Library pick: the dialog's button starts a pick intent, and answering it with a 300x200
		// photo file starts a crop intent; the cropper is built from that intent and cropped, and
		// its result code and data go back to main as the crop's result.
		click(R.id.edit_profile_take_avatar_button);
		Harness.settle(50);
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("avatarDialog");
		assertTrue(dialog.getDialog().findViewById(R.id.dialog_library).performClick());
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Harness.photo("g.jpg", 300, 200))));
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity cropper = Robolectric.buildActivity(ProfileCropperActivity.class, crop).setup().get();
		cropper.findViewById(R.id.profile_cropper_crop_button).performClick();
		shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

		click(R.id.edit_profile_save_button);
		// Spinner position 2 is GBP, so the same 40 post shows as £40 once the save has been
		// applied.
		waitText(R.id.profile_list_header_price, "\u00a340");
		assertEquals("Ed Neu", text(R.id.profile_list_header_name));
		assertEquals("Lives in Paris", text(R.id.profile_list_header_location));
		// The save also updates the static User fields and the UserData preferences, where the
		// currency is kept under setCurrency.
		assertEquals("Ed Neu|" + me.getString("username") + "|GBP", User.name + "|" + User.username + "|" + User.currency);
		android.content.SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0);
		assertEquals("Ed Neu|GBP", saved.getString("name", "") + "|" + saved.getString("setCurrency", ""));
		// The server's avatar URL no longer points at the default image, so the upload reached the
		// server.
		final String avatar = Harness.call("getuser", "user_uid", me.getString("user_uid")).getJSONObject("data").getString("aws_url");
		assertTrue(!avatar.endsWith("avatar-default.png"));
		// The header must show the very bitmap that ImageLoader keeps in its memory cache for the
		// new URL, not just any loaded image.
		Harness.waitFor(() -> {
			Drawable d = ((ImageView) view(R.id.profile_list_header_avatar)).getDrawable();
			return d instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(avatar,
					ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) d).getBitmap());
		});
	}

	@Test
	public void editMapsSexAndCurrencyBothWaysAndAnswersResetPassword() throws Exception {
		JSONObject me = user("sx", "Kyiv");
		openOwnProfile(me);
		openEdit("Kyiv");
		// Reset with the account's own username answers the success message; with a username
		// prefixed by nobody, which no user has, it answers not found.
		click(R.id.edit_profile_reset_password_button);
		Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Your password has been sent to the email for your account.", alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((EditText) view(R.id.edit_profile_username)).setText("nobody" + me.getString("username"));
		click(R.id.edit_profile_reset_password_button);
		// After the dismiss, the latest dialog is still the old one, so the wait is for a dialog
		// that is showing, not merely for a non-null one.
		Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Your username was not found.", alert());
		((EditText) view(R.id.edit_profile_username)).setText(me.getString("username"));

		// Each round loads what the last saved (spinner position i - 1, sex buttons), then saves the next.
		String sex = "";
		// Nine rounds walk the spinner from position 0 round to 0 again, so every code is saved
		// once and then loaded back in the next round.
		for (int i = 1; i <= CODES.length; i++) {
			if (i > 1) {
				openEdit("Kyiv");
			}
			assertEquals(i - 1, ((Spinner) view(R.id.edit_profile_currency)).getSelectedItemPosition());
			// A sex counts as selected when its button's background was made from the "on"
			// selector; with none selected, this compares equal to the empty string.
			assertEquals(sex, (bg(R.id.edit_profile_male) == R.drawable.button_bar_peeping_on_selector ? "Male" : "")
					+ (bg(R.id.edit_profile_female) == R.drawable.button_bar_peepers_on_selector ? "Female" : ""));
			((Spinner) view(R.id.edit_profile_currency)).setSelection(i % CODES.length);
			// Round 1 saves EUR with no sex; after that, even rounds pick Male and odd rounds
			// Female, e.g. round 2 saves GBP|Male and round 9 saves USD|Female (9 % 9 = 0).
			sex = i == 1 ? "" : i % 2 == 0 ? "Male" : "Female";
			if (i > 1) {
				click(i % 2 == 0 ? R.id.edit_profile_male : R.id.edit_profile_female);
			}
			Harness.settle(30);
			click(R.id.edit_profile_save_button);
			// Edit showing again means the save has returned to the profile, so the server can be
			// read.
			waitText(R.id.actionbar_right_button, "Edit");
			JSONObject saved = Harness.call("getuser", "user_uid", me.getString("user_uid")).getJSONObject("data");
			assertEquals(CODES[i % CODES.length] + "|" + sex, saved.getString("currency") + "|" + saved.getString("sex"));
			assertEquals(CODES[i % CODES.length], User.currency);
		}
	}

	@Test
	public void peepingAndPeepersListsPageRefreshFollowAndOpenProfiles() throws Exception {
		final JSONObject me = user("pm", "");
		final JSONObject[] p = { user("pa", "Oslo"), user("pb", ""), user("pc", "Rome"), user("pd", "Bern"), user("pe", "") };
		// The first three follows are by me (Peeping: p0, p1, p2); p3 and p4 follow me (Peepers).
		for (int i = 0; i < 5; i++) {
			JSONObject a = i < 3 ? me : p[i], b = i < 3 ? p[i] : me;
			Harness.call("followuser", "user_uid", a.getString("user_uid"), "following_user_uid", b.getString("user_uid"));
		}
		openOwnProfile(me);
		click(R.id.profile_list_header_peeping_button);
		waitText(R.id.actionbar_title, "3 Peeping");
		// Three rows plus the footer make four children; the newest follow comes first, so p2
		// leads.
		Harness.waitFor(() -> list().getChildCount() == 4);
		assertEquals(Arrays.asList("Peeping", name(p[2]), "Lives in Rome", "Peeping", name(p[1]), "Private Location",
				"Peeping", name(p[0]), "Lives in Oslo", "3 Results loaded."), Harness.texts(list()));
		// Dragging up past the last row asks for a next page; the footer says so at once, since
		// drag doesn't run the looper.
		drag(-200);
		assertEquals("3 Results loaded, fetching more...", text(R.id.home_footer_lbl));
		waitText(R.id.home_footer_lbl, "3 Results loaded.");
		// A next page that brought nothing leaves the list complete, so this drag starts no fetch.
		drag(-200);
		assertEquals("3 Results loaded.", text(R.id.home_footer_lbl));

		Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", p[3].getString("user_uid"));
		// Pulling down reloads page 1, which now has p3, the newest follow, in row 0.
		drag(200);
		waitText(R.id.home_footer_lbl, "4 Results loaded.");
		Harness.waitFor(() -> name(p[3]).equals(rowText(0, R.id.profile_peeping_row_name)));
		drag(-200);
		assertEquals("4 Results loaded, fetching more...", text(R.id.home_footer_lbl));
		// Row 3 is p0, the oldest follow; its button unfollows, which the server confirms.
		assertTrue(row(3, R.id.profile_peeping_row_button).performClick());
		Harness.waitFor(() -> "Peep".equals(rowText(3, R.id.profile_peeping_row_button)));
		Harness.waitFor(() -> !following(me, p[0]));
		// Row 2 is p1; tapping the row opens p1's profile.
		assertTrue(row(2, R.id.profile_peeping_row_layout).performClick());
		waitText(R.id.profile_list_header_name, name(p[1]));

		// Back twice: from p1's profile to the list, then from the list to one's own profile.
		click(R.id.actionbar_back_button);
		click(R.id.actionbar_back_button);
		Harness.waitFor(() -> view(R.id.profile_list_header_peepers_button) != null);
		click(R.id.profile_list_header_peepers_button);
		waitText(R.id.actionbar_title, "2 Peepers");
		Harness.waitFor(() -> list().getChildCount() == 3);
		// me does not follow p4, so its button reads Peep; me follows p3, so its button reads
		// Peeping.
		assertEquals(Arrays.asList("Peep", name(p[4]), "Private Location", "Peeping", name(p[3]), "Lives in Bern", "2 Results loaded."),
				Harness.texts(list()));
		assertTrue(row(0, R.id.profile_peeping_row_button).performClick());
		Harness.waitFor(() -> following(me, p[4]) && "Peeping".equals(rowText(0, R.id.profile_peeping_row_button)));

		// Past one page each (11 Peepers, 13 Peeping, 11 posts): after paging, a screen opened from the
		// list and Back, each list shows page 1 again.
		for (int i = 0; i < 9; i++) {
			// After p0's unfollow and p4's follow, Peeping is p1 to p4 plus these nine, 13, and
			// Peepers is p3 and p4 plus nine, 11; the 11 posts make one page of 10 and one more.
			JSONObject q = user("pq", "");
			Harness.call("followuser", "user_uid", q.getString("user_uid"), "following_user_uid", me.getString("user_uid"));
			Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", q.getString("user_uid"));
		}
		for (int i = 0; i < 11; i++) {
			Harness.post(me.getString("user_id"), "1", "p" + i);
		}
		// The Peepers list is still shown; a pull loads the new followers before paging starts.
		drag(200);
		pageThenOpen(R.id.profile_peepers_listview, "11", R.id.profile_peeping_row_layout);
		footer(R.id.profile_listview, "0 Results loaded."); // the row's profile
		click(R.id.actionbar_back_button);
		// Back shows the list at page 1 again, not the 11 rows it had paged to.
		footer(R.id.profile_peepers_listview, "10 Results loaded.");
		click(R.id.actionbar_back_button);
		pageThenOpen(R.id.profile_listview, "11", R.id.profile_list_header_peeping_button);
		pageThenOpen(R.id.profile_peeping_listview, "13", R.id.profile_peeping_row_layout);
		footer(R.id.profile_listview, "0 Results loaded.");
		click(R.id.actionbar_back_button);
		footer(R.id.profile_peeping_listview, "10 Results loaded.");
		click(R.id.actionbar_back_button);
		footer(R.id.profile_listview, "10 Results loaded.");

		// Paused and resumed after paging, the profile reloads page 1 (not page 2 once more).
		Harness.scrollToEnd(main, (ListView) view(R.id.profile_listview));
		footer(R.id.profile_listview, "11 Results loaded.");
		// Pause and resume go through Activity's own lifecycle methods on the running activity,
		// without recreating it.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
		footer(R.id.profile_listview, "10 Results loaded.");
		// A next page that fails is asked for again by the next scroll.
		failThenPageAgain(R.id.profile_list_header_peeping_button, R.id.profile_peeping_listview, "getpeopleimfollowing", "13");
		click(R.id.actionbar_back_button);
		failThenPageAgain(R.id.profile_list_header_peepers_button, R.id.profile_peepers_listview, "getpeoplefollowingme", "11");
	}

	/**
	 * Opens a list from the profile header, makes its next page fail, and checks that the
	 * following scroll still pages to all rows.
	 */
	void failThenPageAgain(int button, int listId, String call, String all) throws Exception {
		Harness.waitFor(() -> view(button) != null);
		click(button);
		footer(listId, "10 Results loaded.");
		ListView list = (ListView) content().getView().findViewById(listId);
		Harness.failNextPage(main, list, call);
		// The failed page leaves the footer at page 1's count; only the scroll after it fetches
		// that page again to reach all.
		footer(listId, "10 Results loaded.");
		Harness.scrollToEnd(main, list);
		footer(listId, all + " Results loaded.");
	}

	/** Each screen left (Back) before its call's answer, a failure, arrives: the app goes on. */
	@Test
	public void profileAndListsLeftBeforeTheirFailedAnswers() throws Exception {
		// me follows a and b follows me, so each list has one row, which with the footer makes two
		// children.
		final JSONObject me = user("lm", ""), a = user("la", ""), b = user("lb", "");
		Harness.call("followuser", "user_uid", me.getString("user_uid"), "following_user_uid", a.getString("user_uid"));
		Harness.call("followuser", "user_uid", b.getString("user_uid"), "following_user_uid", me.getString("user_uid"));
		openOwnProfile(me);
		// Any click counts as sent at once; only the posts call below needs to wait for its
		// screen.
		Callable<Boolean> sent = () -> true;
		leaveBeforeFailure("getpeopleimfollowing", view(R.id.profile_list_header_peeping_button), sent, true);
		leaveBeforeFailure("getpeoplefollowingme", view(R.id.profile_list_header_peepers_button), sent, true);
		Harness.waitFor(() -> view(R.id.profile_list_header_peeping_button) != null);
		click(R.id.profile_list_header_peeping_button);
		Harness.waitFor(() -> list() != null && list().getChildCount() == 2);
		// Row 0 of Peeping is a, and its button unfollows; the Back comes before the failed
		// answer.
		leaveBeforeFailure("unfollowuser", row(0, R.id.profile_peeping_row_button), sent, true);
		Harness.waitFor(() -> view(R.id.profile_list_header_peepers_button) != null);
		click(R.id.profile_list_header_peepers_button);
		Harness.waitFor(() -> list() != null && list().getChildCount() == 2);
		assertTrue(row(0, R.id.profile_peeping_row_layout).performClick());
		footer(R.id.profile_listview, "0 Results loaded.");
		// me does not follow b, so the header button sends a follow; Back from b's profile returns
		// to the Peepers list.
		leaveBeforeFailure("followuser", view(R.id.profile_list_header_peep_button), sent, true);
		Harness.waitFor(() -> list() != null && list().getChildCount() == 2);
		// The posts call is held until b's profile header is shown, so Back leaves a screen that
		// is already built.
		leaveBeforeFailure("getpostsbyuserid", row(0, R.id.profile_peeping_row_layout),
				() -> view(R.id.profile_listview) != null && name(b).equals(text(R.id.profile_list_header_name)), true);
		Harness.waitFor(() -> list() != null && list().getChildCount() == 2);
	}

	/** Clicks v with the call's answer held (a failure when told) until sent() holds, goes Back, then lets it answer. */
	void leaveBeforeFailure(String call, View v, Callable<Boolean> sent, boolean failing) throws Exception {
		Harness.answerAfterLeaving(call, failing, () -> {
			assertTrue(v.performClick());
			// Runs the fragment transaction queued by the click, so the screen being left is the
			// one shown before Back.
			main.getFragmentManager().executePendingTransactions();
			Harness.waitFor(sent);
		}, () -> {
			click(R.id.actionbar_back_button);
			main.getFragmentManager().executePendingTransactions();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the slide out ends
		});
	}

	@Test
	public void editTakesCameraPhotoSkipsPathlessPickAndOutlivesAvatarUpload() throws Exception {
		JSONObject me = user("cm", "Oslo");
		openOwnProfile(me);
		// A picked image whose provider gives no row, or no DATA column: no cropper, the cursor closed.
		openEdit("Oslo");
		for (String column : new String[] { MediaStore.Images.Media.DATA, "_display_name" }) {
			Uri picked = Uri.parse("content://com.example.documents/document/" + column);
			RoboCursor cursor = new RoboCursor();
			cursor.setColumnNames(Arrays.asList(column));
			cursor.setResults(column.equals("_display_name") ? new Object[][] { { "a.jpg" } } : new Object[0][]);
			shadowOf(main.getContentResolver()).setCursor(picked, cursor);
			// The cursor has either no row or no DATA column, so no file path can be read from the
			// pick.
			shadowOf(main).receiveResult(avatarFrom(R.id.dialog_library), Activity.RESULT_OK, new Intent().setData(picked));
			ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
			// Either nothing is started or the started intent has no imagePath, and in both cases
			// the cursor was closed.
			assertTrue(cursor.isClosed() && (next == null || !next.intent.hasExtra("imagePath")));
		}
		// The camera's thumbnail is cropped; Back while the avatar uploads, then its answer (or failure) comes.
		for (boolean failing : new boolean[] { false, true }) {
			// The first round's Back left the edit screen, so the second round opens it again.
			if (failing) {
				waitText(R.id.actionbar_right_button, "Edit");
				openEdit("Oslo");
			}
			// The camera answers with a 60x40 thumbnail bitmap in its data extra instead of a
			// file.
			shadowOf(main).receiveResult(avatarFrom(R.id.dialog_camera), Activity.RESULT_OK,
					new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
			Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
			Activity cropper = Robolectric.buildActivity(ProfileCropperActivity.class, crop).setup().get();
			cropper.findViewById(R.id.profile_cropper_crop_button).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
			shadowOf(main).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
			// Cleared so that the wait holds only once Save has set User.name again, that is, once
			// the save is under way.
			User.name = "";
			leaveBeforeFailure("uploadprofilephoto", view(R.id.edit_profile_save_button), () -> User.name.length() > 0, failing);
		}
	}

	/** Opens the avatar dialog of the edit screen and clicks its button; answers the intent it started. */
	Intent avatarFrom(int button) throws Exception {
		click(R.id.edit_profile_take_avatar_button);
		Harness.settle(50);
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("avatarDialog");
		assertTrue(dialog.getDialog().findViewById(button).performClick());
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	/** Waits for page 1 of the shown list, pages it to its end, then clicks the view (in a row, or the header's button). */
	void pageThenOpen(int listId, String all, int id) throws Exception {
		footer(listId, "10 Results loaded.");
		final ListView list = (ListView) content().getView().findViewById(listId);
		Harness.waitFor(() -> list.getChildCount() > 1);
		// Taken before scrolling: getChildAt counts only the children on screen, so after the
		// scroll child 0 would be another row, or no longer the header.
		View open = list.getChildAt(0).findViewById(id);
		Harness.scrollToEnd(main, list);
		footer(listId, all + " Results loaded.");
		assertTrue(open.performClick());
	}

	android.app.Fragment content() {
		return main.getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	/** Waits for the footer of the shown screen's list (not of a screen leaving), on screen or not. */
	void footer(final int listId, final String want) throws Exception {
		Harness.waitFor(() -> {
			View root = content().getView();
			ListView list = root == null ? null : (ListView) root.findViewById(listId);
			// The footer is the adapter's last position; building its view from the adapter reads
			// it even when it is scrolled off screen.
			return list != null && want.equals(((TextView) list.getAdapter().getView(list.getCount() - 1, null, list)
					.findViewById(R.id.home_footer_lbl)).getText().toString());
		});
	}

	void openOwnProfile(JSONObject me) throws Exception {
		main = Harness.signIn(me);
		// tab5 opens one's own profile; Edit and a filled-in price mean its header has loaded.
		click(R.id.tab5);
		waitText(R.id.actionbar_right_button, "Edit");
		Harness.waitFor(() -> text(R.id.profile_list_header_price).length() > 0);
	}

	/** Searches Explore for the user name and opens the user in the results' header. */
	void openFromExplore(String username) throws Exception {
		click(R.id.tab2);
		Harness.waitFor(() -> view(R.id.explore_edit_text) != null);
		Harness.waitFor(() -> text(R.id.home_footer_lbl).endsWith(" loaded.")); // Explore's first page, then search
		EditText search = (EditText) view(R.id.explore_edit_text);
		search.setText(username);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Harness.waitFor(() -> view(R.id.explore_header_name) != null && view(R.id.explore_header_name).isShown());
		click(R.id.explore_header_name);
	}

	void openEdit(String city) throws Exception {
		click(R.id.actionbar_right_button);
		waitText(R.id.edit_profile_city, city);
		Harness.settle(30); // the spinner reports its selection on layout
	}

	JSONObject user(String prefix, String city) throws Exception {
		// The name is made unique from the prefix and the password is pw; an empty city leads to
		// Private Location in the header.
		JSONObject u = Harness.register(Harness.unique(prefix), "pw");
		Harness.call("updateuser", "user_id", u.getString("user_id"), "city", city);
		return u;
	}

	static String name(JSONObject u) throws Exception {
		return "Name " + u.getString("username");
	}

	static boolean following(JSONObject a, JSONObject b) throws Exception {
		// Asks the server by user_id whether a follows b, while the follow calls name users by
		// user_uid.
		return Harness.call("isfollowing", "user_id", a.getString("user_id"), "following_user_id", b.getString("user_id")).getBoolean("data");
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

	void waitText(final int id, final String want) throws Exception {
		Harness.waitFor(() -> view(id) != null && want.equals(text(id)));
	}

	ListView list() {
		// The Peepers list wins when both are present; the result is null when neither list is
		// shown.
		View peepers = view(R.id.profile_peepers_listview);
		return (ListView) (peepers != null ? peepers : view(R.id.profile_peeping_listview));
	}

	View row(int i, int id) {
		// i counts children on screen, so the footer is a child too and the row must be in view.
		return list().getChildAt(i).findViewById(id);
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	int bg(int id) {
		// The resource id the background drawable was made from, as Robolectric recorded it.
		return shadowOf(view(id).getBackground()).getCreatedFromResId();
	}

	String rowText(int i, int id) {
		return ((TextView) row(i, id)).getText().toString();
	}

	/** A finger drag, up (dy < 0) to scroll or down to pull; the looper is not run. */
	void drag(int dy) {
		View root = main.getFragmentManager().findFragmentById(R.id.fragment_content).getView();
		long t = SystemClock.uptimeMillis();
		// Down at y 300, then five moves 10 ms apart of dy/5 each, and up at 300 + dy; for dy =
		// -200 the moves reach 260, 220, 180, 140 and 100.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int i = 1; i <= 5; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 300 + dy * i / 5, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 300 + dy, 0));
	}
}
