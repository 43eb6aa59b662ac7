/*
 * Stand-in written for this project because the real library (Google Play services) can't be had
 * here. It holds only what the app uses.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * The check whether Google Play services can be used. The stand-in services are always present,
 * so the check answers ConnectionResult.SUCCESS; the system property play.services.status (a
 * result code) makes it answer another code, to try the error paths.
 */
public class GooglePlayServicesUtil {

	private static final String TAG = "GooglePlayServicesUtil";
	private static final String STATUS_PROPERTY = "play.services.status";

	// Result codes the user can fix by installing, updating or enabling the services
	private static final int SERVICE_MISSING = 1;
	private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	private static final int SERVICE_DISABLED = 3;

	private static final String SERVICES_PACKAGE = "com.google.android.gms";

	public static int isGooglePlayServicesAvailable(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("A Context is needed to check Google Play services");
		}
		Integer status = Integer.getInteger(STATUS_PROPERTY);
		return status != null ? status.intValue() : ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == SERVICE_MISSING
				|| errorCode == SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == SERVICE_DISABLED;
	}

	/**
	 * @return a dialog that explains the error and offers the fix (the services' store page,
	 *         opened for result requestCode), or null when the user cannot fix the error
	 */
	public static Dialog getErrorDialog(int errorCode, final Activity activity, final int requestCode) {
		if (!isUserRecoverableError(errorCode)) {
			return null;
		}
		String message;
		String action;
		final Intent fix;
		if (errorCode == SERVICE_DISABLED) {
			message = "This app won't run unless you enable Google Play services.";
			action = "Enable";
			fix = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + SERVICES_PACKAGE));
		} else {
			if (errorCode == SERVICE_MISSING) {
				message = "This app won't run without Google Play services, which are missing from your phone.";
				action = "Get Google Play services";
			} else {
				message = "This app won't run unless you update Google Play services.";
				action = "Update";
			}
			fix = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SERVICES_PACKAGE));
		}
		return new AlertDialog.Builder(activity)
				.setTitle("Google Play services")
				.setMessage(message)
				.setPositiveButton(action, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							activity.startActivityForResult(fix, requestCode);
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "Nothing can handle " + fix, e);
						}
					}
				})
				.create();
	}
}
