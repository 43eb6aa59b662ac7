/*
 * Stand-in written for this project because the real library (Google Play services) can't be had
 * here. It holds only what the app uses.
 */
package com.google.android.gms.common;

/**
 * Result codes of the Google Play services check.
 */
public class ConnectionResult {

	/** Google Play services are present and usable. */
	public static final int SUCCESS = 0;
}
