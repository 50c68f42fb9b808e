/*
 * Runs one-tap phone-number login through a shared PhoneNumberAuthHelper. getToken chains the
 * steps in order: READ_PHONE_STATE permission, auth environment check, pre-login, then the login
 * token request. checkAuthEnv, preLogin, authAndGetToken and quitAuthPage all obtain the helper
 * through initHelper, which configures the login page on its first call and always registers the
 * one shared tokenListener. Login-token results from that listener go to every callback queued by
 * authAndGetToken, and the queue is then emptied. The queue is only changed inside posts to the
 * main-looper handler, so callers receive their results on the main thread.
 */
package com.jaltero.newcore_c0.alylogin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat

import com.google.gson.Gson
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.InitResult
import com.mobile.auth.gatewayauth.model.TokenRet
import com.jaltero.newcore_c0.MainActivity
import com.jaltero.newcore_c0.PermissionCallback
import com.jaltero.newcore_c0.R

object AlyLoginManager {
    /**
     * Raw message from the most recent onTokenFailed, stored before anything is posted; success
     * results never reset it.
     */
    var errorInfo: String? = null
    private const val TAG = "LOGIN"
    var resultToken: String? = null // 缓存本次取回的有效token
    var hasInit = false // 判断是否已初始化
    /**
     * Callbacks waiting for the next login-token result. It is added to, iterated and cleared only
     * inside handler posts, so it is never touched off the main thread.
     */
    private val callbackList = mutableListOf<Callback>()
    /**
     * Created lazily on the main looper; every callback delivery in this object goes through it.
     */
    val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * msg1 is a short label and msg2 an optional detail. checkPermission reports success with an
     * empty token.
     */
    interface Callback {
        fun onSuccess(token: String)
        fun onError(msg1: String, msg2: String?)
    }

    /**
     * Shared by every PhoneNumberAuthHelper.getInstance call. It answers getLoginToken by fanning
     * each result out to all queued callbacks.
     */
    private val tokenListener = object : TokenResultListener {
        override fun onTokenFailed(msg: String?) {
            Log.i(TAG, "aly login onTokenFailed $msg")
            errorInfo = msg
            handler.post {
                // Falls back to the raw text. If msg is null, fromJson returns null, the property
                // access throws and is caught, so msg2 stays null. If msg is JSON without
                // resultMsg, msg2 becomes null.
                var msg2: String? = msg
                try {
                    msg2 = Gson().fromJson(msg, AlyError::class.java).resultMsg
                } catch (e: Exception) {
                }
                for (callback in callbackList) {
                    callback.onError("获取token失败", msg2)
                }
                // Clearing here means each queued callback hears about at most one result.
                callbackList.clear()
            }

        }

        override fun onTokenSuccess(ret: String?) {
            Log.i(TAG, "aly login onTokenSuccess")
            val tokenRet = Gson().fromJson(ret, TokenRet::class.java)
            // A result whose code contains "6000" posts nothing, and queued callbacks stay in the
            // list for a later result.
            if (tokenRet?.code?.contains("6000") == true) {
            } else {
                // resultToken changes only when parsing gives a non-null TokenRet. A null or empty
                // ret yields null and is reported as an error.
                tokenRet?.run {
                    resultToken = token
                }
                handler.post {
                    for (callback in callbackList) {
                        if (tokenRet == null) {
                            callback.onError("未获取到有效的token", null)
                        } else {
                            callback.onSuccess(tokenRet.token)
                        }
                    }
                    callbackList.clear()
                }
            }
        }

    }

