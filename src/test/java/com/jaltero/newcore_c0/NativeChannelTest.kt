package com.jaltero.newcore_c0

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NativeChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = activity.flutterEngine.dartExecutor

    private fun call(method: String, cmd: String, arguments: Map<String, Any?> = emptyMap()) =
        dart.invokeMethod(MainActivity.NATIVE_CHANNEL, method, mapOf("cmd" to cmd) + arguments)

    private fun send(cmd: String, arguments: Map<String, Any?> = emptyMap()) = call("nativeSend", cmd, arguments)
    private fun request(cmd: String, arguments: Map<String, Any?> = emptyMap()) = call("nativeRequest", cmd, arguments)

    /** The user answers the prompt; the system records a grant. */
    private fun answer(requestCode: Int, granted: Boolean, vararg permissions: String) {
        if (granted) shadowOf(app).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(requestCode, arrayOf(*permissions),
            IntArray(permissions.size) { if (granted) PERMISSION_GRANTED else PERMISSION_DENIED })
    }

    private fun asked(requestCode: Int, vararg permissions: String) {
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(requestCode, asked.requestCode)
        assertEquals(permissions.toList(), asked.requestedPermissions.toList())
    }

    /** The settings dialog is up; its button opens the app's details settings under requestCode. */
    private fun settingsDialogOpensDetails(requestCode: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.action)
        assertEquals(Uri.parse("package:com.jaltero.free.mes"), settings.intent.data)
        assertEquals(requestCode, settings.requestCode)
        shadowOf(activity).clearNextStartedActivities()
    }

    @Test
    fun nativeRouteIsAcknowledgedForAnyRoute() {
        for (route in listOf("ncnative://newcore/home", "https://example.invalid/a", "", null)) {
            val reply = dart.invokeMethod(MainActivity.NATIVE_CHANNEL, "nativeRoute", mapOf("route" to route))
            assertTrue(reply.answered)
            assertNull(reply.value)
        }
    }

    @Test
    fun notificationSettingsAreReadBackWithTrueAsDefault() {
        assertEquals(mapOf("isAlertSound" to true, "isAlertVibrate" to true), request("readNotificationSetting").value)
        send("writeNotificationSetting", mapOf("isAlertSound" to false, "isAlertVibrate" to "no"))
        assertEquals(mapOf("isAlertSound" to false, "isAlertVibrate" to true), request("readNotificationSetting").value)
    }

    @Test
    fun callPhoneAsksThenCallsOrOffersSettings() {
        send("callPhone", mapOf("phoneNumber" to "10086"))
        asked(4002, CALL_PHONE)
        answer(4002, false, CALL_PHONE)
        settingsDialogOpensDetails(4002)

        answer(4002, true, CALL_PHONE)
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(Uri.parse("tel:10086"), call.data)

        send("callPhone", mapOf("phoneNumber" to "10010"))
        assertEquals(Uri.parse("tel:10010"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun backToHomeStartsTheHomeScreen() {
        send("backToHome")
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(home.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun finishSetsTheResultFromResultStatus() {
        send("finish", mapOf("resultStatus" to true, "orderId" to "7"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getSerializableExtra("FlutterResult") as Map<*, *>
        assertEquals(mapOf("cmd" to "finish", "resultStatus" to true, "orderId" to "7"), result)

        val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        other.flutterEngine.dartExecutor.invokeMethod(MainActivity.NATIVE_CHANNEL, "nativeSend", mapOf("cmd" to "finish", "resultStatus" to "yes"))
        assertTrue(other.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).resultCode)
    }

    @Test
    fun openSystemNotificationOpensTheAppsNotificationSettings() {
        send("openSystemNotification")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        assertEquals("com.jaltero.free.mes", settings.getStringExtra("android.provider.extra.APP_PACKAGE"))

        ShadowBuild.setManufacturer("Xiaomi")
        send("openSystemNotification")
        val details = shadowOf(activity).nextStartedActivity
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.action)
        assertEquals(Uri.parse("package:com.jaltero.free.mes"), details.data)
    }

    @Test
    fun checkUpdateAsksForStorageAndARefusalOffersSettings() {
        send("checkUpdate")
        asked(4003, WRITE_EXTERNAL_STORAGE)
        answer(4003, false, WRITE_EXTERNAL_STORAGE)
        settingsDialogOpensDetails(4003)
    }

    @Test
    fun requestPermissionHeldAskedAndGranted() {
        shadowOf(app).grantPermissions(CAMERA)
        assertEquals(mapOf("result" to "SUCCESS"), request("requestPermission", mapOf("permissions" to listOf("CAMERA"))).value)

        val reply = request("requestPermission", mapOf("permissions" to listOf("CAMERA", "READ_EXTERNAL_STORAGE", "CALL_PHONE")))
        asked(4004, READ_EXTERNAL_STORAGE, CALL_PHONE)
        assertFalse(reply.answered)
        answer(4004, true, READ_EXTERNAL_STORAGE, CALL_PHONE)
        assertEquals(mapOf("result" to "SUCCESS"), reply.value)
    }

    @Test
    fun requestPermissionRefusedIsAnsweredOnceOnReturnFromSettings() {
        val refused = request("requestPermission", mapOf("permissions" to listOf("CAMERA")))
        answer(4004, false, CAMERA)
        assertFalse(refused.answered)
        settingsDialogOpensDetails(4004)
        shadowOf(activity).callOnActivityResult(4004, Activity.RESULT_CANCELED, null)
        assertEquals(mapOf("result" to "FAILED"), refused.value)
        shadowOf(activity).callOnActivityResult(4004, Activity.RESULT_CANCELED, null) // a second return answers nothing

        val grantedInSettings = request("requestPermission", mapOf("permissions" to listOf("CAMERA")))
        answer(4004, false, CAMERA)
        shadowOf(app).grantPermissions(CAMERA)
        shadowOf(activity).callOnActivityResult(4004, Activity.RESULT_CANCELED, null)
        assertEquals(mapOf("result" to "SUCCESS"), grantedInSettings.value)
    }

    @Test
    fun appListNamesUserAppsAndDevice() {
        val packages = shadowOf(app.packageManager)
        for ((name, flags) in listOf("com.example.notes" to 0, "com.example.system" to ApplicationInfo.FLAG_SYSTEM)) {
            packages.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags; nonLocalizedLabel = name.substringAfterLast('.') }
            })
        }
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
        telephony.setSimOperator("46001")

        val answer = request("getAppList").value as Map<*, *>
        val apps = answer["apps"] as List<*>
        assertTrue(apps.contains("notes"))
        assertFalse(apps.contains("system"))
        assertEquals("中国联通", answer["mobileName"])
        assertEquals(android.os.Build.MODEL, answer["deviceModal"])
        assertEquals("Android ${android.os.Build.VERSION.RELEASE}", answer["osversion"])
        assertTrue((answer["deviceName"] as String).isNotEmpty())
    }

    @Test
    fun carrierNamesByOperatorGroup() {
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        fun carrier(code: String): Any? {
            telephony.setSimOperator(code)
            return (request("getAppList").value as Map<*, *>)["mobileName"]
        }
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT)
        assertEquals("UNKNOWN", carrier("46000"))
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
        assertEquals("中国移动", carrier("46004"))
        assertEquals("中国铁通", carrier("46020"))
        assertEquals("中国电信", carrier("46011"))
        assertEquals("UNKNOWN", carrier("31026"))
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA)
        assertEquals("中国电信", carrier("31026"))
    }

    @Test
    fun systemNotificationEnableFollowsTheSystem() {
        assertEquals(mapOf("enable" to true), request("isSystemNotificationEnable").value)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(mapOf("enable" to false), request("isSystemNotificationEnable").value)
    }

    @Test
    fun unknownCommandsAndMethods() {
        val reply = request("teleport")
        assertEquals("-1", reply.errorCode)
        assertEquals("Unsupport cmd: teleport", reply.errorMessage)
        assertTrue(dart.invokeMethod(MainActivity.NATIVE_CHANNEL, "nativeTeleport", null).isNotImplemented)
    }

    @Test
    fun scanResultsGoOutAsEventsOnceFlutterListens() {
        val scanned = Intent().putExtra("content", "LOT-42")
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, scanned) // nobody listens yet

        val events = dart.listen(MainActivity.NATIVE_EVENT_CHANNEL)
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, scanned)
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_OK, Intent().putExtra("content", ""))
        shadowOf(activity).callOnActivityResult(2, Activity.RESULT_CANCELED, scanned)
        assertEquals(
            listOf(
                mapOf("route" to "ncnative://newcore/nccomponents/qrcodeScan", "cmd" to "nativeRoute", "content" to "LOT-42"),
                mapOf("route" to "ncnative://newcore/appsupport/lotsScan", "cmd" to "nativeRoute")
            ), events
        )

        dart.cancel(MainActivity.NATIVE_EVENT_CHANNEL)
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, scanned)
        assertEquals(2, events.size)
    }
}
