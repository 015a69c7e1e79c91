package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.aa;

/**
 * A plain stand-in for Play services' achievement unlock result: its Status (a()).
 */
public interface e extends aa {
}
