package com.google.android.gms.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plain stand-in for Play services' person creator: a_3 makes a row (afg) from its parcelled index.
 */
public class pi {
    public static final Parcelable.Creator a_3 = new Parcelable.Creator<afg>() {
        public afg createFromParcel(Parcel parcel) {
            return new afg(null, parcel.readInt());
        }

        public afg[] newArray(int size) {
            return new afg[size];
        }
    };
}