    /**
     * Double-checked under the class lock: only the first caller that still sees hasInit false
     * applies the UI config and returns that instance. Callers that lose the race fall through to
     * the plain getInstance call below.
     */
    private fun initHelper(ctx: Context): PhoneNumberAuthHelper {
        var result: PhoneNumberAuthHelper? = null
        if (!hasInit) {
            synchronized(AlyLoginManager::class.java) {
                if (!hasInit) {
                    result = PhoneNumberAuthHelper.getInstance(ctx, tokenListener)
                    result?.run {
                        // 设置debug
                        setDebugMode(false)
                        // The logo and button background are given as resource names, and the
                        // colours are read from ctx.resources. Callers pass the application
                        // context.
                        setAuthUIConfig(
                            AuthUIConfig.Builder()
                                .setLogoImgPath("ic_c0_logo")// LOGO
                                .setLogoWidth(160)
                                .setLogoHeight(46)
                                .setLogoOffsetY(62)
                                .setStatusBarColor(Color.WHITE)
                                .setSloganHidden(true)
                                .setNumberSize(30) // 手机号码字体大小
                                .setNumFieldOffsetY(136) // 手机号码Y轴偏移
                                .setLogBtnOffsetY(271) // 登录按钮Y轴偏移
                                .setSwitchOffsetY(331)
                                .setNavColor(Color.WHITE)
                                .setNavText("")
                                .setLogBtnText("立即登录")
                                .setLogBtnBackgroundPath("btn_primary")// 登录按钮背景
                                .setLogBtnHeight(44)
                                .setLogBtnTextColor(Color.WHITE)
                                .setLogoHidden(false)
                                .setSwitchAccTextSize(12)
                                .setPrivacyState(true)// 是否默认选中
                                .setPrivacyBefore("登录即同意《")
                                .setPrivacyEnd("》并使用本机号码登录")
                                .setAppPrivacyColor(
                                    ctx.resources.getColor(R.color.textColor),
                                    ctx.resources.getColor(R.color.primaryColor)
                                )
                                .setPrivacyOffsetY_B(25)
                                .setCheckboxHidden(false)
                                .setCheckBoxHeight(16)
                                .setCheckBoxWidth(16)
                                .setSwitchAccText("更多登录方式")
                                .setNavReturnHidden(true)
                                .setSwitchAccTextColor(ctx.resources.getColor(R.color.primaryColor))
                                .create()
                        )

                    }
                    // Set only after the configuration, so later calls skip it and reuse the
                    // helper as configured.
                    hasInit = true

                    return result!!
                }
            }
        }
        // Reached on every call after setup. It fetches the helper again with the same listener
        // and no re-configuration.
        return PhoneNumberAuthHelper.getInstance(ctx, tokenListener)
    }

