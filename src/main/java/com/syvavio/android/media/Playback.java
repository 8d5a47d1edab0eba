/*
 * Describes one item to play: a display title, an mrl used as the media location, a start offset,
 * and optional credentials. It can be passed between Android components as a Parcelable.
 */
package com.syvavio.android.media;

import android.os.Parcel;
import android.os.Parcelable;

public class Playback implements Parcelable {

    public String title;
    public String mrl;
    public int startTime;
    public String username;
    public String password;

    public Playback(String title, String mrl) {
        this.title = title;
        this.mrl = mrl;
        // startTime is 0 in every constructor that does not take it, and the credential fields
        // stay null unless the four-argument constructor is used.
        this.startTime = 0;
    }
    
    public Playback(String title, String mrl, int startTime) {
        this.title = title;
        this.mrl = mrl;
        this.startTime = startTime;
    }
    
    public Playback(String title, String mrl, String username, String password) {
        this.title = title;
        this.mrl = mrl;
        this.startTime = 0;
        this.username = username;
        this.password = password;
    }
    
    @Override
    public String toString() {
        return title + " [at] " + mrl + " ~ " + startTime;
    }

    // -- PARCELABLE IMPLEMENTATION --

    public static final Parcelable.Creator<Playback> CREATOR = new Parcelable.Creator<Playback>() {
        @Override
        public Playback createFromParcel(Parcel in) {
            return new Playback(in);
        }

        @Override
        public Playback[] newArray(int size) {
            return new Playback[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them, title then mrl, so the two methods must
     * change together.
     */
    public Playback(Parcel in) {
        title = in.readString();
        mrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(mrl);
    }

}
