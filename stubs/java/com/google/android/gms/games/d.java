package com.google.android.gms.games;

/**
 * A plain stand-in for Play services' games entry point: h is the achievements API.
 */
public final class d {
    public static final Achievements h = new Achievements();
}
