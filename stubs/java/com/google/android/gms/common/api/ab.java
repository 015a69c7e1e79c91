package com.google.android.gms.common.api;

/**
 * A plain stand-in for Play services' result callback.
 */
public interface ab<R> {
    void onResult(R result);
}
