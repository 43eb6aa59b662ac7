/*
 * A stand-in for the app's API server, for runs and tests on this machine only. The server
 * behind Settings.applicationDomain cannot be reached here, so this small HTTP server on
 * 127.0.0.1 serves exactly the calls listed in shared/API.md (read off the app's callers):
 * POST <base>/<name> with form fields (multipart when a file is sent as "filefield"), answered
 * with a JSON object computed from the data it keeps in memory while it runs (users, follows,
 * posts with their photos, comments, notifications). Uploaded photos and avatars are served back
 * with GET under /files/. The About, Terms and Contact pages come from cms-pages.json.
 *
 * Start: ApiServer.start(port) from a test, or "java stubs.api.ApiServer [port]" (default 8080);
 * point the app at getBaseUrl() (Settings.applicationDomain, system property peep.api.domain).
 */
package stubs.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class ApiServer {

	/** Posts and people per page of the paged calls. */
	static final int PAGE_SIZE = 10;

	/** The fixed rate table: how much of each currency one unit of a post's price is worth. */
	static final String[] CURRENCIES = { "eur", "gbp", "jpy", "try", "chf", "brl", "rub", "cad" };
	static final double[] RATES = { 0.92, 0.79, 151.0, 32.5, 0.90, 5.05, 92.0, 1.36 };
	static final String[] CURRENCY_CODES = { "USD", "EUR", "GBP", "JPY", "TRY", "CHF", "BRL", "RUB", "CAD" };

	static final String DEFAULT_AVATAR = "avatar-default.png";
	static final String DEFAULT_AVATAR_48 = "avatar-default-48.png";

	private static final class User {
		String id, uid, name, email, username, salt, passwordHash;
		String facebookId = "", phone = "", website = "", city = "", state = "", country = "";
		String currency = "USD", bio = "", sex = "", registrationId = "";
		String avatar = DEFAULT_AVATAR, avatar48 = DEFAULT_AVATAR_48;
	}

	private static final class Post {
		String id, uid, comment, photo;
		User user;
		long price, time;
		int width, height, views;
	}

	private static final class Comment {
		Post post;
		User user;
		String text;
		long time;
	}

	private static final class Follow {
		User follower, followed;
	}

	private static final class Notice {
		User to, actor;
		String content, goToProfile, goToPost;
		long time;
	}

	private static final class StoredFile {
		final String type;
		final byte[] data;

		StoredFile(String type, byte[] data) {
			this.type = type;
			this.data = data;
		}
	}

	private static final class ImageInfo {
		String extension, type;
		int width, height;
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Map<String, Object>> cmsPages = new LinkedHashMap<String, Map<String, Object>>();

	// The data, guarded by this object's lock.
	private final List<User> users = new ArrayList<User>();
	private final List<Post> posts = new ArrayList<Post>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final List<Follow> follows = new ArrayList<Follow>();
	private final List<Notice> notices = new ArrayList<Notice>();
	private final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
	private int fileCount;

	private ApiServer(int port) throws IOException {
		loadCmsPages();
		makeDefaultAvatar();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "api-stand-in");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					sendJson(exchange, 500, fail("Server error: " + e));
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes any free port. */
	public static ApiServer start(int port) {
		try {
			return new ApiServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("The API stand-in could not start on port " + port, e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The address the app's Settings.applicationDomain is set to. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/api/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ApiServer api = start(port);
		System.out.println(api.getBaseUrl());
	}

	// HTTP

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.startsWith("/files/")) {
			if (!method.equals("GET") && !method.equals("HEAD")) {
				sendJson(exchange, 405, fail("Files are read with GET."));
				return;
			}
			StoredFile file;
			synchronized (this) {
				file = files.get(path.substring("/files/".length()));
			}
			if (file == null) {
				sendJson(exchange, 404, fail("No such file."));
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", file.type);
			if (method.equals("HEAD")) {
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			exchange.sendResponseHeaders(200, file.data.length);
			OutputStream out = exchange.getResponseBody();
			out.write(file.data);
			out.close();
			return;
		}
		if (!path.startsWith("/api/")) {
			sendJson(exchange, 404, fail("Not found."));
			return;
		}
		String name = path.substring("/api/".length());
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		if (!method.equals("POST")) {
			sendJson(exchange, 405, fail("Calls are made with POST."));
			return;
		}
		Wire.Form form = Wire.parseForm(exchange.getRequestHeaders().getFirst("Content-Type"),
				readAll(exchange.getRequestBody()), exchange.getRequestURI().getRawQuery());
		Map<String, Object> answer = call(name, form);
		if (answer == null) {
			sendJson(exchange, 404, fail("Unknown call: " + name));
		} else {
			sendJson(exchange, 200, answer);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void sendJson(HttpExchange exchange, int status, Map<String, Object> answer) throws IOException {
		byte[] body = Wire.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** Runs one call; null for a name the API does not have. */
	private synchronized Map<String, Object> call(String name, Wire.Form f) {
		switch (name) {
		case "registeruser": return registerUser(f);
		case "loginuser": return loginUser(f);
		case "uploadprofilephoto": return uploadProfilePhoto(f);
		case "getuser": return getUser(f);
		case "updateuser": return updateUser(f);
		case "getprofileinfo": return getProfileInfo(f);
		case "forgotpassword": return forgotPassword(f);
		case "updatefacebookid": return updateFacebookId(f);
		case "updateregistrationid": return updateRegistrationId(f);
		case "getregisteredfacebookfriends": return getRegisteredFacebookFriends(f);
		case "insertpost": return insertPost(f);
		case "getpost": return getPost(f);
		case "getpostsbyuserid": return getPostsByUserId(f);
		case "getpostsoffollowers": return getPostsOfFollowers(f);
		case "searchpostsv1": return searchPosts(f);
		case "getcomments": return getComments(f);
		case "addcomment": return addComment(f);
		case "followuser": return followUser(f, true);
		case "unfollowuser": return followUser(f, false);
		case "isfollowing": return isFollowing(f);
		case "getpeopleimfollowing": return getPeople(f, true);
		case "getpeoplefollowingme": return getPeople(f, false);
		case "getpeopleimfollowingtotal": return getPeopleTotal(f, true);
		case "getpeoplefollowingmetotal": return getPeopleTotal(f, false);
		case "getnotifications": return getNotifications(f);
		case "getcms": return getCms(f);
		default: return null;
		}
	}

	// Users

	private Map<String, Object> registerUser(Wire.Form f) {
		String[][] required = { { "name", "Please enter your name." }, { "email", "Please enter your email address." },
				{ "username", "Please choose a username." }, { "password", "Please choose a password." } };
		for (String[] field : required) {
			if (f.get(field[0]).length() == 0) {
				return fail(field[1]);
			}
		}
		String username = f.get("username");
		if (!username.matches("\\S+")) {
			return fail("A username cannot contain spaces.");
		}
		if (userByUsername(username) != null) {
			return fail("The username " + username + " is already taken.");
		}
		User u = new User();
		u.id = String.valueOf(users.size() + 1);
		u.uid = newUid();
		u.name = f.get("name");
		u.email = f.get("email");
		u.username = username;
		u.facebookId = f.get("facebook_id");
		u.salt = newUid();
		u.passwordHash = hash(u.salt, f.fields.get("password"));
		users.add(u);
		return signedIn(u);
	}

	private Map<String, Object> loginUser(Wire.Form f) {
		User u = userByUsername(f.get("username"));
		String password = f.fields.get("password");
		if (u == null || password == null
				|| !MessageDigest.isEqual(hash(u.salt, password).getBytes(StandardCharsets.UTF_8),
						u.passwordHash.getBytes(StandardCharsets.UTF_8))) {
			return fail("Wrong username or password.");
		}
		return signedIn(u);
	}

	private Map<String, Object> signedIn(User u) {
		Map<String, Object> answer = ok();
		answer.put("name", u.name);
		answer.put("username", u.username);
		answer.put("email", u.email);
		answer.put("user_id", u.id);
		answer.put("user_uid", u.uid);
		answer.put("facebook_id", u.facebookId);
		answer.put("currency", u.currency);
		return answer;
	}

	private Map<String, Object> uploadProfilePhoto(Wire.Form f) {
		User u = userByIdOrUid(f.get("user_id"));
		if (u == null) {
			return fail("No such user.");
		}
		byte[] photo = f.files.get("filefield");
		ImageInfo info = photo == null ? null : readImageInfo(photo);
		if (info == null) {
			return fail("Please send a JPEG or PNG photo.");
		}
		String base = "avatar-" + u.id + "-" + (++fileCount);
		String avatar48 = base + "-48.png";
		byte[] small = scaledSquare(photo, 48);
		if (small == null) {
			avatar48 = base + "-48." + info.extension;
			files.put(avatar48, new StoredFile(info.type, photo));
		} else {
			files.put(avatar48, new StoredFile("image/png", small));
		}
		files.put(base + "." + info.extension, new StoredFile(info.type, photo));
		if (!u.avatar.equals(DEFAULT_AVATAR)) {
			files.remove(u.avatar);
			files.remove(u.avatar48);
		}
		u.avatar = base + "." + info.extension;
		u.avatar48 = avatar48;
		Map<String, Object> answer = ok();
		answer.put("aws_url_profile", fileUrl(u.avatar));
		answer.put("aws_url_profile_48", fileUrl(u.avatar48));
		return answer;
	}

	private Map<String, Object> getUser(Wire.Form f) {
		User u = userByIdOrUid(f.get("user_uid"));
		if (u == null) {
			return fail("No such user.");
		}
		Map<String, Object> data = obj("aws_url", fileUrl(u.avatar), "aws_url_profile_48", fileUrl(u.avatar48),
				"name", u.name, "email", u.email, "username", u.username, "phone", u.phone, "website", u.website,
				"city", u.city, "state", u.state, "country", u.country, "bio", u.bio, "user_id", u.id,
				"user_uid", u.uid, "sex", u.sex, "currency", u.currency, "facebook_id", u.facebookId);
		Map<String, Object> answer = ok();
		answer.put("data", data);
		return answer;
	}

	private Map<String, Object> updateUser(Wire.Form f) {
		User u = userByIdOrUid(f.get("user_id"));
		if (u == null) {
			return fail("No such user.");
		}
		if (f.has("username")) {
			String username = f.get("username");
			User other = userByUsername(username);
			if (!username.matches("\\S+")) {
				return fail("A username cannot be empty or contain spaces.");
			}
			if (other != null && other != u) {
				return fail("The username " + username + " is already taken.");
			}
		}
		if (f.has("name") && f.get("name").length() == 0) {
			return fail("Please enter your name.");
		}
		if (f.has("email") && f.get("email").length() == 0) {
			return fail("Please enter your email address.");
		}
		if (f.has("currency") && indexOf(CURRENCY_CODES, f.get("currency").toUpperCase(Locale.ROOT)) < 0) {
			return fail("Unknown currency " + f.get("currency") + ".");
		}
		if (f.has("username")) u.username = f.get("username");
		if (f.has("name")) u.name = f.get("name");
		if (f.has("email")) u.email = f.get("email");
		if (f.has("phone")) u.phone = f.get("phone");
		if (f.has("website")) u.website = f.get("website");
		if (f.has("city")) u.city = f.get("city");
		if (f.has("country")) u.country = f.get("country");
		if (f.has("currency")) u.currency = f.get("currency").toUpperCase(Locale.ROOT);
		if (f.has("bio")) u.bio = f.get("bio");
		if (f.has("sex")) u.sex = f.get("sex");
		return signedIn(u);
	}

	private Map<String, Object> getProfileInfo(Wire.Form f) {
		User u = userByUsername(f.get("username"));
		if (u == null) {
			return fail("No such user.");
		}
		long total = 0;
		int count = 0;
		for (Post p : posts) {
			if (p.user == u) {
				total += p.price;
				count++;
			}
		}
		Map<String, Object> answer = ok();
		answer.put("data", obj("aws_url_profile", fileUrl(u.avatar), "aws_url_profile_48", fileUrl(u.avatar48),
				"name", u.name, "username", u.username, "total", String.valueOf(total),
				"post_count", String.valueOf(count), "city", u.city, "state", u.state, "country", u.country,
				"bio", u.bio, "user_id", u.id, "user_uid", u.uid));
		return answer;
	}

	private Map<String, Object> forgotPassword(Wire.Form f) {
		String wanted = f.get("username_or_email");
		boolean found = false;
		for (User u : users) {
			if (wanted.length() > 0 && (u.username.equalsIgnoreCase(wanted) || u.email.equalsIgnoreCase(wanted))) {
				found = true;
			}
		}
		Map<String, Object> answer = ok();
		answer.put("data", obj("result", found));
		return answer;
	}

	private Map<String, Object> updateFacebookId(Wire.Form f) {
		User u = userByIdOrUid(f.get("user_id"));
		if (u == null) {
			return fail("No such user.");
		}
		u.facebookId = f.get("facebook_id");
		return ok();
	}

	private Map<String, Object> updateRegistrationId(Wire.Form f) {
		User u = userByIdOrUid(f.get("user_id"));
		if (u == null) {
			return fail("No such user.");
		}
		u.registrationId = f.get("registration_id");
		return ok();
	}

	/** facebook_friends is "[11,22,33]"; the asking user's own Facebook id arrives as facebook_id. */
	private Map<String, Object> getRegisteredFacebookFriends(Wire.Form f) {
		User asker = null;
		for (User u : users) {
			if (u.facebookId.length() > 0 && u.facebookId.equals(f.get("facebook_id"))) {
				asker = u;
			}
		}
		List<String> ids = new ArrayList<String>();
		for (String id : f.get("facebook_friends").replace("[", "").replace("]", "").split(",")) {
			String clean = id.replace("\"", "").trim();
			if (clean.length() > 0) {
				ids.add(clean);
			}
		}
		List<Object> data = new ArrayList<Object>();
		for (User u : users) {
			if (u != asker && u.facebookId.length() > 0 && ids.contains(u.facebookId)) {
				data.add(obj("user_uid", u.uid, "user_id", u.id, "username", u.username, "name", u.name,
						"facebook_id", u.facebookId, "aws_url_profile", fileUrl(u.avatar),
						"is_following", asker != null && follows(asker, u)));
			}
		}
		Map<String, Object> answer = ok();
		answer.put("data", data);
		return answer;
	}

	// Posts

	private Map<String, Object> insertPost(Wire.Form f) {
		User u = userByIdOrUid(f.get("user_id"));
		if (u == null) {
			return fail("No such user.");
		}
		byte[] photo = f.files.get("filefield");
		ImageInfo info = photo == null ? null : readImageInfo(photo);
		if (info == null) {
			return fail("Please send a JPEG or PNG photo.");
		}
		// "$1,250" or "12.50" are read as whole numbers: 1250 and 13
		String price = f.get("price").replaceAll("[^0-9.]", "");
		if (!price.matches("\\d+(\\.\\d*)?|\\.\\d+")) {
			return fail("Please enter a price.");
		}
		Post p = new Post();
		p.id = String.valueOf(posts.size() + 1);
		p.uid = newUid();
		p.user = u;
		p.price = Math.round(Double.parseDouble(price));
		p.comment = f.get("post_comment");
		p.photo = "post-" + p.id + "-" + p.uid + "." + info.extension;
		p.width = info.width;
		p.height = info.height;
		p.time = System.currentTimeMillis();
		files.put(p.photo, new StoredFile(info.type, photo));
		posts.add(p);
		Map<String, Object> answer = ok();
		answer.put("data", postJson(p));
		return answer;
	}

	private Map<String, Object> getPost(Wire.Form f) {
		Post p = postByIdOrUid(f.get("post_uid"));
		if (p == null) {
			return fail("No such post.");
		}
		p.views++;
		Map<String, Object> answer = ok();
		answer.put("data", postJson(p));
		return answer;
	}

	private Map<String, Object> getPostsByUserId(Wire.Form f) {
		User u = userByIdOrUid(f.get("user_id"));
		List<Post> found = new ArrayList<Post>();
		for (int i = posts.size() - 1; i >= 0; i--) {
			if (posts.get(i).user == u) {
				found.add(posts.get(i));
			}
		}
		return postPage(found, f);
	}

	private Map<String, Object> getPostsOfFollowers(Wire.Form f) {
		User u = userByIdOrUid(f.get("user_id"));
		List<Post> found = new ArrayList<Post>();
		for (int i = posts.size() - 1; i >= 0; i--) {
			if (u != null && follows(u, posts.get(i).user)) {
				found.add(posts.get(i));
			}
		}
		return postPage(found, f);
	}

	/** Newest first (sort date_desc is the only order the app asks for). */
	private Map<String, Object> searchPosts(Wire.Form f) {
		String keyword = f.get("keyword").toLowerCase(Locale.ROOT);
		List<Post> found = new ArrayList<Post>();
		for (int i = posts.size() - 1; i >= 0; i--) {
			Post p = posts.get(i);
			if (p.comment.toLowerCase(Locale.ROOT).contains(keyword)
					|| p.user.username.toLowerCase(Locale.ROOT).contains(keyword)
					|| p.user.name.toLowerCase(Locale.ROOT).contains(keyword)) {
				found.add(p);
			}
		}
		Map<String, Object> answer = postPage(found, f);
		// "user" is the matching user, or an empty object when none matches (the app then drops its
		// header); a user who gave no city has no "city" (the app shows "Private Location")
		User u = userByUsername(keyword);
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		if (u != null) {
			user = obj("username", u.username, "user_id", u.id, "user_uid", u.uid, "name", u.name,
					"state", u.state, "country", u.country, "aws_url", fileUrl(u.avatar));
			if (u.city.length() > 0) {
				user.put("city", u.city);
			}
		}
		answer.put("user", user);
		return answer;
	}

	private Map<String, Object> postPage(List<Post> found, Wire.Form f) {
		int page = pageNumber(f);
		List<Object> data = new ArrayList<Object>();
		for (Post p : pageOf(found, page)) {
			data.add(postJson(p));
		}
		Map<String, Object> answer = ok();
		answer.put("page", String.valueOf(page));
		answer.put("data", data);
		return answer;
	}

	private Map<String, Object> postJson(Post p) {
		int commentCount = 0;
		for (Comment c : comments) {
			if (c.post == p) {
				commentCount++;
			}
		}
		Map<String, Object> o = obj("post_id", p.id, "post_uid", p.uid, "user_id", p.user.id,
				"price", String.valueOf(p.price), "post_comment", p.comment, "views", String.valueOf(p.views),
				"username", p.user.username, "name", p.user.name);
		for (int i = 0; i < CURRENCIES.length; i++) {
			o.put("price_" + CURRENCIES[i], String.valueOf(Math.round(p.price * RATES[i])));
		}
		o.put("comment_count", String.valueOf(commentCount));
		o.put("aws_url", fileUrl(p.photo));
		o.put("aws_url_profile", fileUrl(p.user.avatar));
		o.put("time_elapsed", elapsed(p.time));
		o.put("photo_width", String.valueOf(p.width));
		o.put("photo_height", String.valueOf(p.height));
		return o;
	}

	// Comments: oldest first, as a conversation reads

	private Map<String, Object> getComments(Wire.Form f) {
		Post p = postByIdOrUid(f.get("post_id"));
		if (p == null) {
			return fail("No such post.");
		}
		p.views++;
		List<Object> data = new ArrayList<Object>();
		for (Comment c : comments) {
			if (c.post == p) {
				data.add(obj("comment", c.text, "username", c.user.username, "user_id", c.user.id, "name", c.user.name,
						"aws_url_profile", fileUrl(c.user.avatar), "time_elapsed", elapsed(c.time)));
			}
		}
		Map<String, Object> answer = ok();
		answer.put("data", data);
		return answer;
	}

	private Map<String, Object> addComment(Wire.Form f) {
		Post p = postByIdOrUid(f.get("post_id"));
		User u = userByIdOrUid(f.get("user_id"));
		if (p == null || u == null) {
			return fail(p == null ? "No such post." : "No such user.");
		}
		if (f.get("comment").length() == 0) {
			return fail("Please write a comment.");
		}
		Comment c = new Comment();
		c.post = p;
		c.user = u;
		c.text = f.get("comment");
		c.time = System.currentTimeMillis();
		comments.add(c);
		if (p.user != u) {
			notify(p.user, u, "commented on your post.", "", p.uid);
		}
		return ok();
	}

	// Follows

	/** following_user_uid names the followed user by user_uid (a user_id is taken too). */
	private Map<String, Object> followUser(Wire.Form f, boolean follow) {
		User follower = userByIdOrUid(f.get("user_uid"));
		User followed = userByIdOrUid(f.get("following_user_uid"));
		if (follower == null || followed == null) {
			return fail("No such user.");
		}
		if (follower == followed) {
			return fail("You cannot peep yourself.");
		}
		boolean already = follows(follower, followed);
		if (follow && !already) {
			Follow fl = new Follow();
			fl.follower = follower;
			fl.followed = followed;
			follows.add(fl);
			notify(followed, follower, "started peeping you.", follower.username, "");
		} else if (!follow && already) {
			for (Iterator<Follow> it = follows.iterator(); it.hasNext();) {
				Follow fl = it.next();
				if (fl.follower == follower && fl.followed == followed) {
					it.remove();
				}
			}
		}
		Map<String, Object> answer = ok();
		answer.put("data", follow);
		return answer;
	}

	private Map<String, Object> isFollowing(Wire.Form f) {
		User u = userByIdOrUid(f.get("user_id"));
		User other = userByIdOrUid(f.get("following_user_id"));
		Map<String, Object> answer = ok();
		answer.put("data", u != null && other != null && follows(u, other));
		return answer;
	}

	/** The people profile_id follows (following) or who follow profile_id, newest follow first. */
	private Map<String, Object> getPeople(Wire.Form f, boolean following) {
		User asker = userByIdOrUid(f.get("user_id"));
		User profile = userByIdOrUid(f.get("profile_id"));
		List<User> people = new ArrayList<User>();
		for (int i = follows.size() - 1; i >= 0; i--) {
			Follow fl = follows.get(i);
			if (following && fl.follower == profile) {
				people.add(fl.followed);
			} else if (!following && fl.followed == profile) {
				people.add(fl.follower);
			}
		}
		int page = pageNumber(f);
		List<Object> data = new ArrayList<Object>();
		for (User u : pageOf(people, page)) {
			data.add(obj("following_user_id", u.id, "following_user_uid", u.uid, "username", u.username,
					"name", u.name, "city", u.city, "state", u.state, "country", u.country,
					"aws_url_profile", fileUrl(u.avatar), "aws_url_profile_48", fileUrl(u.avatar48),
					"is_following", asker != null && follows(asker, u)));
		}
		Map<String, Object> answer = ok();
		answer.put("page", String.valueOf(page));
		answer.put("data", data);
		return answer;
	}

	private Map<String, Object> getPeopleTotal(Wire.Form f, boolean following) {
		User u = userByIdOrUid(f.get("user_id"));
		int count = 0;
		for (Follow fl : follows) {
			if (u != null && (following ? fl.follower : fl.followed) == u) {
				count++;
			}
		}
		Map<String, Object> answer = ok();
		answer.put("data", String.valueOf(count));
		return answer;
	}

	private boolean follows(User follower, User followed) {
		for (Follow fl : follows) {
			if (fl.follower == follower && fl.followed == followed) {
				return true;
			}
		}
		return false;
	}

	// Notifications: newest first

	private void notify(User to, User actor, String content, String goToProfile, String goToPost) {
		Notice n = new Notice();
		n.to = to;
		n.actor = actor;
		n.content = content;
		n.goToProfile = goToProfile;
		n.goToPost = goToPost;
		n.time = System.currentTimeMillis();
		notices.add(n);
	}

	private Map<String, Object> getNotifications(Wire.Form f) {
		User u = userByIdOrUid(f.get("user_id"));
		List<Object> data = new ArrayList<Object>();
		for (int i = notices.size() - 1; i >= 0; i--) {
			Notice n = notices.get(i);
			if (u != null && n.to == u) {
				data.add(obj("time_elapsed", elapsed(n.time), "aws_url_profile", fileUrl(n.actor.avatar),
						"content_name", n.actor.name, "content", n.content, "go_to_profile", n.goToProfile,
						"go_to_post", n.goToPost, "username", n.actor.username));
			}
		}
		Map<String, Object> answer = ok();
		answer.put("data", data);
		return answer;
	}

	// Pages

	private Map<String, Object> getCms(Wire.Form f) {
		Map<String, Object> page = cmsPages.get(f.get("cms_uid"));
		if (page == null) {
			return fail("No such page.");
		}
		Map<String, Object> answer = ok();
		answer.putAll(page);
		return answer;
	}

	@SuppressWarnings("unchecked")
	private void loadCmsPages() throws IOException {
		InputStream in = ApiServer.class.getResourceAsStream("/cms-pages.json");
		if (in == null) {
			throw new IOException("cms-pages.json is not on the class path");
		}
		try {
			Map<String, Object> root = (Map<String, Object>) Wire.parseJson(new String(readAll(in), StandardCharsets.UTF_8));
			for (Object item : (List<Object>) root.get("pages")) {
				Map<String, Object> page = (Map<String, Object>) item;
				cmsPages.put((String) page.get("cms_uid"), page);
			}
		} finally {
			in.close();
		}
	}

	// Helpers

	private User userByUsername(String username) {
		for (User u : users) {
			if (u.username.equalsIgnoreCase(username.trim())) {
				return u;
			}
		}
		return null;
	}

	private User userByIdOrUid(String key) {
		for (User u : users) {
			if (u.id.equals(key) || u.uid.equals(key)) {
				return u;
			}
		}
		return null;
	}

	private Post postByIdOrUid(String key) {
		for (Post p : posts) {
			if (p.id.equals(key) || p.uid.equals(key)) {
				return p;
			}
		}
		return null;
	}

	private static int pageNumber(Wire.Form f) {
		try {
			return Math.max(1, Integer.parseInt(f.get("page")));
		} catch (NumberFormatException e) {
			return 1;
		}
	}

	private static <T> List<T> pageOf(List<T> items, int page) {
		int from = Math.min(items.size(), (page - 1) * PAGE_SIZE);
		return items.subList(from, Math.min(items.size(), from + PAGE_SIZE));
	}

	/** "just now" under a minute, then "5m", "2h", "3d". */
	static String elapsed(long time) {
		long seconds = Math.max(0, (System.currentTimeMillis() - time) / 1000);
		if (seconds < 60) {
			return "just now";
		} else if (seconds < 3600) {
			return (seconds / 60) + "m";
		} else if (seconds < 86400) {
			return (seconds / 3600) + "h";
		}
		return (seconds / 86400) + "d";
	}

	private String fileUrl(String name) {
		return "http://127.0.0.1:" + getPort() + "/files/" + name;
	}

	/** A random-looking id of 20 letters and digits. */
	private String newUid() {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			s.append(chars.charAt(random.nextInt(chars.length())));
		}
		return s.toString();
	}

	private static String hash(String salt, String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int indexOf(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}

	private static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	private static Map<String, Object> ok() {
		return obj("result", true);
	}

	private static Map<String, Object> fail(String message) {
		return obj("result", false, "message", message);
	}

	// Images

	/** The format and size of a JPEG or PNG image, read from its header; null for anything else. */
	private static ImageInfo readImageInfo(byte[] data) {
		try {
			ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
			try {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (!readers.hasNext()) {
					return null;
				}
				ImageReader reader = readers.next();
				try {
					reader.setInput(in);
					String format = reader.getFormatName().toLowerCase(Locale.ROOT);
					ImageInfo info = new ImageInfo();
					if (format.equals("jpeg") || format.equals("jpg")) {
						info.extension = "jpg";
						info.type = "image/jpeg";
					} else if (format.equals("png")) {
						info.extension = "png";
						info.type = "image/png";
					} else {
						return null;
					}
					info.width = reader.getWidth(0);
					info.height = reader.getHeight(0);
					return info;
				} finally {
					reader.dispose();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** The image cut to its centre square and scaled to size x size, as PNG; null if unreadable. */
	private static byte[] scaledSquare(byte[] data, int size) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			if (image == null) {
				return null;
			}
			int side = Math.min(image.getWidth(), image.getHeight());
			int x = (image.getWidth() - side) / 2;
			int y = (image.getHeight() - side) / 2;
			BufferedImage small = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = small.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, size, size, x, y, x + side, y + side, null);
			g.dispose();
			return png(small);
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The avatar of users who have not sent one: a grey head and shoulders. */
	private void makeDefaultAvatar() throws IOException {
		int size = 192;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xDDDDDD));
		g.fillRect(0, 0, size, size);
		g.setColor(new Color(0x9E9E9E));
		g.fillOval(size * 3 / 10, size / 6, size * 2 / 5, size * 2 / 5);
		g.fillOval(size / 6, size * 3 / 5, size * 2 / 3, size * 2 / 3);
		g.dispose();
		byte[] data = png(image);
		files.put(DEFAULT_AVATAR, new StoredFile("image/png", data));
		files.put(DEFAULT_AVATAR_48, new StoredFile("image/png", scaledSquare(data, 48)));
	}
}
