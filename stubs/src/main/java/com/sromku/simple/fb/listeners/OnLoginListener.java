/*
 * Stand-in written for this project because the real library (Simple Facebook) can't be had here.
 * It holds only what the app uses.
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

/**
 * Told how SimpleFacebook.login ends: onThinking comes first, then exactly one of the others.
 */
public interface OnLoginListener {

	/** The sign-in is under way. */
	void onThinking();

	/** Signed in; an active Session is open. */
	void onLogin();

	/** The user declined permissions of the given kind; nobody is signed in. */
	void onNotAcceptingPermissions(Permission.Type type);

	/** The sign-in was refused. */
	void onFail(String reason);

	/** The sign-in could not be carried out. */
	void onException(Throwable throwable);
}
