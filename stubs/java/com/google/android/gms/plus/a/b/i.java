package com.google.android.gms.plus.a.b;

/**
 * A plain stand-in for a Play services person part that a_2 returns; no file calls a member of it.
 */
public interface i extends com.google.android.gms.common.data.j {
}
