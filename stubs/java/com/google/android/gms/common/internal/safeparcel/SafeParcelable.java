package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcelable;

/**
 * A plain stand-in for Play services' SafeParcelable: a Parcelable.
 */
public interface SafeParcelable extends Parcelable {
}
