package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain stand-in for Play services' achievement buffer: b() rows, a(i) one row, c() releases them.
 */
public final class a_2 {
    private final List<Achievement> rows;

    public a_2(List<Achievement> rows) {
        this.rows = new ArrayList<Achievement>(rows);
    }

    public int b() {
        return rows.size();
    }

    public Achievement a(int index) {
        return rows.get(index);
    }

    public void c() {
        rows.clear();
    }
}
