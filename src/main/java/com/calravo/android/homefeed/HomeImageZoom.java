/*
 * Full-screen view of a post's photo. It reads the bitmap that the comments screen left in a
 * static field, rather than receiving it through arguments, and asks the host activity to show its
 * back button.
 */
package com.calravo.android.homefeed;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calravo.android.MainActivity;
import com.calravo.android.R;
import com.calravo.android.components.fragments.GFragment;

/**
 * Shows the post photo that HomeComments stored in HomeComments.imageBitmap, fitted to the
 * screen. Back (the action bar button or the device key) returns to the comments.
 */
public class HomeImageZoom extends GFragment {

	private ImageView image;

	public HomeImageZoom() {
		// Empty constructor required for GFragment
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home_image_zoom, container, false);

		((MainActivity) getActivity()).showLeftButton("backButton");

		// Looked up in the freshly inflated layout, so the id must exist in
		// fragment_home_image_zoom.
		image = (ImageView) view.findViewById(R.id.home_image_zoom_image);

		// The bitmap is static, so it can be gone when the screen is restored in a new process;
		// the view then stays empty.
		if (HomeComments.imageBitmap != null) {
			image.setImageBitmap(HomeComments.imageBitmap);
		} else {
			Log.i(getString(R.string.app_name), "No image to zoom.");
		}

		// Returned even when no bitmap was set, so the screen opens empty instead of failing.
		return view;
	}
}
