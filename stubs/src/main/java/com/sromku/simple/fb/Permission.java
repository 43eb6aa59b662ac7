/*
 * Stand-in written for this project because the real library (Simple Facebook) can't be had here.
 * It holds only what the app uses.
 */
package com.sromku.simple.fb;

/**
 * Facebook permissions, as far as the app sees them: the kind of permission a login asked for and
 * the user declined.
 */
public final class Permission {

	/**
	 * READ covers the profile, e-mail and friends; PUBLISH covers posting photos.
	 */
	public enum Type {
		READ,
		PUBLISH
	}
}
