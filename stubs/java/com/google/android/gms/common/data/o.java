package com.google.android.gms.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plain stand-in for Play services' buffer of parcelled rows: a(i) makes row i with the creator.
 */
public class o {
    private final DataHolder holder;
    private final Parcelable.Creator creator;

    public o(DataHolder holder, Parcelable.Creator creator) {
        this.holder = holder;
        this.creator = creator;
    }

    public Object a(int i) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInt(i);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
