/*
 * Exercises sign-up, sign-in, avatar picking and sign-out through real activities under
 * Robolectric, with the server reached through Harness. setUp clears the "UserData" preferences,
 * so the splash screen always starts at sign-in. openForm walks from splash to login to the
 * filled-in email registration form, and tests follow the activities each screen starts.
 * Assertions check the saved state (preferences, the static User fields, profile data on the
 * server) and also which screen the splash would open next, since that choice rests on what was
 * saved. The Facebook test points the "facebook.account" system property at a JSON file, and
 * tearDown clears that property so no other test sees the account.
 */
package com.calravo.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.calravo.android.Harness;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.models.User;
import com.calravo.android.homefeed.HomeFragment;
import com.calravo.android.profile.ProfileCropperActivity;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The preferences file the app saves the signed-in user to and the splash screen reads.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Harness.apiBase();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0);
		// Without this, a user saved by an earlier test would send the splash straight to main.
		prefs.edit().clear().commit();
	}

	@After
	public void tearDown() {
		// Runs after every test, so the Facebook account file is seen only by the test that set
		// it.
		System.clearProperty("facebook.account");
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static Activity openForm(String username) {
		// With no saved user the splash starts the login activity, which follow builds.
		Activity login = Harness.follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
		// The email sign-up button starts the registration form, which follow builds in turn.
		login.findViewById(R.id.login_register_email).performClick();
		Activity form = Harness.follow(login);
		type(form, R.id.register_email_fullname, "Kim Oak");
		type(form, R.id.register_email_email, username + "@example.com");
		type(form, R.id.register_email_username, username);
		type(form, R.id.register_email_password, "pw");
		return form;
	}

	private static String startedClass(final Activity from) throws Exception {
		// Sign-up answers asynchronously, so this waits for a started activity; peek leaves it
		// queued, and get then takes it off.
		Harness.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	private static String splashTarget() {
		// A fresh splash reads the saved preferences as it is set up, so the class it starts tells
		// whether a user is saved.
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	/** Register through the form (user saved, splash goes to main), sign in: wrong password refused, right one opens the empty home feed. */
	@Test
	public void registerThenSignIn() throws Exception {
		String name = Harness.unique("re");
		Activity form = openForm(name);
		form.findViewById(R.id.register_email_save_button).performClick();
		// A successful sign-up starts main.
		assertEquals(MainActivity.class.getName(), startedClass(form));
		JSONObject user = Harness.call("loginuser", "username", name, "password", "pw");
		// Joining the five saved preferences compares them all at once; the currency is saved as
		// USD when none was chosen.
		assertEquals("Kim Oak" + name + user.getString("user_id") + user.getString("user_uid") + "USD", prefs.getString("name", "")
				+ prefs.getString("username", "") + prefs.getString("userid", "") + prefs.getString("useruid", "") + prefs.getString("setCurrency", ""));
		assertEquals(MainActivity.class.getName(), splashTarget());
		// Cleared, so that the sign-in below has to save the user again.
		prefs.edit().clear().commit();

		// Built directly rather than through the splash screen, since only the sign-in screen is
		// under test here.
		final Activity login = Robolectric.buildActivity(AppLoginActivity.class).setup().get();
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, "wrong");
		login.findViewById(R.id.login_signin).performClick();
		// A wrong password is answered with a dialog, and nothing is started.
		Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Login failed. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		type(login, R.id.login_password, "pw");
		login.findViewById(R.id.login_signin).performClick();
		Harness.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		final MainActivity main = (MainActivity) Harness.follow(login);
		// The new account follows no one, so the feed is empty and the browse button shows once it
		// has loaded.
		Harness.waitFor(() -> main.findViewById(R.id.home_browse_peeps).getVisibility() == View.VISIBLE);
		// Signing in fills the static User fields, and the feed's list shows the zero count.
		assertTrue(name.equals(User.username) && Harness.texts(main.findViewById(R.id.home_listview)).contains("0 Results loaded."));
		// Sign-in saved the user too, so the splash goes to main again.
		assertEquals(MainActivity.class.getName(), splashTarget());
	}

	/** A taken username: the server's message in the "Alert" dialog, the form stays, Sign-up enabled again. */
	@Test
	public void takenUsernameKeepsForm() throws Exception {
		String taken = Harness.unique("rt");
		// Registered before the form is filled, so the form's username is already taken.
		Harness.register(taken, "x");
		Activity form = openForm(taken);
		form.findViewById(R.id.register_email_save_button).performClick();
		Harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's title and message are joined to check both at once.
		assertEquals("Alert: The username " + taken + " is already taken.", shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
		// Nothing is started, so the form stays on screen.
		assertNull(shadowOf(form).getNextStartedActivity());
		// The Sign Up button is enabled again, so the user can change the name and retry.
		assertTrue(form.findViewById(R.id.register_email_save_button).isEnabled());
	}

	/** Avatar: dialog -> camera (71) / library (100) -> cropper (111) -> avatar view; sign-up uploads the cropped avatar. */
	@Test
	public void avatarWhileRegistering() throws Exception {
		String name = Harness.unique("ra");
		// A 640 by 480 picture file that both the camera and the library answers point to.
		File photo = Harness.photo("pick.jpg", 640, 480);
		Activity form = openForm(name);

		form.findViewById(R.id.register_email_take_avatar_button).performClick();
		// Idling the main looper lets the dialog fragment attach, so its view exists.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) form.getFragmentManager().findFragmentByTag("avatarDialog");
		assertEquals("[Camera, Photo Library, Cancel]", Harness.texts(dialog.getView()).toString());
		dialog.getView().findViewById(R.id.dialog_camera).performClick();
		IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(71, camera.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A camera answer carrying a file URI goes straight to the cropper, request 111.
		shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertEquals(111, shadowOf(form).getNextStartedActivityForResult().requestCode);
		// A camera given no output location answers with a thumbnail and no URI; the thumbnail is cropped.
		shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		// The thumbnail is written to a file whose path goes to the cropper as "imagePath"; it
		// keeps its 160 by 120 size.
		BufferedImage thumbnail = ImageIO.read(new File(shadowOf(form).getNextStartedActivityForResult().intent.getStringExtra("imagePath")));
		assertEquals("160x120", thumbnail.getWidth() + "x" + thumbnail.getHeight());

		form.findViewById(R.id.register_email_take_avatar_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (DialogFragment) form.getFragmentManager().findFragmentByTag("avatarDialog");
		dialog.getView().findViewById(R.id.dialog_library).performClick();
		IntentForResult library = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(100, library.requestCode);
		// A picked document with no file path behind it: nothing to crop, and the cursor is closed.
		RoboCursor none = new RoboCursor();
		// The cursor has the DATA column but no rows, so no path can be found for the URI.
		none.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		Uri document = Uri.parse("content://com.example.documents/image/7");
		shadowOf(form.getContentResolver()).setCursor(document, none);
		// Cleared, so that a null next activity proves the answer started nothing.
		shadowOf(form).clearNextStartedActivities();
		shadowOf(form).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(document));
		assertTrue(shadowOf(form).getNextStartedActivity() == null && none.isClosed());
		// A file URI gives its path to the cropper unchanged.
		shadowOf(form).receiveResult(library.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(111, crop.requestCode);
		assertEquals(photo.getPath(), crop.intent.getStringExtra("imagePath"));

		// The cropper is built with the same intent the form started it with.
		Activity cropper = Robolectric.buildActivity(ProfileCropperActivity.class, crop.intent).setup().get();
		cropper.findViewById(R.id.profile_cropper_crop_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		Intent cropped = shadowOf(cropper).getResultIntent();
		Bitmap avatar = cropped.getParcelableExtra("CroppedAvatarBitmap");
		// Cropping the 640 by 480 photo gives a 200 by 200 avatar.
		assertEquals("200x200", avatar.getWidth() + "x" + avatar.getHeight());
		shadowOf(form).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
		// The form shows the very bitmap the cropper returned.
		assertEquals(avatar, ((BitmapDrawable) ((ImageView) form.findViewById(R.id.register_email_avatar)).getDrawable()).getBitmap());

		// Clears the cropper intents still queued, so startedClass sees main.
		shadowOf(form).clearNextStartedActivities();
		form.findViewById(R.id.register_email_save_button).performClick();
		assertEquals(MainActivity.class.getName(), startedClass(form));
		// The server keeps the uploaded avatar at the cropped 200 by 200 size.
		String url = Harness.call("getprofileinfo", "username", name).getJSONObject("data").getString("aws_url_profile");
		BufferedImage uploaded = ImageIO.read(new URL(url));
		assertEquals("200x200", uploaded.getWidth() + "x" + uploaded.getHeight());
	}

	/** Signed up, but the avatar upload fails: the feed opens all the same. */
	@Test
	public void avatarUploadFailureStillOpensTheFeed() throws Exception {
		RegisterEmailActivity form = (RegisterEmailActivity) openForm(Harness.unique("ru"));
		// Hands the form an avatar by calling onActivityResult directly with the cropper's request
		// code, without going through the picker.
		form.onActivityResult(111, Activity.RESULT_OK, new Intent().putExtra("CroppedAvatarBitmap", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		// Makes the avatar upload fail; the finally block resets this, so later tests are not
		// affected.
		Harness.fail("uploadprofilephoto");
		try {
			form.findViewById(R.id.register_email_save_button).performClick();
			assertEquals(MainActivity.class.getName(), startedClass(form));
		} finally {
			Harness.fail();
		}
	}

	/** Facebook: sign in, profile prefills the form, sign-up sends the Facebook id and uploads the picture; drawer row 6 closes the session. */
	@Test
	public void registerWithFacebookThenFacebookSignOut() throws Exception {
		// nanoTime gives an id that is unique to this run, so the facebook_id that loginuser
		// returns can only come from this sign-up.
		String fbId = String.valueOf(System.nanoTime());
		// The profile picture is a file on the same server, its URL made from apiBase with "/api/"
		// replaced.
		String picture = Harness.apiBase().replace("/api/", "/files/avatar-default.png");
		File account = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fb.json");
		Files.write(account.toPath(), new JSONObject().put("id", fbId).put("name", "Fay Bell").put("email", "fay@example.com")
				.put("picture", picture).toString().getBytes("UTF-8"));
		// Read by the Facebook sign-in path in place of a real account.
		System.setProperty("facebook.account", account.getPath());

		Activity login = Harness.follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
		login.findViewById(R.id.login_register_facebook).performClick();
		// The Facebook sign-in finishes asynchronously before the form is started.
		Harness.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		final Activity form = Harness.follow(login);
		// Name and email come from the profile; username and password show only their bracketed
		// hints.
		assertEquals("[Fay Bell, fay@example.com, [Username], [Password], Sign Up]", Harness.texts(form.findViewById(R.id.register_email_view)).toString());
		final ImageView avatar = (ImageView) form.findViewById(R.id.register_email_avatar);
		// Waits until the avatar is no longer the placeholder, that is, until the profile picture
		// has been downloaded and shown.
		Harness.waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.avatar_placeholder);
		Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();

		String name = Harness.unique("rf");
		type(form, R.id.register_email_username, name);
		type(form, R.id.register_email_password, "pw");
		form.findViewById(R.id.register_email_save_button).performClick();
		assertEquals(MainActivity.class.getName(), startedClass(form));
		assertEquals(fbId, Harness.call("loginuser", "username", name, "password", "pw").getString("facebook_id"));
		String url = Harness.call("getprofileinfo", "username", name).getJSONObject("data").getString("aws_url_profile");
		BufferedImage uploaded = ImageIO.read(new URL(url));
		// The picture is uploaded as a new file: its URL differs from the source picture, and its
		// size matches the bitmap shown on the form.
		assertTrue(url, !url.equals(picture) && uploaded.getWidth() == shown.getWidth() && uploaded.getHeight() == shown.getHeight());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Session.getActiveSession().isOpened());
		// Drawer row 6 closes the Facebook session but leaves main running on the home feed.
		Harness.drawerRow(main, 6);
		assertNull(Session.getActiveSession());
		assertTrue(!main.isFinishing() && main.getFragmentManager().findFragmentById(R.id.fragment_content) instanceof HomeFragment);
	}

	/** Drawer row 0 clears User and the preferences and opens sign-in; splash then goes to sign-in. */
	@Test
	public void signOut() throws Exception {
		MainActivity main = Harness.signIn(Harness.register(Harness.unique("so"), "pw"));
		Harness.drawerRow(main, 0);
		// All the static User fields are emptied.
		assertEquals("", User.name + User.username + User.userid + User.useruid + User.currency);
		// The "x" defaults make the check stricter: an empty result shows that each key is stored
		// as an empty string rather than removed.
		assertEquals("", prefs.getString("name", "x") + prefs.getString("username", "x") + prefs.getString("userid", "x")
				+ prefs.getString("useruid", "x") + prefs.getString("setCurrency", "x"));
		// Sign-out starts the sign-in screen and finishes main.
		assertEquals(AppLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertEquals(AppLoginActivity.class.getName(), splashTarget());
	}
}
