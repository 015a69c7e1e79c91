package com.google.android.gms.plus.a.b;

/**
 * A plain stand-in for a Play services person part that a_2 returns; no file calls a member of it.
 */
public interface h extends com.google.android.gms.common.data.j {
}
