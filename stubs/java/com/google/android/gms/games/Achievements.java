package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.a_2;
import com.google.android.gms.games.achievement.e;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain stand-in for Play services' achievements API (games.d.h). Google's games service is not
 * rebuilt: its catalogue, fixed for a run as the server's is, holds the ids given to setCatalogue,
 * each locked until unlocked, in memory.
 */
public final class Achievements {
    /** The status codes Play services answers while signed out and for an id it does not know. */
    public static final int STATUS_SIGN_IN_REQUIRED = 4;
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;

    private static final Map<String, Integer> catalogue = new LinkedHashMap<String, Integer>();

    /** Sets the catalogue: the given ids, each locked. */
    public static synchronized void setCatalogue(String... ids) {
        catalogue.clear();
        for (String id : ids) {
            catalogue.put(id, Achievement.STATE_REVEALED);
        }
    }

    Achievements() {
    }

    /** Loads every achievement with its state. */
    public PendingResult<com.google.android.gms.games.achievement.d> a(GoogleApiClient client, boolean forceReload) {
        final List<Achievement> rows = new ArrayList<Achievement>();
        final Status status = new Status(client.isConnected() ? 0 : STATUS_SIGN_IN_REQUIRED);
        if (client.isConnected()) {
            synchronized (Achievements.class) {
                for (Map.Entry<String, Integer> entry : catalogue.entrySet()) {
                    rows.add(new Achievement(entry.getKey(), entry.getValue()));
                }
            }
        }
        return new PendingResult<com.google.android.gms.games.achievement.d>(new com.google.android.gms.games.achievement.d() {
            public Status a() {
                return status;
            }

            public a_2 b() {
                return new a_2(rows);
            }
        });
    }

    /** Unlocks one achievement. */
    public PendingResult<e> d(GoogleApiClient client, String id) {
        int code = 0;
        synchronized (Achievements.class) {
            if (!client.isConnected()) {
                code = STATUS_SIGN_IN_REQUIRED;
            } else if (!catalogue.containsKey(id)) {
                code = STATUS_ACHIEVEMENT_UNKNOWN;
            } else {
                catalogue.put(id, Achievement.STATE_UNLOCKED);
            }
        }
        final Status status = new Status(code);
        return new PendingResult<e>(new e() {
            public Status a() {
                return status;
            }
        });
    }

    /** The Intent that shows the achievements. */
    public Intent a(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }
}
