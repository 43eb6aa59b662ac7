/*
 * Carries one registered Facebook friend as parsed from the server. It is Parcelable so it can be
 * passed to ProfileFragment in a Bundle.
 */
package com.calravo.android.facebook;

import android.os.Parcel;
import android.os.Parcelable;

public class FacebookFriendModel implements Parcelable {
    public String user_uid;
    public String user_id;
    public String username;
    public String facebook_id;
    public String aws_url_profile;
    public boolean is_following;

    public FacebookFriendModel(){
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in the same order the Parcel constructor reads them; changing one side
     * without the other misreads every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.user_uid);
        dest.writeString(this.user_id);
        dest.writeString(this.username);
        dest.writeString(this.facebook_id);
        dest.writeString(this.aws_url_profile);
        // The boolean is stored as a byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        dest.writeByte(is_following ? (byte) 1 : (byte) 0);
    }

    public static final Creator<FacebookFriendModel> CREATOR = new Creator<FacebookFriendModel>() {
        public FacebookFriendModel createFromParcel(Parcel source) {
            return new FacebookFriendModel(source);
        }

        public FacebookFriendModel[] newArray(int size) {
            return new FacebookFriendModel[size];
        }
    };

    public FacebookFriendModel(Parcel in){
        this.user_uid = in.readString();
        this.user_id = in.readString();
        this.username = in.readString();
        this.facebook_id = in.readString();
        this.aws_url_profile = in.readString();
        this.is_following = in.readByte() != 0;
    }

}
