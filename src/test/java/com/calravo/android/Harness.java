/*
 * Test support for Robolectric tests of the app against a local ApiServer. apiBase starts the
 * server and publishes its address in system properties. fail, hold and unreadable alter answers
 * inside PeepAPI's real HTTP client through one response interceptor. runLooper, waitFor, settle
 * and frames pump the main thread, so answers delivered on HTTP threads reach the screens. The
 * static state is shared by every test in the class loader, so fail() and release() must reset it;
 * answerAfterLeaving does so. Other helpers drive input, create data straight on the server and
 * read the screen.
 */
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.calravo.android.components.network.PeepAPI;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import stubs.api.ApiServer;

/** Test helper: starts the API stand-in once, points Settings at it, and runs the app's looper. */
public class Harness {

	/** Starts the stand-in on a free port of this machine unless one already runs; call before Settings loads. */
	public static synchronized String apiBase() {
		// The system property doubles as the already-started flag, so later calls reuse the same
		// server.
		if (System.getProperty("peep.api.domain") == null) {
			ApiServer server = ApiServer.start(0);
			System.setProperty("peep.api.domain", server.getBaseUrl());
			// The upload address is derived from the same base, so both point at one server.
			System.setProperty("peep.photo.upload", server.getBaseUrl() + "uploadprofilephoto/");
		}
		// Also returns a domain that was set before the first call, without starting a server.
		return System.getProperty("peep.api.domain");
	}

	/**
	 * A concurrent set, because the interceptor reads it on HTTP threads while the test thread
	 * writes it.
	 */
	private static final Set<String> failing = ConcurrentHashMap.newKeySet();
	/**
	 * held names the call whose answer waits, and unreadable the call whose next answer is
	 * rewritten; both are volatile because HTTP threads read them.
	 */
	private static volatile String held, unreadable;
	/**
	 * Both fields start as the same latch with count 0, so held() and the interceptor's wait pass
	 * at once while no hold is set.
	 */
	private static volatile CountDownLatch gate = new CountDownLatch(0), arrived = gate;
	/**
	 * Read and written only inside the synchronized intercept.
	 */
	private static boolean intercepting;

	/** The app's client sees these calls (by name, e.g. "getcms") answered with HTTP 503 until the next fail(); fail() ends it. */
	public static void fail(String... calls) throws Exception {
		intercept();
		// The set is replaced, not extended, so fail("a") then fail("b") leaves only b failing.
		failing.clear();
		failing.addAll(Arrays.asList(calls));
	}

	/** The answer of the next such call waits, as a slow network would, until release(). */
	public static void hold(String call) throws Exception {
		intercept();
		// Each hold makes fresh latches, and held names a single call, so only one call is held at
		// a time.
		gate = new CountDownLatch(1);
		arrived = new CountDownLatch(1);
		held = call;
	}

	/** The next answer of that call loses its posts' photo_width, as a server missing a field would send it. */
	public static void unreadable(String call) throws Exception {
		intercept();
		// The interceptor clears this after one rewritten answer.
		unreadable = call;
	}

	/** Waits until the held call's answer is there, then runs the looper: the request's start has been handled. */
	public static void held() throws Exception {
		if (!arrived.await(15, TimeUnit.SECONDS)) {
			throw new AssertionError("the held call was not made");
		}
		// The looper run lets the app handle what it queued when the request started, before the
		// test goes on.
		runLooper();
	}

	public static void release() {
		// held is cleared before the gate opens, so later calls of the same name pass without
		// waiting.
		held = null;
		gate.countDown();
	}

	/** A step of a test, which may throw. */
	public interface Step {
		void run() throws Exception;
	}

	/**
	 * The user leaves a screen before its call answers: open makes the call, whose answer (a failure when told) waits
	 * until leave has run; then it comes and the looper runs a while.
	 */
	public static void answerAfterLeaving(String call, boolean failing, Step open, Step leave) throws Exception {
		try {
			// An empty array clears every failing call.
			fail(failing ? new String[] { call } : new String[0]);
			// hold must come before open so that the request open makes is caught, held before
			// leave so that the request is already in flight, and release after leave so that the
			// answer lands on a screen that has been left.
			hold(call);
			open.run();
			held();
			leave.run();
			release();
			settle(300);
		} finally {
			// In finally, so the failing calls are cleared even when a step throws.
			fail();
		}
	}

	/** A drag to the list's end asks for its next page, and that answer fails (after the drag); the looper then runs a while. */
	public static void failNextPage(Activity activity, android.widget.AbsListView list, String call) throws Exception {
		// The leave step does nothing, so the failing answer waits only until the drag has
		// finished.
		answerAfterLeaving(call, true, () -> scrollToEnd(activity, list), () -> {
		});
	}

