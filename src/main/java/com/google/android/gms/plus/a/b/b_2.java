/*
 * Declares two int accessors and two boolean accessors on top of j; a_2.f() returns this type.
 */
package com.google.android.gms.plus.a.b;

public interface b_2 extends com.google.android.gms.common.data.j {
    int d();

    boolean e();

    int f();

    boolean g();
}
