// Stand-in for the carrier login SDK's models (see README).
package com.mobile.auth.gatewayauth.model

class InitResult(val isCan4GAuth: Boolean, val simPhoneNumber: String?)

/** One request's record, as ctcc/a.java fills it. */
class UStruct {
    var startTime: String? = null
    var endTime: String? = null
    var wholeMS: String? = null
    var success = false
    var failRet: String? = null
}
