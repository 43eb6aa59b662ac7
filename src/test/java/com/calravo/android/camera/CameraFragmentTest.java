/*
 * Exercises the photo-sharing flow. Tab 3 asks for a camera capture, the test writes a JPEG with a
 * chosen EXIF orientation into the requested file and answers RESULT_OK, and CameraFragment shows
 * a scaled preview whose price and caption are then shared. setUp registers a poster, writes their
 * identity into the UserData preferences, follows SplashScreen to MainActivity and waits for the
 * home feed. The tests check preview sizes, stored posts, followers' feeds and Facebook
 * publishing. They also check that a failure, a missing photo or leaving early leaves the app
 * usable.
 */
package com.calravo.android.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.calravo.android.Harness;
import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.models.User;
import com.calravo.android.homefeed.HomeFragment;
import com.calravo.android.login.SplashScreen;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Photo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

	private MainActivity main;
	/**
	 * Registration answer of the posting user; the same ids are written into UserData.
	 */
	private JSONObject poster;

	@Before
	public void setUp() throws Exception {
		Harness.apiBase();
		String username = Harness.unique("snap");
		poster = Harness.register(username, "secret1");
		// Written before the splash is built so that it finds this user's name, ids and currency.
		// commit is synchronous, so the values are stored before the build.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0).edit().putString("name", "Name " + username)
				.putString("username", username).putString("userid", poster.getString("user_id"))
				.putString("useruid", poster.getString("user_uid")).putString("setCurrency", "USD").commit();
		main = (MainActivity) Harness.follow(Robolectric.buildActivity(SplashScreen.class).setup().get());
		Harness.waitFor(homeLoaded());
	}

	/** The home feed has answered and its progress display has stopped. */
	private Callable<Boolean> homeLoaded() {
		return new Callable<Boolean>() {
			public Boolean call() {
				View home = main.getFragmentManager().findFragmentById(R.id.fragment_content).getView();
				// Loaded means the footer exists and reads ...Results loaded. and the static
				// progress bar is not VISIBLE. A view that is still null counts as not loaded.
				return home != null && home.findViewById(R.id.home_footer_lbl) != null
						&& ((TextView) home.findViewById(R.id.home_footer_lbl)).getText().toString().endsWith("Results loaded.")
						&& MainActivity.progressBar.getVisibility() != View.VISIBLE;
			}
		};
	}

	/** Runs the main looper one task at a time (answers arrive from other threads) until the share button reads text. */
	private void stepUntil(Button share, String text) throws Exception {
		// Running one task at a time lets the test see the button's passing texts, which running
		// everything at once could skip. When idle, the loop sleeps so other threads can post
		// work, and it gives up after 15 seconds.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 15000;
		while (!text.contentEquals(share.getText())) {
			assertTrue("timed out waiting for " + text, System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
	}

	/** Taps tab 3 and plays the camera: a w x h JPEG with the given EXIF orientation, answered RESULT_OK. */
	private CameraFragment takePhoto(int w, int h, int orientation) throws Exception {
		main.findViewById(R.id.tab3).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		// Request code 1 is also the code MainScreenTest uses when it delivers its photo through
		// onActivityResult.
		assertEquals(1, asked.requestCode);
		File file = new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The output name must match IMG_, eight digits, _, six digits, _, anything and .jpg.
		assertTrue(file.getName(), file.getName().matches("IMG_\\d{8}_\\d{6}_.*\\.jpg"));
		assertTrue(Harness.photo("camera.jpg", w, h).renameTo(file));
		// The orientation tag is written after the move so that the app reads it from the file it
		// asked for.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
		Harness.settle(50);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast must ask the media scanner to index exactly this file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
		assertEquals(Uri.fromFile(file), sent.get(sent.size() - 1).getData());
		return (CameraFragment) main.getFragmentManager().findFragmentById(R.id.fragment_content);
	}

	private static String shownSize(CameraFragment camera) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) camera.getView().findViewById(R.id.camera_image)).getDrawable()).getBitmap();
		return shown.getWidth() + "x" + shown.getHeight();
	}

	private Button fillIn(CameraFragment camera, String price, String caption) {
		((EditText) camera.getView().findViewById(R.id.camera_price)).setText(price);
		((EditText) camera.getView().findViewById(R.id.camera_caption)).setText(caption);
		Button share = (Button) camera.getView().findViewById(R.id.camera_share);
		share.performClick();
		return share;
	}

	@Test
	public void sharePhotoReachesProfileAndFollowersFeed() throws Exception {
		JSONObject fan = Harness.register(Harness.unique("fan"), "secret1");
		Harness.call("followuser", "user_uid", fan.getString("user_uid"), "following_user_uid", poster.getString("user_uid"));
		CameraFragment camera = takePhoto(1600, 1200, ExifInterface.ORIENTATION_ROTATE_90);
		// 1600x1200 turned 90 degrees is 1200x1600. Scaled to 800 wide, the height is
		// 1600*800/1200 = 1066.67, kept as 1066.
		assertEquals("800x1066", shownSize(camera));

		View form = camera.getView();
		Button share = fillIn(camera, "250", "Sunset bike");
		// While the post saves, the share button and every field must read disabled.
		stepUntil(share, "Saving Post...");
		assertFalse(share.isEnabled());
		assertFalse(form.findViewById(R.id.camera_price).isEnabled());
		assertFalse(form.findViewById(R.id.camera_caption).isEnabled());
		assertFalse(form.findViewById(R.id.camera_facebook).isEnabled());
		Harness.waitFor(homeLoaded());
		// Success returns to Home with tab 1's selected icon.
		assertEquals(R.drawable.tab1_selected, shadowOf(((ImageView) main.findViewById(R.id.tab1_icon)).getDrawable()).getCreatedFromResId());

		// The poster's newest post carries the shared price, caption and preview size, and it is
		// also first in the fan's followers feed.
		JSONObject post = Harness.call("getpostsbyuserid", "user_id", poster.getString("user_id"), "page", "1").getJSONArray("data").getJSONObject(0);
		assertEquals("250 Sunset bike 800x1066", post.getString("price") + " " + post.getString("post_comment") + " "
				+ post.getString("photo_width") + "x" + post.getString("photo_height"));
		JSONObject feed = Harness.call("getpostsoffollowers", "user_id", fan.getString("user_id"), "page", "1").getJSONArray("data").getJSONObject(0);
		assertEquals(post.getString("post_uid"), feed.getString("post_uid"));
	}

	@Test
	public void shareToFacebookSignsInAndPublishes() throws Exception {
		CameraFragment camera = takePhoto(1200, 900, ExifInterface.ORIENTATION_NORMAL);
		final Switch facebook = (Switch) camera.getView().findViewById(R.id.camera_facebook);
		// With facebook.login.refuse set, sign-in is refused and the switch goes back off. The
		// property is cleared in finally so that the second tap can sign in.
		System.setProperty("facebook.login.refuse", "true");
		try {
			facebook.performClick();
			Harness.settle(100);
			assertFalse(facebook.isChecked());
		} finally {
			System.clearProperty("facebook.login.refuse");
		}

		facebook.performClick();
		Harness.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Polls until the poster's account is found by User.facebookID, which shows the id
				// has reached the server.
				JSONArray found = Harness.call("getregisteredfacebookfriends", "facebook_id", "0", "facebook_friends",
						"[" + User.facebookID + "]").getJSONArray("data");
				for (int i = 0; i < found.length(); i++) {
					if (found.getJSONObject(i).getString("user_id").equals(poster.getString("user_id"))) {
						return true;
					}
				}
				return false;
			}
		});
		assertEquals("100000000000101", User.facebookID);
		assertTrue(facebook.isChecked());

		// Counted before the failing share so the check below proves a failed insertpost published
		// nothing to Facebook.
		int published = SimpleFacebook.getPublishedPhotos().size();
		Harness.fail("insertpost");
		try {
			stillOnForm(camera, fillIn(camera, "40", "Old lamp"));
		} finally {
			Harness.fail();
		}
		assertEquals(published, SimpleFacebook.getPublishedPhotos().size());
		Button share = fillIn(camera, "40", "Old lamp");
		stepUntil(share, "Sending To Facebook...");
		Harness.waitFor(homeLoaded());
		Photo photo = SimpleFacebook.getPublishedPhotos().get(published);
		// 1200x900 unturned, scaled to 800 wide, gives 800x600. That image is sent with the
		// caption as its name.
		assertEquals("Old lamp 800x600", photo.getName() + " " + photo.getImage().getWidth() + "x" + photo.getImage().getHeight());
		assertEquals("Old lamp", Harness.call("getpostsbyuserid", "user_id", poster.getString("user_id"), "page", "1")
				.getJSONArray("data").getJSONObject(0).getString("post_comment"));
	}

	/** After the looper has run a while, the form is still shown and ready for another try. */
	private void stillOnForm(CameraFragment camera, Button share) throws Exception {
		Harness.settle(300);
		assertSame(camera, main.getFragmentManager().findFragmentById(R.id.fragment_content));
		// Share true means the label is back to Share and the button is enabled.
		assertEquals("Share true", share.getText() + " " + share.isEnabled());
		assertEquals(View.INVISIBLE, MainActivity.progressBar.getVisibility());
	}

	@Test
	public void failedUploadOrNoPhotoPostsNothing() throws Exception {
		CameraFragment camera = takePhoto(640, 480, ExifInterface.ORIENTATION_NORMAL);
		Harness.fail("insertpost");
		try {
			stillOnForm(camera, fillIn(camera, "30", "Lamp"));
		} finally {
			Harness.fail();
		}
		main.displayView(3); // the Share screen with no photo
		main.getFragmentManager().executePendingTransactions();
		camera = (CameraFragment) main.getFragmentManager().findFragmentById(R.id.fragment_content);
		// Without a photo, tapping Share sends nothing and the form stays as it was.
		stillOnForm(camera, fillIn(camera, "30", "Lamp"));
		// Only the first share reached the stand-in; its answer alone was made to fail.
		assertEquals(1, Harness.call("getpostsbyuserid", "user_id", poster.getString("user_id"), "page", "1").getJSONArray("data").length());
	}

	@Test
	public void shareAnsweredAfterLeavingTheFormDoesNotCrash() throws Exception {
		for (boolean failing : new boolean[] { false, true }) {
			// takePhoto then fillIn taps Share, and Activity.onBackPressed is called directly so
			// the form is left before the answer arrives.
			Harness.answerAfterLeaving("insertpost", failing, () -> fillIn(takePhoto(640, 480, ExifInterface.ORIENTATION_NORMAL), "30", "Lamp"), () -> {
				Shadow.directlyOn(main, Activity.class, "onBackPressed");
				Harness.settle(100);
			});
		}
	}

	@Test
	public void photoIsTurnedByExifAndScaledTo800Wide() throws Exception {
		// A large unturned photo is sampled down, a small one turned by 270 is scaled up.
		assertEquals("800x600", shownSize(takePhoto(2400, 1800, ExifInterface.ORIENTATION_NORMAL)));
		// 2400x1800 unturned gives 800x600. 640x480 turned 270 degrees is 480x640, so 800 wide
		// gives 640*800/480 = 1066.67, kept as 1066.
		assertEquals("800x1066", shownSize(takePhoto(640, 480, ExifInterface.ORIENTATION_ROTATE_270)));
	}
}
