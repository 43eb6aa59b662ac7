/*
 * Holds one user's public profile fields plus whether the signed-in user follows them.
 * writeToParcel and the Parcel constructor flatten them into a Parcel and back, so screens can
 * hand a user to one another.
 */
package com.calravo.android.components.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user shown in lists or opened as a profile. Parcelable so it travels in a Bundle under
 * "peepUser"; isFollowing tells whether the signed-in user follows this one.
 */
public class PeepUser implements Parcelable {
	public String user_id;
	public String user_uid;
	public String username;
	public String name;
	public String city;
	public String state;
	public String country;
	public String avatar_url;
	public boolean isFollowing;

	public PeepUser() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public PeepUser(Parcel in) {
		this.user_id = in.readString();
		this.user_uid = in.readString();
		this.username = in.readString();
		this.name = in.readString();
		this.city = in.readString();
		this.state = in.readString();
		this.country = in.readString();
		this.avatar_url = in.readString();
		// The flag travels as one byte, and any non-zero byte reads back as true.
		this.isFollowing = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the format the Parcel constructor reads. A new field must go in at
		// the same position in both, or every later string shifts by one.
		dest.writeString(this.user_id);
		dest.writeString(this.user_uid);
		dest.writeString(this.username);
		dest.writeString(this.name);
		dest.writeString(this.city);
		dest.writeString(this.state);
		dest.writeString(this.country);
		dest.writeString(this.avatar_url);
		dest.writeByte(isFollowing ? (byte) 1 : (byte) 0);
	}

	/**
	 * The framework looks up CREATOR by name when unparcelling; newArray serves arrays of users.
	 */
	public static final Creator<PeepUser> CREATOR = new Creator<PeepUser>() {
		public PeepUser createFromParcel(Parcel source) {
			return new PeepUser(source);
		}

		public PeepUser[] newArray(int size) {
			return new PeepUser[size];
		}
	};
}
