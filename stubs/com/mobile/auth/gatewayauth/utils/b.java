// Stand-in for the carrier login SDK's time helper (see README): times are kept as text.
package com.mobile.auth.gatewayauth.utils;

public class b {
    /** The current time, as UStruct keeps it. */
    public static String a() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** The milliseconds of a time that a() gave. */
    public static long a(String time) {
        return Long.parseLong(time);
    }
}
