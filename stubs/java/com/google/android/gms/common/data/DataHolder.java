package com.google.android.gms.common.data;

import android.os.Bundle;

/**
 * A plain stand-in for Play services' DataHolder: only its metadata (f()).
 */
public final class DataHolder {
    private final Bundle metadata;

    public DataHolder(Bundle metadata) {
        this.metadata = metadata;
    }

    public Bundle f() {
        return metadata;
    }
}
