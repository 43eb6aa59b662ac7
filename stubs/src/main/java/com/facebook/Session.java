/*
 * Stand-in written for this project because the real library (the Facebook SDK for Android) can't
 * be had here. It holds only what the app uses, plus what the SimpleFacebook stand-in needs to open
 * a session.
 */
package com.facebook;

import java.util.UUID;

/**
 * A signed-in Facebook session: the account it belongs to and its access token. At most one
 * session is active at a time; it is opened by SimpleFacebook's login and ended by logout, clean
 * or closeAndClearTokenInformation, after which getActiveSession() answers null.
 */
public class Session {

	private static Session sActiveSession;

	private final String mUserId;
	private String mAccessToken;

	private Session(String userId) {
		mUserId = userId;
		// The token is a random local string, unlike the Facebook SDK, whose token comes from a
		// Facebook login.
		mAccessToken = "standin-" + UUID.randomUUID().toString();
	}

	/**
	 * @return the open session, or null when nobody is signed in
	 */
	public static synchronized Session getActiveSession() {
		return sActiveSession;
	}

	/**
	 * Opens a new session for the account userId and makes it the active one, closing the one
	 * that was active before.
	 */
	public static synchronized Session openActiveSession(String userId) {
		if (userId == null || userId.length() == 0) {
			throw new IllegalArgumentException("A session needs the account's id");
		}
		if (sActiveSession != null) {
			sActiveSession.closeAndClearTokenInformation();
		}
		sActiveSession = new Session(userId);
		return sActiveSession;
	}

	/**
	 * Ends this session and forgets its token. If it was the active session, no session is active
	 * afterwards.
	 */
	public void closeAndClearTokenInformation() {
		synchronized (Session.class) {
			mAccessToken = null;
			if (sActiveSession == this) {
				sActiveSession = null;
			}
		}
	}

	public synchronized boolean isOpened() {
		return mAccessToken != null;
	}

	/**
	 * @return the id of the account this session was opened for
	 */
	public String getUserId() {
		return mUserId;
	}
}
