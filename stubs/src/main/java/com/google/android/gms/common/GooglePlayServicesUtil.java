/*
 * Stand-in written for this project because the real library (Google Play services) can't be had
 * here. It holds only what the app uses.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * The check whether Google Play services can be used. The stand-in services are always present,
 * so the check answers ConnectionResult.SUCCESS and no error is one the user must fix.
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS and the context is unread, unlike Google Play services, which checks the
		// device.
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	/** A dialog that names the error; requestCode is kept for the caller's result. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setTitle("Google Play services")
				.setMessage("Google Play services error " + errorCode).create();
	}
}
