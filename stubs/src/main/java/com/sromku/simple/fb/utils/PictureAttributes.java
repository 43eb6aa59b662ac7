/*
 * Stand-in written for this project because the real library (Simple Facebook) can't be had here.
 * It holds only what the app uses.
 */
package com.sromku.simple.fb.utils;

import java.util.Locale;

/**
 * Size and shape of the requested profile picture.
 */
public class PictureAttributes extends Attributes {

	public enum PictureType {
		SQUARE
	}

	PictureAttributes() {
	}

	public void setHeight(int pixels) {
		attributes.put("height", String.valueOf(pixels));
	}

	public void setWidth(int pixels) {
		attributes.put("width", String.valueOf(pixels));
	}

	public void setType(PictureType type) {
		attributes.put("type", type.name().toLowerCase(Locale.US));
	}
}
