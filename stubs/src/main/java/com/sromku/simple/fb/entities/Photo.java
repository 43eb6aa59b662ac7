/*
 * Stand-in written for this project because the real library (Simple Facebook) can't be had here.
 * It holds only what the app uses.
 */
package com.sromku.simple.fb.entities;

import android.graphics.Bitmap;

/**
 * A photo to publish to the signed-in user's timeline: the image and its caption.
 */
public class Photo {

	private final Bitmap mImage;
	private final String mName;

	private Photo(Builder builder) {
		mImage = builder.mImage;
		mName = builder.mName;
	}

	public Bitmap getImage() {
		return mImage;
	}

	/**
	 * @return the caption, or null when none was set
	 */
	public String getName() {
		return mName;
	}

	public static class Builder {

		private Bitmap mImage;
		private String mName;

		public Builder setImage(Bitmap image) {
			mImage = image;
			return this;
		}

		public Builder setName(String name) {
			mName = name;
			return this;
		}

		public Photo build() {
			return new Photo(this);
		}
	}
}
