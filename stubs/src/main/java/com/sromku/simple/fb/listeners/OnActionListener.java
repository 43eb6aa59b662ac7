/*
 * Stand-in written for this project because the real library (Simple Facebook) can't be had here.
 * It holds only what the app uses.
 */
package com.sromku.simple.fb.listeners;

import android.util.Log;

/**
 * Base of the listeners of one Graph request that answers a T. Subclasses override what they need;
 * what they leave out is logged.
 */
public abstract class OnActionListener<T> {

	private static final String TAG = "SimpleFacebook";

	/**
	 * The request succeeded.
	 */
	public void onComplete(T response) {
		Log.d(TAG, getClass().getName() + " completed: " + response);
	}

	/**
	 * The request was refused or could not be answered.
	 */
	public void onFail(String reason) {
		Log.w(TAG, getClass().getName() + " failed: " + reason);
	}
}
