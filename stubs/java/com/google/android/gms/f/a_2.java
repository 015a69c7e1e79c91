package com.google.android.gms.f;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * A plain stand-in for Play services' GCM client. Google's push service is not rebuilt: registering
 * makes an id on this device, once per install, and keeps it.
 */
public class a_2 {
    private static final String PREFERENCES = "gcm_stand_in";
    private static final String KEY_ID = "registration_id";

    private final Context context;

    private a_2(Context context) {
        this.context = context.getApplicationContext();
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /** Registers with the given senders and answers this install's registration id. */
    public synchronized String a(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("no sender id");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    /** The message type the intent names, "gcm" when it names none. */
    public String a(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : "gcm";
    }
}
