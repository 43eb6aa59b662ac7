/*
 * Stand-in written for this project because the real library (Simple Facebook) can't be had here.
 * It holds only what the app uses.
 */
package com.sromku.simple.fb.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Modifiers of one requested Graph field, such as the size of the picture. They are written after
 * the field's name in the request, e.g. picture.height(200).width(200).type(square).
 */
public abstract class Attributes {

	protected final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public static PictureAttributes createPictureAttributes() {
		return new PictureAttributes();
	}

	/**
	 * @return the modifiers as they follow the field's name in a Graph request
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			builder.append('.').append(entry.getKey()).append('(').append(entry.getValue()).append(')');
		}
		return builder.toString();
	}
}
