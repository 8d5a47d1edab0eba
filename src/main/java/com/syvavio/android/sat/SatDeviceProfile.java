/*
 * Holds one device's uid, purpose, name and shared flag, and can be passed between Android
 * components as a Parcelable. Sorting puts unshared profiles before shared ones, and orders each
 * group by name.
 */
package com.syvavio.android.sat;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class SatDeviceProfile implements Parcelable, Comparable<SatDeviceProfile> {
	
	public String uid;
	public String purpose;
	public String name;
	public boolean isShared;
	
	public SatDeviceProfile(String uid, String purpose, String name, boolean isShared) {
		this.uid     = uid;
		this.purpose = purpose;
		this.name    = name;
		this.isShared = isShared;
	}
	
	/**
	 * Reads the fields in the same order that writeToParcel writes them; changing one order
	 * without the other would mix up the fields.
	 */
	private SatDeviceProfile(Parcel in) {
		uid     = in.readString();
		purpose = in.readString();
		name    = in.readString();
		isShared  = (in.readByte() != 0);
	}
	
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel out, int flags) {
    	out.writeString(uid);
    	out.writeString(purpose);
    	out.writeString(name);
    	// The flag is stored as one byte, 1 for true and 0 for false, and the parcel constructor
    	// turns it back with != 0.
    	out.writeByte((byte)(isShared ? 1 : 0));
    }
    
    public static final Parcelable.Creator<SatDeviceProfile> CREATOR = new Parcelable.Creator<SatDeviceProfile>() {
        public SatDeviceProfile createFromParcel(Parcel in) {
            return new SatDeviceProfile(in);
        }

        public SatDeviceProfile[] newArray(int size) {
            return new SatDeviceProfile[size];
        }
    };
    
	@Override
	public String toString() {
		return String.format(Locale.US, "<RAW>%s(%s)-%s", uid, name, purpose);
	}
	
	@Override
	public int compareTo(SatDeviceProfile another) {
		// When the flags match, names decide, so name must be non-null here or String.compareTo
		// throws. Example: an unshared "B" sorts before a shared "A", because the flags differ and
		// the unshared side returns -1.
		if (this.isShared == another.isShared) {
			return this.name.compareTo(another.name);
		}
		else {
			return this.isShared ? 1 : -1;
		}
	}
}
