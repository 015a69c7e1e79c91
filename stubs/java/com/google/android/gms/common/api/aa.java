package com.google.android.gms.common.api;

/**
 * A plain stand-in for Play services' result: anything that carries a Status.
 */
public interface aa {
    Status a();
}
