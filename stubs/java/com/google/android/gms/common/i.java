package com.google.android.gms.common;

import android.content.Context;

/**
 * A plain stand-in for Play services' availability check: the stand-ins in stubs/ are always there.
 */
public final class i {

    /** Answers 0, Play services available. */
    public static int a(Context context) {
        return 0;
    }
}
