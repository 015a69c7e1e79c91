package com.google.android.gms.common.data;

/**
 * A plain stand-in for Play services' data row type; no file calls a member of it.
 */
public interface j {
}
