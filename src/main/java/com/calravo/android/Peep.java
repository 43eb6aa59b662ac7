/*
 * Sets up app-wide state that the screens rely on. onCreate initialises the shared ImageLoader
 * with memory and disk caching. refreshRegistrationID gets a push registration id on a worker
 * thread, then returns to the main thread, where the id is posted to the API together with the
 * signed-in User.userid. convertDpToPixel is a separate helper for sizing views from dp. Sending
 * reads the static User fields, so an id reaches the server only after a sign-in has filled
 * User.userid.
 */
package com.calravo.android;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.calravo.android.components.models.User;
import com.calravo.android.components.network.PeepAPI;

import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The application (named in the manifest). Starts the image loader once for the whole app, and
 * registers the device for push messages so the API knows where to send them.
 */
public class Peep extends Application {

	/**
	 * Sender id handed to GoogleCloudMessaging.register.
	 */
	public static final String SENDER_ID = "000000000000";

	private static final String TAG = "Peep";

	/**
	 * Replaced by a new PeepAPI on every send, so it only refers to the most recent one; all of
	 * them share PeepAPI's static client.
	 */
	private PeepAPI api;

	@Override
	public void onCreate() {
		// The framework requires the superclass call before anything else in onCreate.
		super.onCreate();

		// Every screen calls ImageLoader.getInstance().displayImage, which throws until init has
		// run. Images are kept in memory and on disk so lists scroll without reloading them.
		if (!ImageLoader.getInstance().isInited()) {
			// These options become the defaults for every displayImage call that passes none of
			// its own.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
					.defaultDisplayImageOptions(options)
					.build();

			// The isInited check above keeps a second init from ever reaching the shared
			// singleton.
			ImageLoader.getInstance().init(config);
		}
	}

	/**
	 * Converts dp to pixels for the given context's screen, e.g. 60dp at 480dpi gives 180px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// 160 dpi is Android's baseline density, where one dp is one pixel; at 240 dpi the factor
		// is 1.5, so 10dp becomes 15px.
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * Registers with the push service on a background thread (register blocks), then sends the
	 * registration id to the API as "updateregistrationid" from the main thread, whose looper the
	 * response handler needs. Nothing is sent while no user is signed in.
	 */
	public void refreshRegistrationID() {
		// The Handler is bound to the main looper explicitly, so refreshRegistrationID can be
		// called from any thread.
		final Handler mainHandler = new Handler(Looper.getMainLooper());

		new Thread(new Runnable() {
			@Override
			public void run() {
				final String registrationID;
				try {
					// Peep.this gives the application context, which outlives every activity.
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(Peep.this);
					// register blocks on network I/O, which is why all of this runs on the worker
					// thread and never on the main thread.
					registrationID = gcm.register(SENDER_ID);
				} catch (IOException e) {
					Log.i(TAG, "Push registration failed: " + e.getMessage());
					// After a failure nothing is posted and nothing retries; only a later call to
					// refreshRegistrationID tries again.
					return;
				}

				Log.i(TAG, "Push registration id: " + registrationID);

				// Only the id crosses to the main thread, where the request and its handler are
				// created.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						sendRegistrationID(registrationID);
					}
				});
			}
		}, "PeepRegistration").start();
	}

	private void sendRegistrationID(String registrationID) {
		// A null or empty userid counts as signed out, and a null id is never sent.
		if (User.userid == null || User.userid.length() == 0 || registrationID == null) {
			Log.i(TAG, "No signed-in user, registration id not sent.");
			return;
		}

		RequestParams params = new RequestParams();
		params.put("user_id", User.userid);
		params.put("registration_id", registrationID);

		// A new PeepAPI per call costs little, because the HTTP client is static and shared.
		api = new PeepAPI();
		api.postTo("updateregistrationid", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// The super calls keep the library's default handling before the log line.
				super.onSuccess(statusCode, headers, response);
				Log.i(TAG, "Registration id sent: " + response.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable e) {
				super.onFailure(statusCode, headers, responseBody, e);
				Log.i(TAG, "Registration id not sent. Status Code: " + statusCode + "    :    " + responseBody);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, e, errorResponse);
				Log.i(TAG, "Registration id not sent. Status Code: " + statusCode + "    :    " + errorResponse);
			}
		});
	}
}
