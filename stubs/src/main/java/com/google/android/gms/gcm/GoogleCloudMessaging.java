/*
 * Stand-in written for this project because the real library (Google Cloud Messaging in Google
 * Play services) can't be had here. It holds only what the app uses.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Registration with the push service and reading of the pushed intents. The registration id is
 * made once per app install and kept in the SharedPreferences file "gcm-standin", so every
 * register call answers the same id until the app's data is cleared.
 */
public class GoogleCloudMessaging {

	/** A message sent by the server; also the type of a push without a message_type extra. */
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	/** The service dropped messages that were waiting for the device. */
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	/** A message sent from the device could not be delivered. */
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final String PREFERENCES = "gcm-standin";
	private static final String KEY_REGISTRATION_ID = "registration_id";
	private static final String KEY_SENDER_IDS = "sender_ids";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging sInstance;

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new GoogleCloudMessaging(appContext);
		}
		return sInstance;
	}

	/**
	 * Registers this install for pushes from the given senders.
	 *
	 * @return the install's registration id
	 * @throws IOException when no sender id is given
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER: no sender id given");
		}
		StringBuilder senders = new StringBuilder();
		for (String senderId : senderIds) {
			if (senderId == null || senderId.trim().length() == 0) {
				throw new IOException("INVALID_SENDER: empty sender id");
			}
			if (senders.length() > 0) {
				senders.append(',');
			}
			senders.append(senderId.trim());
		}
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			String registrationId = preferences.getString(KEY_REGISTRATION_ID, null);
			SharedPreferences.Editor editor = preferences.edit();
			if (registrationId == null) {
				// The id is made locally from a random UUID with no network call, unlike Google
				// Cloud Messaging, whose register asks the service for it.
				registrationId = "standin-" + UUID.randomUUID().toString().replace("-", "");
				editor.putString(KEY_REGISTRATION_ID, registrationId);
			}
			editor.putString(KEY_SENDER_IDS, senders.toString());
			if (!editor.commit()) {
				throw new IOException("SERVICE_NOT_AVAILABLE: the registration could not be stored");
			}
			return registrationId;
		}
	}

	/**
	 * @return the type of a pushed intent: its message_type extra, or MESSAGE_TYPE_MESSAGE when it
	 *         has none; null for no intent
	 */
	public String getMessageType(Intent intent) {
		if (intent == null) {
			return null;
		}
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
