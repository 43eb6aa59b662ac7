/*
 * Stand-in written for this project because the real library (Simple Facebook) can't be had here.
 * It holds only what the app uses.
 */
package com.sromku.simple.fb.listeners;

/**
 * Told how SimpleFacebook.logout ends: onThinking comes first, then exactly one of the others.
 */
public interface OnLogoutListener {

	/** The sign-out is under way. */
	void onThinking();

	/** Signed out; no Session is active. */
	void onLogout();

	/** The sign-out was refused. */
	void onFail(String reason);

	/** The sign-out could not be carried out. */
	void onException(Throwable throwable);
}
