package com.google.android.gms.common.data;

/**
 * A plain stand-in for Play services' data buffer: holds its DataHolder (a); b(i) gives row i.
 */
public abstract class b_2 {
    protected final DataHolder a;

    protected b_2(DataHolder holder) {
        this.a = holder;
    }

    public abstract Object b(int i);
}
