/*
 * Java side of a subclass of a_2 whose main operations are native methods from the library loaded
 * in the static block. The private constructor fills the inherited fields and then calls the
 * native a(). The access$ helpers let other classes read and write those inherited fields and call
 * f and d. access$23400 is the Java failure path: it records the failure in the UStruct, reports
 * it through c.a, and then tells either the pre-login listener or the token listener.
 */
package com.mobile.auth.gatewayauth.ctcc;

import android.content.Context;

import cn.com.chinatelecom.gateway.lib.PreCodeListener;
import cn.com.chinatelecom.gateway.lib.o;

import com.alibaba.fastjson.JSON;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.a_2;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.model.UStruct;

import java.util.HashMap;

public class a extends a_2 {

    // Field names are read by the native library.
    private static a q;

    static {
        // Loading the library here means the native methods resolve before any instance exists. q
        // starts as null.
        System.loadLibrary("alicomphonenumberauthsdk-release_alijtca_plus");
        q = null;
    }

    private o r;

    private PreCodeListener p;

    /**
     * Each access$ helper reads one inherited field for code outside this class. Several helpers
     * return the same field: many return k, and several return c, a_3 or b_3.
     */
    static String access$7200(a target) {
        return target.e_3;
    }

    static HashMap access$7500(a target) {
        return target.n;
    }

    static int access$7700(a target) {
        return target.o;
    }

    static HashMap access$8300(a target) {
        return target.n;
    }

    static PreLoginResultListener access$8400(a target) {
        return target.g;
    }

    static void access$8900(a target) {
        target.f();
    }

    static String access$9000(a target) {
        return target.c;
    }

    static UStruct access$9200(a target) {
        return target.k;
    }

    static UStruct access$10100(a target) {
        return target.k;
    }

    static UStruct access$10200(a target) {
        return target.k;
    }

    static UStruct access$10400(a target) {
        return target.k;
    }

    static UStruct access$10500(a target) {
        return target.k;
    }

    static String access$10600(a target) {
        return target.c;
    }

    static String access$10800(a target) {
        return target.a_3;
    }

    static Context access$11100(a target) {
        return target.b_3;
    }

    static String access$11400(a target) {
        return target.c;
    }

    static String access$11500(a target) {
        return target.l;
    }

    static String access$11800(a target) {
        return target.a_3;
    }

    static Context access$12200(a target) {
        return target.b_3;
    }

    static TokenResultListener access$12400(a target) {
        return target.f;
    }

    /**
     * Like the other setters, this one returns the value it assigns, so a caller can assign and
     * use the value in one expression. access$15700 assigns c in the same way.
     */
    static String access$12800(a target, String value) {
        target.c = value;
        return value;
    }

    static HashMap access$13400(a target, HashMap value) {
        target.n = value;
        return value;
    }

    static int access$13500(a target) {
        return target.m;
    }

    static void access$13800(a target, String value) {
        target.d(value);
    }

    static String access$14800(a target) {
        return target.c;
    }

    static String access$15200(a target, String value) {
        target.e_3 = value;
        return value;
    }

    static UStruct access$15600(a target) {
        return target.k;
    }

    static String access$15700(a target, String value) {
        target.c = value;
        return value;
    }

    static UStruct access$15800(a target) {
        return target.k;
    }

    static void access$16300(a target, String value) {
        target.d(value);
    }

    static UStruct access$16400(a target) {
        return target.k;
    }

    static UStruct access$16600(a target) {
        return target.k;
    }

    static UStruct access$17500(a target) {
        return target.k;
    }

    static String access$17900(a target) {
        return target.c;
    }

    static String access$18100(a target) {
        return target.a_3;
    }

    static Context access$18500(a target) {
        return target.b_3;
    }

    static String access$18700(a target) {
        return target.c;
    }

    static String access$19200(a target) {
        return target.l;
    }

    static String access$19600(a target) {
        return target.a_3;
    }

    static Context access$19700(a target) {
        return target.b_3;
    }

    static String access$19800(a target) {
        return target.e_3;
    }

    static UStruct access$20100(a target) {
        return target.k;
    }

    static UStruct access$20200(a target) {
        return target.k;
    }

    static UStruct access$20700(a target) {
        return target.k;
    }

    static UStruct access$21500(a target) {
        return target.k;
    }

    static UStruct access$21800(a target) {
        return target.k;
    }

    static String access$22300(a target) {
        return target.c;
    }

    static String access$22500(a target) {
        return target.a_3;
    }

    static Context access$22800(a target) {
        return target.b_3;
    }

    static int access$23100(a target) {
        return target.m;
    }

    static HashMap access$23300(a target) {
        return target.n;
    }

    /**
     * The failure is written into k before any listener is called, so the record is complete even
     * if a listener throws.
     */
    static void access$23400(a target, String failRet, String code, String msg) {
        target.k.setEndTime(com.mobile.auth.gatewayauth.utils.b.a());
        // The duration is the current time minus the parsed start time. For example, a start of
        // 1000 ms and a current time of 1500 ms store "500".
        target.k.setWholeMS(String.valueOf(System.currentTimeMillis()
                - com.mobile.auth.gatewayauth.utils.b.a(target.k.getStartTime())));
        target.k.setSuccess(false);
        target.k.setFailRet(failRet);
        // The failed UStruct goes to the instance that c.a.a(Context) returns for this context.
        com.mobile.auth.gatewayauth.c.a.a(target.b_3).a(target.k);
        // pre-login failures go to the pre-login listener
        if (target.m == 4) {
            target.g.onTokenFailed("CTCC", failRet);
            return;
        }
        // Any mode other than 4 sends the token listener a JSON TokenRet, built with fastjson,
        // that carries the vendor name, code and message.
        TokenRet ret = new TokenRet();
        ret.setVendorName(target.a_3);
        ret.setCode(code);
        ret.setMsg(msg);
        target.f.onTokenFailed(JSON.toJSONString(ret));
    }

    public static native a a(Context context,
                         TokenResultListener tokenResultListener, String str, String str2, int i);

    @Override
    public final native void a();

    /**
     * Stores the context, listener and arguments in inherited fields, and sets the vendor name
     * before anything else runs. The native a() is called last, so any of these fields it reads
     * are already set.
     */
    private a(Context context, TokenResultListener tokenResultListener, String str, String str2, int i) {
        this.b_3 = context;
        this.f = tokenResultListener;
        this.h = str;
        this.i = str2;
        this.j = i;
        a_3 = "ct_sjl";
        a();
    }

    /**
     * These overrides of a_2 have native bodies in the loaded library.
     */
    @Override
    public final native void a(String str, int i, PreLoginResultListener preLoginResultListener);

    @Override
    public final native void a(String str);

    @Override
    public final native void b(String str);

    @Override
    public final native void c();

    @Override
    public final native void c(String str);

}
