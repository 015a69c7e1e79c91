package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * A plain stand-in for Play services' advertising id client. Google's ad service is not rebuilt: the
 * id is made once per install and kept; ad tracking is not limited.
 */
public class AdvertisingIdClient {
    private static final String PREFERENCES = "advertising_id_stand_in";
    private static final String KEY_ID = "advertising_id";

    /**
     * Runs on any thread, unlike Play services, which throws IllegalStateException on the main
     * thread; the id here is per app, not per device.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return new Info(id, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
