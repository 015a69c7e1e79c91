package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.aa;

/**
 * A plain stand-in for Play services' achievements load result: its Status (a()) and its buffer (b()).
 */
public interface d extends aa {
    a_2 b();
}
