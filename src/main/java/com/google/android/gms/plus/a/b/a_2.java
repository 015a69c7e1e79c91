/*
 * Declares a read-only interface extending j. It is made of accessors that return strings, ints,
 * lists, booleans and the types b_2, c, h and i. It holds no state, and its declarations impose no
 * call order. q hands out each buffer row as this type, either through o or as an afg.
 */
package com.google.android.gms.plus.a.b;

import java.util.List;

public interface a_2 extends com.google.android.gms.common.data.j {
    boolean A();

    boolean B();

    boolean C();

    String D();

    boolean E();

    i F();

    boolean G();

    String H();

    boolean I();

    int J();

    boolean K();

    List L();

    boolean M();

    List N();

    boolean O();

    int P();

    boolean Q();

    int R();

    boolean S();

    String T();

    boolean U();

    String V();

    boolean W();

    List X();

    boolean Y();

    boolean Z();

    boolean aa();

    String d();

    boolean e();

    b_2 f();

    boolean g();

    boolean k();

    String l();

    boolean m();

    int n();

    boolean o();

    c p();

    boolean q();

    String r();

    boolean s();

    String t();

    String t_();

    boolean u();

    int v();

    boolean w();

    String x();

    boolean y();

    h z();
}
