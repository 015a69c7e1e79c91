package com.google.android.gms.internal;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.plus.a.b.a_2;
import com.google.android.gms.plus.a.b.b_2;
import com.google.android.gms.plus.a.b.c;
import com.google.android.gms.plus.a.b.h;
import com.google.android.gms.plus.a.b.i;

import java.util.List;

/**
 * A plain stand-in for Play services' person row over a DataHolder: row b of holder a, every field
 * empty (false, 0 or null).
 */
public class afg implements a_2 {
    final DataHolder a;
    final int b;

    /**
     * The holder and row are only stored and nothing here reads them, whereas Play services' row
     * reads each field from that row of its holder.
     */
    public afg(DataHolder holder, int row) {
        this.a = holder;
        this.b = row;
    }

    public boolean A() {
        return false;
    }

    public boolean B() {
        return false;
    }

    public boolean C() {
        return false;
    }

    public String D() {
        return null;
    }

    public boolean E() {
        return false;
    }

    public i F() {
        return null;
    }

    public boolean G() {
        return false;
    }

    public String H() {
        return null;
    }

    public boolean I() {
        return false;
    }

    public int J() {
        return 0;
    }

    public boolean K() {
        return false;
    }

    public List L() {
        return null;
    }

    public boolean M() {
        return false;
    }

    public List N() {
        return null;
    }

    public boolean O() {
        return false;
    }

    public int P() {
        return 0;
    }

    public boolean Q() {
        return false;
    }

    public int R() {
        return 0;
    }

    public boolean S() {
        return false;
    }

    public String T() {
        return null;
    }

    public boolean U() {
        return false;
    }

    public String V() {
        return null;
    }

    public boolean W() {
        return false;
    }

    public List X() {
        return null;
    }

    public boolean Y() {
        return false;
    }

    public boolean Z() {
        return false;
    }

    public boolean aa() {
        return false;
    }

    public String d() {
        return null;
    }

    public boolean e() {
        return false;
    }

    public b_2 f() {
        return null;
    }

    public boolean g() {
        return false;
    }

    public boolean k() {
        return false;
    }

    public String l() {
        return null;
    }

    public boolean m() {
        return false;
    }

    public int n() {
        return 0;
    }

    public boolean o() {
        return false;
    }

    public c p() {
        return null;
    }

    public boolean q() {
        return false;
    }

    public String r() {
        return null;
    }

    public boolean s() {
        return false;
    }

    public String t() {
        return null;
    }

    public String t_() {
        return null;
    }

    public boolean u() {
        return false;
    }

    public int v() {
        return 0;
    }

    public boolean w() {
        return false;
    }

    public String x() {
        return null;
    }

    public boolean y() {
        return false;
    }

    public h z() {
        return null;
    }
}