    /**
     * 检查读取手机状态权限
     */
    fun checkPermission(ctx: Activity, callback: Callback) {
        Log.i(TAG, "check permission")
        // If the permission is missing, ctx must be a MainActivity, because of the cast below.
        // Both outcomes are posted, so the callback never runs inside this call.
        if (ActivityCompat.checkSelfPermission(
                ctx.applicationContext,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            (ctx as MainActivity).requestPermission(
                10324,
                arrayOf(Manifest.permission.READ_PHONE_STATE),
                object : PermissionCallback {
                    override fun onPermissionGranted(isRequestUser: Boolean) {
                        handler.post {
                            callback.onSuccess("")
                        }
                    }

                    override fun onPermissionDenied(isRequestUser: Boolean) {
                        handler.post {
                            callback.onError("权限拒绝", "")
                        }
                    }
                })
        } else {
            handler.post {
                callback.onSuccess("")
            }
        }
    }

    /**
     * 检查认证环境是否可用
     */
    fun checkAuthEnv(ctx: Context): InitResult {
        // Synchronous, and it initialises the helper as a side effect. In getToken this runs on
        // the main thread because checkPermission posts its success.
        val result = initHelper(ctx.applicationContext).checkAuthEnvEnable()
        Log.i(TAG, "check auth env result:" + result.isCan4GAuth + "::" + result.simPhoneNumber)
        return result
    }

    /**
     * 一键登录预取号
     */
    fun preLogin(ctx: Context, callback: Callback) {
        initHelper(ctx.applicationContext).preLogin(
            1,
            object : PreLoginResultListener {
                override fun onTokenFailed(msg1: String?, msg2: String?) {
                    Log.i(TAG, "prelogin failed:$msg1:$msg2")
                    handler.post {
                        // Builds "label:detail". For example, msg1 "A" with msg2 {"resultMsg":"B"}
                        // gives "A:B". If msg2 is null or the parse throws, msg stays msg1.
                        var msg: String? = msg1
                        try {
                            if (msg2 != null) {
                                msg = msg1 + ":" + Gson().fromJson(
                                    msg2,
                                    AlyError::class.java
                                ).resultMsg
                            }
                        } catch (e: Exception) {
                            Log.i(TAG, "预取号parse error失败：" + e)
                        }
                        callback.onError("预登录失败", msg)
                    }

                }

                override fun onTokenSuccess(token: String?) {
                    handler.post {

                        // A null or empty token is treated as failure, with an empty detail.
                        if (token == null || token.isEmpty()) {
                            callback.onError("预登录失败", "")
                        } else {
                            callback.onSuccess(token)
                        }
                    }
                }

            }
        )
    }

    /**
     * 获取登录token
     */
    fun authAndGetToken(ctx: Context, callback: Callback) {
        // The callback is queued before the request. Because the add is posted to the same FIFO
        // handler that the listener later posts results to, it is in the list before any result
        // for this request is delivered.
        val helper = initHelper(ctx.applicationContext)
        addCallback(callback)
        helper.getLoginToken(10000)
    }

    private fun addCallback(callback: Callback) {
        handler.post {
            callbackList.add(callback)
        }
    }

    /**
     * Both helper calls run on the main thread, with the page quit first and the loading indicator
     * hidden second.
     */
    fun quitAuthPage(ctx: Context) {
        val helper = initHelper(ctx.applicationContext)
        handler.post {
            helper.quitAuthActivity()
            helper.hideLoginLoading()
        }
    }


    /**
     * 获取Token
     * 主要流程：
     * 1. 检测权限
     * 2. 检测网络环境
     * 3. 预登录
     * 4. 登录，获取Token
     */
    fun getToken(activity: Activity, callback: Callback) {
        checkPermission(activity, object : Callback {
            override fun onSuccess(token: String) {
                Log.i(TAG, "login:checkPermission onSuccess $token")

                val authEnv = checkAuthEnv(activity)
                Log.i(TAG, "phoneNumber = " + authEnv.simPhoneNumber)
                if (authEnv.isCan4GAuth) {
                    preLogin(activity, object : Callback {
                        override fun onSuccess(token: String) {
                            Log.i(TAG, "phoneNumber = $token")
                            authAndGetToken(activity, object : Callback {
                                override fun onSuccess(token: String) {
                                    callback.onSuccess(token)
                                }

                                override fun onError(msg1: String, msg2: String?) {
                                    // msg2 here is what tokenListener passed, which is usually an
                                    // already-extracted resultMsg or plain text. In that case the
                                    // JSON parse throws and msg stays msg1. Only a JSON-object
                                    // msg2 adds ":resultMsg".
                                    var msg = msg1
                                    try {
                                        if (msg2 != null) {
                                            msg =
                                                msg1 + ":" + Gson().fromJson(
                                                    msg2,
                                                    AlyError::class.java
                                                ).resultMsg
                                        }
                                    } catch (e: Exception) {
                                        Log.i(TAG, "获取token parse error失败：" + e)
                                    }
                                    callback.onError("获取token失败", msg)
                                }

                            })
                        }

                        // Pre-login failures are passed through unchanged.
                        override fun onError(msg1: String, msg2: String?) {
                            callback.onError(msg1, msg2)
                        }

                    })
                } else {
                    // A false isCan4GAuth ends the chain here, without pre-login or a token
                    // request.
                    callback.onError("检测授权环境失败", "当前状态不支持当前功能,请为app打开移动网络功能")
                }
            }

            // A permission denial is passed on with the label "权限拒绝" and an empty detail.
            override fun onError(msg1: String, msg2: String?) {
                callback.onError(msg1, msg2)
            }
        })
    }
}
