package com.google.android.gms.internal;

import android.os.Parcel;

/**
 * A plain stand-in for Play services' writer of hl$b: writes its version code and status code.
 */
public class pe {

    public static void a(hl$b result, Parcel parcel, int flags) {
        parcel.writeInt(result.d);
        parcel.writeInt(result.a != null ? result.a.i() : 0);
    }
}
