package com.calravo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.api.ApiServer;

/** Test helper: starts the API stand-in once, points Settings at it, and runs the app's looper. */
public class Harness {

	/** Starts the stand-in on a free port of this machine unless one already runs; call before Settings loads. */
	public static synchronized String apiBase() {
		if (System.getProperty("peep.api.domain") == null) {
			ApiServer server = ApiServer.start(0);
			System.setProperty("peep.api.domain", server.getBaseUrl());
			System.setProperty("peep.photo.upload", server.getBaseUrl() + "uploadprofilephoto/");
		}
		return System.getProperty("peep.api.domain");
	}

	/** Runs the main looper until the condition holds (the app's HTTP answers arrive from other threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Lets pending answers arrive and the looper run for a while. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Posts form fields to the stand-in directly, as a second user of the service would. */
	public static JSONObject call(String name, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(apiBase() + name).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return new JSONObject(read(c.getInputStream()));
	}

	/** Registers a new user on the stand-in; answers its registeruser result (user_id, user_uid, username). */
	public static JSONObject register(String username, String password) throws Exception {
		return call("registeruser", "name", "Name " + username, "email", username + "@example.com", "username", username,
				"password", password, "facebook_id", "");
	}

	/** A unique user name, so tests sharing one stand-in do not meet. */
	public static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			bytes.write(b, 0, n);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	/** Every text shown in the view tree, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof TextView && ((TextView) view).getHint() != null) {
			texts.add("[" + ((TextView) view).getHint() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Starts the activity the given one started last, as the system would, and answers it. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A real image file of the given size, as a camera or gallery would leave it. */
	public static File photo(String name, int width, int height) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.ORANGE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		javax.imageio.ImageIO.write(image, "jpg", file);
		return file;
	}
}
