// Stand-in for the carrier login SDK's base of one carrier's gateway (see README): the state that
// ctcc/a.java reads and sets. The work runs in the carrier class's native methods, inside the SDK's
// native library, which is not rebuilt.
package com.mobile.auth.gatewayauth;

import android.content.Context;

import com.mobile.auth.gatewayauth.model.UStruct;

import java.util.HashMap;

public abstract class a_2 {
    protected String a_3;
    protected Context b_3;
    protected String c;
    protected String e_3;
    protected TokenResultListener f;
    protected PreLoginResultListener g;
    protected String h;
    protected String i;
    protected int j;
    protected UStruct k = new UStruct();
    protected String l;
    protected int m;
    protected HashMap n;
    protected int o;

    public abstract void a();

    public abstract void a(String str, int i, PreLoginResultListener preLoginResultListener);

    public abstract void a(String str);

    public abstract void b(String str);

    public abstract void c();

    public abstract void c(String str);

    /** Reached only from the native library. */
    protected void d(String str) {
    }

    /** Reached only from the native library. */
    protected void f() {
    }
}
