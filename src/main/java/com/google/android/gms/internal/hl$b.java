/*
 * Holds a Status and a list of results as a parcelable result object, exposing the status through
 * a(); the no-argument constructor fixes the version field at 1, while the other constructor sets
 * all three fields.
 */
package com.google.android.gms.internal;

import android.os.Parcel;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

import java.util.List;

public class hl$b implements com.google.android.gms.common.api.aa, SafeParcelable {
    public static final pe c;
    public Status a;
    public List b;
    final int d;

    static {
        c = new pe();
    }

    public hl$b() {
        this.d = 1;
    }

    /**
     * Keeps whatever version it is given, so d can differ from 1 here.
     */
    hl$b(int versionCode, Status status, List results) {
        this.d = versionCode;
        this.a = status;
        this.b = results;
    }

    @Override
    public Status a() {
        return this.a;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        pe.a(this, parcel, i);
    }
}
