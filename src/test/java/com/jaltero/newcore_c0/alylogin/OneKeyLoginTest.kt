/*
 * Exercises the oneKeyLogin commands that MainActivity takes on its native channel, with
 * PhoneNumberAuthHelper answering from the shadowed connectivity and telephony services. Each test
 * sets the READ_PHONE_STATE grant and the active network, then sends nativeRequest. It then runs
 * the main looper so that queued work answers the DartReply, whose value or error fields the
 * assertions read.
 */
package com.jaltero.newcore_c0.alylogin

import android.Manifest.permission.READ_PHONE_STATE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.telephony.TelephonyManager
import com.jaltero.newcore_c0.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class OneKeyLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Robolectric's paused main looper runs posted tasks only on idle or runOneTask, which lets a
     * test act between stages.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())

    private fun request(cmd: String) =
        activity.flutterEngine.dartExecutor.invokeMethod(MainActivity.NATIVE_CHANNEL, "nativeRequest", mapOf("cmd" to cmd))

    /**
     * PhoneNumberAuthHelper counts a network as cellular only when it is connected and of
     * TYPE_MOBILE, so passing TYPE_WIFI makes it refuse.
     */
    private fun activeNetwork(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )

    /**
     * Throws instead of returning when the reply is an error or unanswered, since value is then
     * null.
     */
    private fun getToken(): String {
        val reply = request("oneKeyLogin_getToken")
        mainLooper.idle()
        return (reply.value as Map<*, *>)["token"] as String
    }

    @Test
    fun tokenOverCellularWithPhoneStateHeld() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("13860001234") // "6000" in the token
        activeNetwork(ConnectivityManager.TYPE_MOBILE)
        val token = getToken()
        assertTrue(token.isNotEmpty())
        // A token is the SIM number, a dash and a random UUID, as in 13860001234-<uuid>, so two
        // requests differ.
        assertNotEquals(token, getToken())
    }

    @Test
    fun phoneStateIsAskedThroughMainActivity() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE)
        val granted = request("oneKeyLogin_getToken")
        mainLooper.idle()
        val asked = shadowOf(activity).lastRequestedPermission
        // Nothing is granted yet, so MainActivity asks for the permission with this request code,
        // and the reply waits unanswered.
        assertEquals(10324, asked.requestCode)
        assertEquals(listOf(READ_PHONE_STATE), asked.requestedPermissions.toList())
        assertFalse(granted.answered)
        // The permission is granted in the shadow before the result is delivered, so any later
        // permission check agrees with that result.
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        activity.onRequestPermissionsResult(10324, arrayOf(READ_PHONE_STATE), intArrayOf(PERMISSION_GRANTED))
        mainLooper.idle()
        assertTrue(((granted.value as Map<*, *>)["token"] as String).isNotEmpty())

        shadowOf(app).denyPermissions(READ_PHONE_STATE)
        val refused = request("oneKeyLogin_getToken")
        mainLooper.idle()
        activity.onRequestPermissionsResult(10324, arrayOf(READ_PHONE_STATE), intArrayOf(PERMISSION_DENIED))
        mainLooper.idle()
        assertEquals("权限拒绝", refused.errorCode)
    }

    @Test
    fun noCellularNetworkStopsBeforePreLogin() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        activeNetwork(ConnectivityManager.TYPE_WIFI)
        val reply = request("oneKeyLogin_getToken")
        mainLooper.idle()
        // With Wi-Fi, checkAuthEnvEnable reports no cellular auth, so the request ends with this
        // error before preLogin.
        assertEquals("检测授权环境失败", reply.errorCode)
        assertEquals("当前状态不支持当前功能,请为app打开移动网络功能", reply.errorMessage)
    }

    @Test
    fun tokenFailureWhenCellularIsLostAfterPreLogin() {
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        activeNetwork(ConnectivityManager.TYPE_MOBILE)
        val reply = request("oneKeyLogin_getToken")
        mainLooper.runOneTask() // permission held: auth environment and pre-login
        // Switching to Wi-Fi between the tasks makes getLoginToken's own cellular check fail, so
        // its onTokenFailed becomes this error. Switched before the first task, the earlier
        // environment check would fail instead.
        activeNetwork(ConnectivityManager.TYPE_WIFI)
        mainLooper.idle()
        assertEquals("获取token失败", reply.errorCode)
        assertEquals("获取token失败", reply.errorMessage)
    }

    @Test
    fun quitAuthPageAnswersSuccess() {
        val reply = request("oneKeyLogin_quitAuthPage")
        mainLooper.idle()
        // No permission or network is set up for this command.
        assertEquals(mapOf("result" to "SUCCESS"), reply.value)
    }
}
