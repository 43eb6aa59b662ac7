/*
 * Stand-in written for this project because the real library (Simple Facebook, over the Facebook
 * SDK) can't be had here. It holds only what the app uses, plus getPublishedPhotos for tests.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.Session;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnActionListener;
import com.sromku.simple.fb.listeners.OnFriendsListener;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Facebook sign-in and Graph service, played on this machine. The account it signs in is
 * described by a JSON file: the class path resource facebook-account.json, or the file named by
 * the system property facebook.account. Its fields are id, first_name, middle_name, last_name,
 * name, email, picture (a URL, an image on the class path, or "") and friends ([{id, name}, ...]). The file is read on every
 * request, so a changed file is seen at once.
 *
 * Settings (system properties, read on every login):
 *  - facebook.login.refuse=true: login answers onFail.
 *
 * Every callback is posted to the main looper, as an answer from the network would come; the
 * state change (a session opened or closed) happens before the call returns.
 */
public class SimpleFacebook {

	private static final String TAG = "SimpleFacebook";

	private static final String ACCOUNT_PROPERTY = "facebook.account";
	private static final String REFUSE_PROPERTY = "facebook.login.refuse";
	private static final String ACCOUNT_RESOURCE = "facebook-account.json";

	private static SimpleFacebook sInstance;
	private static final List<Photo> sPublishedPhotos = Collections.synchronizedList(new ArrayList<Photo>());
	private static final AtomicLong sNextPhotoId = new AtomicLong(1000000001L);

	private SimpleFacebook() {
	}

	/**
	 * The Activity is only checked for null and is never kept, while the library keeps it to open
	 * its sign-in screens.
	 */
	public static synchronized SimpleFacebook getInstance(Activity activity) {
		if (activity == null) {
			throw new IllegalArgumentException("SimpleFacebook needs an Activity");
		}
		if (sInstance == null) {
			sInstance = new SimpleFacebook();
		}
		return sInstance;
	}

	/**
	 * @return the photos published so far in this process, oldest first
	 */
	public static List<Photo> getPublishedPhotos() {
		synchronized (sPublishedPhotos) {
			return Collections.unmodifiableList(new ArrayList<Photo>(sPublishedPhotos));
		}
	}

