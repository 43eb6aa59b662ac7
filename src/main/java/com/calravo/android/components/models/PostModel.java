/*
 * Carries one post between screens. The feed fills its public string fields from the server's
 * JSON, and writeToParcel and the Parcel constructor flatten all twenty-two of them in one fixed
 * order, so a PostModel survives a trip through a Bundle.
 */
package com.calravo.android.components.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One post as the feeds read it (all fields are the server's strings). Parcelable so it travels in
 * a Bundle under "post"; image_url is the photo (aws_url), profile_url the poster's avatar.
 */
public class PostModel implements Parcelable {
	public String post_id;
	public String post_uid;
	public String user_id;
	/**
	 * Every code that User.setCurrency knows except USD has its own price_ field below; USD has
	 * none, only this one.
	 */
	public String price;
	public String post_comment;
	public String views;
	public String username;
	public String name;
	public String price_eur;
	public String price_gbp;
	public String price_jpy;
	public String price_try;
	public String price_chf;
	public String price_brl;
	public String price_rub;
	public String price_cad;
	public String comment_count;
	public String image_url;
	public String profile_url;
	public String time_elapsed;
	/**
	 * Width and height stay strings, so readers must parse them. Harness.unreadable renames the
	 * photo_width key in an answer, so code reading the JSON must cope with it missing.
	 */
	public String photo_width;
	public String photo_height;

	public PostModel() {
	}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public PostModel(Parcel in) {
		// All fields are strings, so reading out of order would not fail; it would silently swap
		// values between fields.
		this.post_id = in.readString();
		this.post_uid = in.readString();
		this.user_id = in.readString();
		this.price = in.readString();
		this.post_comment = in.readString();
		this.views = in.readString();
		this.username = in.readString();
		this.name = in.readString();
		this.price_eur = in.readString();
		this.price_gbp = in.readString();
		this.price_jpy = in.readString();
		this.price_try = in.readString();
		this.price_chf = in.readString();
		this.price_brl = in.readString();
		this.price_rub = in.readString();
		this.price_cad = in.readString();
		this.comment_count = in.readString();
		this.image_url = in.readString();
		this.profile_url = in.readString();
		this.time_elapsed = in.readString();
		this.photo_width = in.readString();
		this.photo_height = in.readString();
	}

	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Keep this order in step with the Parcel constructor, field for field.
		dest.writeString(this.post_id);
		dest.writeString(this.post_uid);
		dest.writeString(this.user_id);
		dest.writeString(this.price);
		dest.writeString(this.post_comment);
		dest.writeString(this.views);
		dest.writeString(this.username);
		dest.writeString(this.name);
		dest.writeString(this.price_eur);
		dest.writeString(this.price_gbp);
		dest.writeString(this.price_jpy);
		dest.writeString(this.price_try);
		dest.writeString(this.price_chf);
		dest.writeString(this.price_brl);
		dest.writeString(this.price_rub);
		dest.writeString(this.price_cad);
		dest.writeString(this.comment_count);
		dest.writeString(this.image_url);
		dest.writeString(this.profile_url);
		dest.writeString(this.time_elapsed);
		dest.writeString(this.photo_width);
		dest.writeString(this.photo_height);
	}

	/**
	 * Found by name by the framework when it rebuilds a PostModel from a Bundle.
	 */
	public static final Creator<PostModel> CREATOR = new Creator<PostModel>() {
		public PostModel createFromParcel(Parcel source) {
			return new PostModel(source);
		}

		public PostModel[] newArray(int size) {
			return new PostModel[size];
		}
	};
}
