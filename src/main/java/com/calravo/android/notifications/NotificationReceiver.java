/*
 * Entry point for push messages. It does no work itself: it redirects the incoming intent to
 * NotificationIntentService through startWakefulService, so the wake lock spans from receipt until
 * that service finishes.
 */
package com.calravo.android.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receives push messages (com.google.android.c2dm.intent.RECEIVE) and hands each one, still
 * holding a wake lock, to NotificationIntentService, which calls completeWakefulIntent when done.
 */
public class NotificationReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Peep", "Push message received, starting NotificationIntentService.");

		// The same intent, with its extras, is sent on to the service.
		ComponentName comp = new ComponentName(context.getPackageName(),
				NotificationIntentService.class.getName());
		// setComponent changes the received intent in place and returns it, turning it into an
		// explicit intent for the service.
		startWakefulService(context, intent.setComponent(comp));

		// Push messages arrive as ordered broadcasts; a result can only be set on those.
		if (isOrderedBroadcast()) {
			setResultCode(Activity.RESULT_OK);
		}
	}
}
