/*
 * Java side of a class whose operations are declared native; the static block loads the shared
 * library before any native method can be called. A private constructor stores a Context, and a
 * static volatile field holds an instance of this type. The access$ helpers let other classes read
 * c, call c(String) and call the static b(String).
 */
package com.mobile.auth.gatewayauth.c;

import android.content.Context;

import com.mobile.auth.gatewayauth.model.UStruct;
import com.mobile.auth.gatewayauth.s;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class a {

    static {
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
    }

    // Field names are read by the native library.
    private ExecutorService b = Executors.newFixedThreadPool(5);

    private Context c;

    private static volatile a a;

    static Context access$7200(a target) {
        return target.c;
    }

    static void access$7500(a target, String value) {
        target.c(value);
    }

    static boolean access$7700(String value) {
        return b(value);
    }

    private a(Context context) {
        this.c = context;
    }

    public final native void a(s sVar);

    public final native void a(s sVar, String str);

    public final native void a(UStruct uStruct);

    public final native void a(UStruct uStruct, String str, String str2);

    public static native a a(Context context);

    private native static boolean b(String str);

    /**
     * Being synchronized, calls to this method on one instance run one at a time.
     */
    private synchronized native void c(String str);
}
