package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A plain stand-in for Play services' pending result: a(ab) hands the result to the callback on the
 * main thread, as Play services does.
 */
public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void a(final ab<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
