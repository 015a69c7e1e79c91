/*
 * Presents each row of a DataHolder as an a_2. The constructor fixes the row source once, and
 * b(int), the untyped accessor, forwards to a(int).
 */
package com.google.android.gms.plus.a.b;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.afg;
import com.google.android.gms.internal.pi;

public final class q extends com.google.android.gms.common.data.b_2 {
    private final com.google.android.gms.common.data.o b;

    public q(DataHolder holder) {
        super(holder);
        // Rows are read as safe parcelables only when the holder's metadata says so
        if (holder.f() != null && holder.f().getBoolean("com.google.android.gms.plus.IsSafeParcelable", false)) {
            b = new com.google.android.gms.common.data.o(holder, pi.a_3);
        } else {
            b = null;
        }
    }

    public a_2 a(int i) {
        // With no o, each call builds a fresh afg from the inherited field a and the index, so two
        // calls for one row give two distinct objects.
        return b != null ? (a_2) b.a(i) : new afg(a, i);
    }

    @Override
    public Object b(int i) {
        return a(i);
    }
}