	/**
	 * Signs in the account of the account file: opens an active Session and answers onLogin,
	 * unless a setting refuses the sign-in.
	 */
	public void login(final OnLoginListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onThinking();
			}
		});

		if (Boolean.getBoolean(REFUSE_PROPERTY)) {
			closeActiveSession();
			post(new Runnable() {
				@Override
				public void run() {
					listener.onFail("Facebook refused the sign-in");
				}
			});
			return;
		}

		try {
			JSONObject account = readAccount();
			String userId = account.optString("id", "");
			if (userId.length() == 0) {
				throw new JSONException("The account has no id");
			}
			Session session = Session.getActiveSession();
			// No permissions are ever requested, so the user can never decline them. As a result,
			// login never calls onNotAcceptingPermissions here, unlike the library, which calls it
			// when requested permissions are turned down.
			if (session == null || !userId.equals(session.getUserId())) {
				Session.openActiveSession(userId);
			}
			Log.i(TAG, "Signed in as " + userId);
			post(new Runnable() {
				@Override
				public void run() {
					listener.onLogin();
				}
			});
		} catch (final Exception e) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onException(e);
				}
			});
		}
	}

	/**
	 * Signs out: the active Session ends and onLogout follows.
	 */
	public void logout(final OnLogoutListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onThinking();
			}
		});
		try {
			closeActiveSession();
			post(new Runnable() {
				@Override
				public void run() {
					listener.onLogout();
				}
			});
		} catch (final RuntimeException e) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onException(e);
				}
			});
		}
	}

	/**
	 * Ends the active Session, if any, without a listener.
	 */
	public void clean() {
		closeActiveSession();
	}

	/**
	 * Answers the signed-in user with the requested fields. A requested field the account does not
	 * have is left out of the answer (null in the Profile).
	 */
	public void getProfile(final Profile.Properties properties, final OnProfileListener listener) {
		Log.i(TAG, "GET me?fields=" + properties);
		try {
			JSONObject account = readSignedInAccount();
			JSONObject answer = new JSONObject();
			Iterator<String> fields = account.keys();
			while (fields.hasNext()) {
				String field = fields.next();
				if (properties.contains(field)) {
					answer.put(field, account.get(field));
				}
			}
			// A picture named without a scheme is an image on the class path beside the account file.
			String picture = answer.optString("picture", "");
			java.net.URL pictureURL = picture.contains("://") ? null : SimpleFacebook.class.getClassLoader().getResource(picture);
			if (picture.length() > 0 && pictureURL != null && "file".equals(pictureURL.getProtocol())) {
				answer.put("picture", "file://" + new java.io.File(pictureURL.toURI()).getAbsolutePath());
			}
			final Profile profile = Profile.create(answer);
			post(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(profile);
				}
			});
		} catch (Exception e) {
			fail(listener, e);
		}
	}

	/**
	 * Answers the signed-in user's friends, each a Profile with id and name.
	 */
	public void getFriends(final OnFriendsListener listener) {
		Log.i(TAG, "GET me/friends");
		try {
			JSONObject account = readSignedInAccount();
			JSONArray friendsArray = account.optJSONArray("friends");
			final List<Profile> friends = new ArrayList<Profile>();
			if (friendsArray != null) {
				for (int i = 0; i < friendsArray.length(); i++) {
					JSONObject friend = friendsArray.getJSONObject(i);
					JSONObject answer = new JSONObject();
					answer.put(Profile.Properties.ID, friend.get(Profile.Properties.ID));
					if (friend.has(Profile.Properties.NAME)) {
						answer.put(Profile.Properties.NAME, friend.get(Profile.Properties.NAME));
					}
					friends.add(Profile.create(answer));
				}
			}
			post(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(friends);
				}
			});
		} catch (Exception e) {
			fail(listener, e);
		}
	}

	/**
	 * Publishes the photo for the signed-in user: it is kept (see getPublishedPhotos) and answered
	 * with its new id.
	 */
	public void publish(Photo photo, final OnPublishListener listener) {
		Log.i(TAG, "POST me/photos");
		try {
			readSignedInAccount();
			if (photo == null || photo.getImage() == null) {
				throw new IllegalArgumentException("The photo has no image");
			}
			sPublishedPhotos.add(photo);
			final String id = String.valueOf(sNextPhotoId.getAndIncrement());
			post(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(id);
				}
			});
		} catch (Exception e) {
			fail(listener, e);
		}
	}

	/**
	 * Takes an activity result that may belong to the sign-in. This stand-in signs in without
	 * starting an activity, so no result is its own; it answers false and leaves the result to the
	 * caller.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Result " + requestCode + " (" + resultCode + ") of "
				+ (activity != null ? activity.getClass().getSimpleName() : "no activity")
				+ " is not a sign-in result");
		return false;
	}

	private static void closeActiveSession() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
	}

	/**
	 * Any exception from getProfile, getFriends or publish reaches the listener as an onFail
	 * reason, where the library's listener would also have onException.
	 */
	private static void fail(final OnActionListener<?> listener, Exception e) {
		final String reason = e.getMessage() != null ? e.getMessage() : e.toString();
		Log.w(TAG, "Request failed: " + reason);
		post(new Runnable() {
			@Override
			public void run() {
				listener.onFail(reason);
			}
		});
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/**
	 * @return the account, if it is the one the active Session was opened for
	 */
	private static JSONObject readSignedInAccount() throws IOException, JSONException {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			throw new IllegalStateException("Not signed in to Facebook");
		}
		JSONObject account = readAccount();
		if (!account.optString("id", "").equals(session.getUserId())) {
			throw new IllegalStateException("The session belongs to another account; sign in again");
		}
		return account;
	}

	private static JSONObject readAccount() throws IOException, JSONException {
		String path = System.getProperty(ACCOUNT_PROPERTY);
		InputStream in;
		String source;
		if (path != null && path.length() > 0) {
			in = new FileInputStream(path);
			source = path;
		} else {
			in = SimpleFacebook.class.getClassLoader().getResourceAsStream(ACCOUNT_RESOURCE);
			source = ACCOUNT_RESOURCE;
			if (in == null) {
				throw new FileNotFoundException("No " + ACCOUNT_RESOURCE + " on the class path");
			}
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, read);
			}
			return new JSONObject(bytes.toString("UTF-8"));
		} catch (JSONException e) {
			throw new JSONException("The account file " + source + " is not valid JSON: " + e.getMessage());
		} finally {
			in.close();
		}
	}
}
