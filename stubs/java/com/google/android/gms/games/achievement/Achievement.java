package com.google.android.gms.games.achievement;

/**
 * A plain stand-in for Play services' achievement row: its id (a()) and its state (n()).
 */
public final class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    /**
     * Only id and state are held, whereas Play services' Achievement also carries a name,
     * description, type, step counts and a hidden state.
     */
    private final String id;
    private final int state;

    public Achievement(String id, int state) {
        this.id = id;
        this.state = state;
    }

    public String a() {
        return id;
    }

    public int n() {
        return state;
    }
}
