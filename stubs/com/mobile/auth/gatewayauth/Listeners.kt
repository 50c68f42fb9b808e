// Stand-in for the carrier login SDK's listeners and its internal types that the first commit's
// SDK classes (c/a.java, ctcc/a.java) name (see README).
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    fun onTokenSuccess(ret: String?)
    fun onTokenFailed(ret: String?)
}

interface PreLoginResultListener {
    fun onTokenSuccess(vendor: String?)
    fun onTokenFailed(vendor: String?, ret: String?)
}

/** Only named as a parameter of c/a.java's native methods. */
class s
