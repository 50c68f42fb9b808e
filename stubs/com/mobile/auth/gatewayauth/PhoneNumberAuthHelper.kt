// Stand-in for the carrier one-click login SDK (a sign-in service, not rebuilt; see README). It
// decides from the device alone: the carrier gateway can tell the number only over a cellular data
// network. No login page is drawn, and the UI configuration is only kept.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import com.google.gson.Gson
import com.mobile.auth.gatewayauth.model.InitResult
import com.mobile.auth.gatewayauth.model.TokenRet
import java.util.UUID

class PhoneNumberAuthHelper private constructor(private val context: Context) {
    private var tokenListener: TokenResultListener? = null
    private var authUIConfig: AuthUIConfig? = null

    fun setDebugMode(debug: Boolean) {}

    fun setAuthUIConfig(config: AuthUIConfig) {
        authUIConfig = config
    }

    fun checkAuthEnvEnable() = InitResult(onCellular(), simPhoneNumber())

    fun preLogin(timeout: Int, listener: PreLoginResultListener) {
        if (onCellular()) {
            listener.onTokenSuccess(Gson().toJson(TokenRet().apply { msg = "pre-login done" }))
        } else {
            listener.onTokenFailed(CODE_NO_CELLULAR.toString(), failure(CODE_NO_CELLULAR, MSG_NO_CELLULAR))
        }
    }

    /** Answers the listener given to getInstance with a fresh token. */
    fun getLoginToken(timeout: Int) {
        // The timeout is ignored and the listener is answered before this call returns, while the
        // SDK answers later from its login page.
        if (!onCellular()) {
            tokenListener?.onTokenFailed(failure(CODE_NO_CELLULAR, MSG_NO_CELLULAR))
            return
        }
        // the token names the number that the gateway vouches for
        val token = "${simPhoneNumber().orEmpty()}-${UUID.randomUUID()}"
        tokenListener?.onTokenSuccess(Gson().toJson(TokenRet().apply { code = "0"; msg = "ok"; this.token = token }))
    }

    fun quitAuthActivity() {}

    fun hideLoginLoading() {}

    private fun onCellular(): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.let { it.isConnected && it.type == ConnectivityManager.TYPE_MOBILE } ?: false
    }

    private fun simPhoneNumber(): String? = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).line1Number
    } catch (e: SecurityException) {
        null
    }

    private fun failure(code: Int, msg: String) = Gson().toJson(mapOf("resultCode" to code, "resultMsg" to msg))

    companion object {
        private const val CODE_NO_CELLULAR = 1
        private const val MSG_NO_CELLULAR = "no cellular data network"
        private var instance: PhoneNumberAuthHelper? = null

        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper {
            // one helper for the application
            val helper = instance?.takeIf { it.context === context.applicationContext }
                ?: PhoneNumberAuthHelper(context.applicationContext).also { instance = it }
            helper.tokenListener = listener
            return helper
        }
    }
}
