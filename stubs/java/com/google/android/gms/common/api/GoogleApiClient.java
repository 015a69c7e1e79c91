package com.google.android.gms.common.api;

import android.content.Context;

/**
 * A plain stand-in for Play services' API client. Google's sign-in is not rebuilt: connect() connects
 * at once, disconnect() disconnects.
 */
public class GoogleApiClient {
    private volatile boolean connected = false;

    public GoogleApiClient(Context context) {
    }

    /**
     * Play services' client connects asynchronously, so there isConnected stays false until the
     * connection completes.
     */
    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
