// Stand-in for the carrier login SDK's token result (see README); Java, so its texts reach Kotlin
// callers as platform types, as the SDK's do.
package com.mobile.auth.gatewayauth.model;

public class TokenRet {
    private String vendorName;
    private String code;
    private String msg;
    private String token;

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