	/** The app's one HTTP client (PeepAPI's). */
	public static DefaultHttpClient client() throws Exception {
		// Reflection reads the private static field; no PeepAPI instance is needed.
		java.lang.reflect.Field field = PeepAPI.class.getDeclaredField("client");
		field.setAccessible(true);
		// The cast to DefaultHttpClient gives access to addResponseInterceptor.
		return (DefaultHttpClient) ((AsyncHttpClient) field.get(null)).getHttpClient();
	}

	/** Puts fail(), hold() and unreadable() into the app's HTTP client, once per class loader. */
	private static synchronized void intercept() throws Exception {
		// The client is static, so the interceptor stays for the class loader's life; adding it
		// again would run every rule twice per answer.
		if (intercepting) {
			return;
		}
		client().addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext context) throws IOException {
				// The execution context holds the request that produced this response.
				String uri = ((HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST)).getRequestLine().getUri();
				// The pattern strips everything up to /api/ and one trailing slash, so
				// /api/getcms/ gives getcms.
				String call = uri.replaceAll(".*/api/|/$", "");
				// The latch is read once, so this answer waits on the gate that was current when
				// it arrived.
				CountDownLatch waiting = gate;
				if (call.equals(held)) {
					arrived.countDown();
					try {
						// The wait is capped at 15 s and its result ignored, so an answer that is
						// never released still arrives late instead of hanging the HTTP thread.
						waiting.await(15, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// Restores the interrupt flag that catching the exception cleared.
						Thread.currentThread().interrupt();
					}
				}
				if (failing.contains(call)) {
					// Only the status changes; the server's body is kept, so the app receives a
					// 503 carrying a normal body.
					response.setStatusCode(503);
				}
				if (call.equals(unreadable)) {
					// Cleared before rewriting, so exactly one answer is changed.
					unreadable = null;
					// The body is consumed when read into a string, so a new entity replaces it;
					// every occurrence of the key is renamed.
					response.setEntity(new StringEntity(EntityUtils.toString(response.getEntity()).replace("photo_width", "width")));
				}
			}
		});
		intercepting = true;
	}

	/** Runs the main looper until the condition holds (the app's HTTP answers arrive from other threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 15 s deadline, the same as the other waits in this class.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// The looper runs first, so a condition met by already-queued tasks returns without
			// sleeping.
			runLooper();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The sleep gives the HTTP threads time to post their answers.
			Thread.sleep(20);
		}
	}

	/** Lets pending answers arrive and the looper run for a while. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Keeps pumping for the whole period even when the looper is idle, because answers may
		// still arrive from other threads.
		while (System.currentTimeMillis() < end) {
			runLooper();
			Thread.sleep(20);
		}
	}

	/** Runs the main looper's due tasks, a bounded number, so that a running progress animation cannot hold it forever. */
	static void runLooper() {
		org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The 2000-task cap matters because a repeating animation keeps posting tasks and the
		// looper may never become idle.
		for (int i = 0; i < 2000 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	/** Posts form fields to the stand-in directly, as a second user of the service would. */
	public static JSONObject call(String name, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// fields alternate name and value; an odd count throws ArrayIndexOutOfBoundsException at
		// the last name.
		for (int i = 0; i < fields.length; i += 2) {
			if (body.length() > 0) {
				body.append('&');
			}
			// Both sides are URL-encoded, so a pair name and A B becomes name=A+B.
			body.append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		// apiBase also starts the server if no test has done so yet.
		HttpURLConnection c = (HttpURLConnection) new URL(apiBase() + name).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// HttpURLConnection throws on an error status here, so a failed call fails the test rather
		// than returning an error object.
		return new JSONObject(read(c.getInputStream()));
	}

	/** Registers a new user on the stand-in; answers its registeruser result (user_id, user_uid, username). */
	public static JSONObject register(String username, String password) throws Exception {
		// The email is built from the username, so a unique name gives a unique email; facebook_id
		// is sent empty.
		return call("registeruser", "name", "Name " + username, "email", username + "@example.com", "username", username,
				"password", password, "facebook_id", "");
	}

	/** Posts a photo (a real JPEG) as the given user would (insertpost, multipart); answers the new post in data. */
	public static JSONObject post(String userId, String price, String caption) throws Exception {
		// A 40x30 JPEG under a unique name in the app's cache directory.
		byte[] jpeg = java.nio.file.Files.readAllBytes(photo("post-" + unique("p") + ".jpg", 40, 30).toPath());
		// The boundary is made unique per call.
		String b = "----harness" + unique("b");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		String[][] fields = { { "user_id", userId }, { "price", price }, { "post_comment", caption } };
		for (String[] f : fields) {
			// Each text field is one part: a boundary line, its Content-Disposition header, a
			// blank line, then the value.
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes("UTF-8"));
		}
		// The photo goes in a part named filefield, with a JPEG content type.
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"filefield\"; filename=\"p.jpg\"\r\n"
				+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
		body.write(jpeg);
		// The closing boundary ends with two dashes after the boundary.
		body.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(apiBase() + "insertpost").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		OutputStream out = c.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		return new JSONObject(read(c.getInputStream()));
	}

	/** Saves the user (a registeruser answer) as signed in, as the app does, and runs SplashScreen into MainActivity. */
	public static MainActivity signIn(JSONObject user) throws Exception {
		// Cleared first so that no earlier test's user remains; commit writes synchronously,
		// before SplashScreen reads the values.
		RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0).edit().clear()
				.putString("name", "Name " + user.getString("username")).putString("username", user.getString("username"))
				.putString("userid", user.getString("user_id")).putString("useruid", user.getString("user_uid"))
				.putString("setCurrency", "USD").commit();
		// SplashScreen is run through setup, then follow starts the activity it launched; the cast
		// assumes that activity is MainActivity.
		MainActivity main = (MainActivity) follow(Robolectric.buildActivity(com.calravo.android.login.SplashScreen.class).setup().get());
		// Gives the first requests of MainActivity time to answer.
		settle(100);
		return main;
	}

	/** A finger drag from (x, fromY) to (x, toY) over the activity's window, slow enough not to fling. */
	public static void drag(Activity activity, float x, float fromY, float toY) {
		View window = activity.getWindow().getDecorView();
		// All events share one base time. Ten moves 100 ms apart cover the path in 1 s; from 380
		// to 120 each step moves 26 px.
		long t = android.os.SystemClock.uptimeMillis();
		window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 100, android.view.MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
		}
		// The up event comes 1 s after the last move, so the drag ends at rest and does not fling.
		window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 2000, android.view.MotionEvent.ACTION_UP, x, toY, 0));
		runLooper();
	}

	/** Drags at the end of a list until the condition holds (its next page has come). */
	public static void dragUntil(final Activity activity, final Callable<Boolean> condition) throws Exception {
		waitFor(() -> {
			if (!condition.call()) {
				// Dragging from y 380 up to 120 moves the content up, towards the list's end.
				drag(activity, 160, 380, 120);
			}
			return condition.call();
		});
	}

	/** Drags the list up until its end shows; the last drag ends there, where the app's lists load their next page. */
	public static void scrollToEnd(Activity activity, android.widget.AbsListView list) {
		do {
			// do-while, so at least one drag happens even when the end already shows; that drag is
			// what triggers the next page.
			drag(activity, 160, 380, 120);
		} while (list.getLastVisiblePosition() < list.getCount() - 1);
	}

	/** Drags the list back to its top, then pulls it down once (pull-to-refresh). */
	public static void pull(Activity activity, android.widget.AbsListView list) {
		// canScrollVertically(-1) stays true until the list is at its top.
		while (list.canScrollVertically(-1)) {
			drag(activity, 160, 120, 400);
		}
		// This final drag at the top is the pull that starts a refresh.
		drag(activity, 160, 120, 400);
	}

	/** A unique user name, so tests sharing one stand-in do not meet. */
	public static String unique(String prefix) {
		// The remainder is below 100000000, which needs at most six base-36 digits, since 36^5 =
		// 60466176 and 36^6 = 2176782336.
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// Reads until the stream ends, then closes it.
		for (int n; (n = in.read(b)) > 0;) {
			bytes.write(b, 0, n);
		}
		in.close();
		// Decodes the collected bytes as UTF-8.
		return bytes.toString("UTF-8");
	}

	/** Every text shown in the view tree, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text takes precedence over the hint; an empty field with a hint Email yields [Email].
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
		// getNextStartedActivity consumes the recorded intent and gives null when nothing was
		// started.
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			// setup runs the new activity through create, start and resume.
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Opens the drawer with its button and clicks drawer row n, drawing frames as the screen would so the
	 * drawer's open and close animations run (onDrawerClosed then calls displayView(n + 10)).
	 */
	public static void drawerRow(Activity main, int row) {
		// The drawer is opened through the button in the custom action bar view.
		main.getActionBar().getCustomView().findViewById(R.id.actionbar_drawer_button).performClick();
		frames(main);
		android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.list_slidermenu);
		// getChildAt counts from the first visible row, so row must be a row that is on screen.
		list.performItemClick(list.getChildAt(row), row, row);
		frames(main);
	}

	/** 0.6 s of drawn frames: the clock advances and the window is drawn, as the screen would. */
	public static void frames(Activity activity) {
		// A 480x800 canvas for drawing the window.
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 12; i++) {
			// Twelve steps of 50 ms make 0.6 s of animation time.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			activity.getWindow().getDecorView().draw(canvas);
		}
	}

	/** A real image file of the given size, as a camera or gallery would leave it. */
	public static File photo(String name, int width, int height) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// A solid orange image written as a JPEG through the JVM's ImageIO, so BitmapFactory can
		// decode it.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.ORANGE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		javax.imageio.ImageIO.write(image, "jpg", file);
		return file;
	}
}
