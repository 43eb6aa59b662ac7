/*
 * Stand-in written for this project because the real library (Simple Facebook) can't be had here.
 * It holds only what the app uses.
 */
package com.sromku.simple.fb.entities;

import com.sromku.simple.fb.utils.Attributes;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A Facebook user as the Graph service answers it. A field that was not requested, or that the
 * account does not have, is null.
 */
public class Profile {

	private final String mId;
	private final String mFirstName;
	private final String mMiddleName;
	private final String mLastName;
	private final String mName;
	private final String mEmail;
	private final String mPicture;

	private Profile(JSONObject graphObject) {
		mId = optString(graphObject, Properties.ID);
		mFirstName = optString(graphObject, Properties.FIRST_NAME);
		mMiddleName = optString(graphObject, Properties.MIDDLE_NAME);
		mLastName = optString(graphObject, Properties.LAST_NAME);
		mName = optString(graphObject, Properties.NAME);
		mEmail = optString(graphObject, Properties.EMAIL);
		mPicture = optString(graphObject, "picture");
	}

	/**
	 * Reads a user from a Graph answer: an object with some of the fields id, first_name,
	 * middle_name, last_name, name, email and picture (a URL).
	 */
	public static Profile create(JSONObject graphObject) {
		return new Profile(graphObject);
	}

	private static String optString(JSONObject object, String field) {
		if (object.isNull(field)) {
			return null;
		}
		return String.valueOf(object.opt(field));
	}

	public String getId() {
		return mId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getMiddleName() {
		return mMiddleName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getName() {
		return mName;
	}

	public String getEmail() {
		return mEmail;
	}

	/**
	 * @return the URL of the profile picture ("" when the account has none)
	 */
	public String getPicture() {
		return mPicture;
	}

	/**
	 * The fields to request for a profile, each with its optional attributes.
	 */
	public static class Properties {

		public static final String ID = "id";
		public static final String FIRST_NAME = "first_name";
		public static final String MIDDLE_NAME = "middle_name";
		public static final String LAST_NAME = "last_name";
		public static final String NAME = "name";
		public static final String EMAIL = "email";

		private final Map<String, Attributes> mFields;

		private Properties(Map<String, Attributes> fields) {
			mFields = new LinkedHashMap<String, Attributes>(fields);
		}

		/**
		 * @return whether the field was requested
		 */
		public boolean contains(String field) {
			return mFields.containsKey(field);
		}

		/**
		 * @return the fields as a Graph request lists them, e.g. id,name,picture.type(square)
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			for (Map.Entry<String, Attributes> entry : mFields.entrySet()) {
				if (builder.length() > 0) {
					builder.append(',');
				}
				builder.append(entry.getKey());
				if (entry.getValue() != null) {
					builder.append(entry.getValue().toString());
				}
			}
			return builder.toString();
		}

		public static class Builder {

			private final Map<String, Attributes> mFields = new LinkedHashMap<String, Attributes>();

			public Builder add(String field) {
				mFields.put(field, null);
				return this;
			}

			public Builder add(String field, Attributes attributes) {
				mFields.put(field, attributes);
				return this;
			}

			public Properties build() {
				return new Properties(mFields);
			}
		}
	}
}
