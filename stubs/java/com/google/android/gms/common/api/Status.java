package com.google.android.gms.common.api;

/**
 * A plain stand-in for Play services' Status: a status code, 0 for success.
 */
public final class Status {
    private final int code;

    public Status(int code) {
        this.code = code;
    }

    public int i() {
        return code;
    }
}
