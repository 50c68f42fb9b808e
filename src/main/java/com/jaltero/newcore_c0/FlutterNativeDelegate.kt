/*
 * Bridges Flutter channel calls to Android features for a host Activity: runtime permissions,
 * phone calls, notification settings, device info, a one-key login, and sharing and payment
 * through the WeChat SDK, plus finishing the activity with a result. onMethodCall splits incoming
 * calls into nativeRoute, nativeSend (answered at once with null) and nativeRequest (answered
 * later with a map or an error). The host activity must forward its onRequestPermissionsResult and
 * onActivityResult calls here, because permission prompts and the settings screen report back only
 * through them. Pending Flutter replies wait in the companion-level resultCache between a request
 * and those callbacks, and native-to-Flutter events go out through the EventSink stored by
 * onEventChannelListen.
 */
package com.jaltero.newcore_c0

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.jaltero.newcore_c0.alylogin.AlyLoginManager
import com.jaltero.newcore_c0.docment.DocumentDisplayActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Holds no Flutter engine references itself; it only receives channel calls and activity
 * callbacks, so it works only while the owning Activity forwards both to it.
 */
class FlutterNativeDelegate(private val activity: Activity) {
    companion object {
        private const val TAG = "FlutterNativeDelegate"
        /**
         * Cache key under which the requestPermission reply and the list of permissions still
         * missing are stored until the grant or the settings round trip finishes.
         */
        const val CACHE_KEY_REQUEST_FOR_PERMISSION = "request4Permission"
        /**
         * Cache key for the pending payByWeChat reply; it is public so the reply can be popped
         * from outside this class once the payment outcome is known.
         */
        const val CACHE_KEY_PAY_BY_WE_CHAT = "payByWeChat"
        /**
         * Lives in the companion object, so every FlutterNativeDelegate instance shares the same
         * cache and a second instance can pop a reply stored by the first.
         */
        val resultCache = ResultCallbackCache()
        //分享的H5页面地址，后面拼接跳转路径
        const val APP_SHARE_BASE_H5_URL = "https://share.example/app/easyCore/"
        /**
         * Appended directly after APP_SHARE_BASE_H5_URL when building the share link, so the
         * shared page URL carries this redirect address as a path segment.
         */
        const val APP_REDIRECT_BASE_URL = "nc://app.example/openApp"
        /**
         * Request codes 4001 to 4004 also serve as startActivityForResult codes in
         * showSettingDialog, so they must stay distinct from SCAN_REQUEST and LOT_SCAN_REQUEST,
         * which onActivityResult matches in the same when.
         */
        private const val CAMERA_PERMISSIONS =
            4001
        private const val PHONE_PERMISSIONS = 4002
        private const val WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_UPDATE = 4003
        // 请求多个权限
        private const val CHANNEL_PERMISSION_REQUEST_CODE = 4004

        /**
         * Activity result codes for the two scan screens; onActivityResult turns their results
         * into nativeRoute events for Flutter.
         */
        private const val SCAN_REQUEST = 1
        private const val LOT_SCAN_REQUEST = 2

    }

    /**
     * Called when Flutter starts listening on the event channel; passing null on cancel makes
     * later events drop silently because every send uses a safe call.
     */
    fun onEventChannelListen(event: EventSink?) {
        mNotifyEvent = event
    }

    /**
     * Pushes an arbitrary map to Flutter; nothing is queued, so events sent before a listener is
     * attached are lost.
     */
    fun sendEventFlutter(arguments: Map<String, Any>) {
        mNotifyEvent?.success(arguments)
    }

    private var mNotifyEvent: EventSink? = null

    /**
     * nativeRoute and nativeSend reply success(null) before their work has any visible effect,
     * while nativeRequest receives the Result and must answer it itself. Arguments that are not a
     * map become null params, and each handler decides how to treat that.
     */
    fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "nativeRoute" -> {
                val params = (call.arguments as? Map<String, Any>)
                val route = params?.get("route") as? String
                nativeRoute(route, params)
                result.success(null)
            }
            "nativeRequest" -> {
                val params = (call.arguments as? Map<String, Any>)
                val cmd = params?.get("cmd") as? String
                nativeRequest(cmd, params, result)
            }
            "nativeSend" -> {
                val params = (call.arguments as? Map<String, Any>)
                val cmd = params?.get("cmd") as? String
                nativeSend(cmd, params)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Handles the outcome of the runtime prompts started by nativeSend callPhone, checkUpdate and
     * nativeRequest requestPermission. An empty grantResults array, which Android delivers when a
     * request is interrupted, is ignored so the cached reply stays pending.
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (grantResults.isEmpty()) {
            return
        }
        // Only the first grant is checked because the call-phone request asks for a single
        // permission; a denial sends the user to the settings dialog instead of calling.
        if (requestCode == PHONE_PERMISSIONS) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callPhone()
            } else {
                showSettingDialog(PHONE_PERMISSIONS)
            }
        } else if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_UPDATE) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showSettingDialog(WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_UPDATE)
            }
        } else if (requestCode == CHANNEL_PERMISSION_REQUEST_CODE) {
            // Every requested permission must be granted; one denial is enough to route the user
            // to the settings screen, whose return is handled in onActivityResult under the same
            // request code.
            var isGrantAll = true
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isGrantAll = false
                    break
                }
            }
            // The reply is sent only when the permissions Android reports contain the whole cached
            // list; if the arrays differ, the cached callback is left in place and Flutter gets no
            // answer from this path.
            if (isGrantAll) {
                val cachedPermissions =
                    resultCache.getValue(CACHE_KEY_REQUEST_FOR_PERMISSION, "permissions") as ArrayList<String>?
                if (cachedPermissions != null && permissions.toList().containsAll(cachedPermissions)) {
                    val callback = resultCache.popCallback(CACHE_KEY_REQUEST_FOR_PERMISSION)
                    callback?.success(hashMapOf(Pair("result", "SUCCESS")))
                }
            } else {
                showSettingDialog(CHANNEL_PERMISSION_REQUEST_CODE)
            }
        }
    }

    /**
     * Opens this app's system details page with startActivityForResult using the caller's request
     * code, so that for CHANNEL_PERMISSION_REQUEST_CODE onActivityResult can recheck the
     * permissions when the user comes back.
     */
    private fun showSettingDialog(requestCode: Int) {
        AlertDialog.Builder(
            activity,
            android.R.style.Theme_Material_Dialog
        )
            .setTitle("提示")
            .setMessage("App需要一些权限，请前往设置里授予该权限")
            .setPositiveButton(
                "设置"
            ) { _, _ ->
                val intent = Intent(
                    "android.settings.APPLICATION_DETAILS_SETTINGS"
                )
                intent.data = Uri.fromParts("package", activity.packageName, null)
                activity.startActivityForResult(intent, requestCode)
            }
            .show()
    }


    /**
     * Returns true only if all three permissions are already held; otherwise it starts an
     * asynchronous prompt under CAMERA_PERMISSIONS and returns false immediately, before the user
     * has answered.
     */
    private fun checkPermission(): Boolean {
        return if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            ActivityCompat.requestPermissions(
                activity, arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ), CAMERA_PERMISSIONS
            )
            false
        }
    }

    /**
     * Handles results of the two scan screens and of the settings page opened by
     * showSettingDialog; any other request code is ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // A cancelled scan sends nothing to Flutter; a successful one sends the route and cmd
            // keys, and adds content only when the scan returned a non-empty string.
            SCAN_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    val content = data?.getStringExtra("content")
                    val params = HashMap<String, Any>()
                    if (!content.isNullOrEmpty()) {
                        params["content"] = content
                    }
                    params["route"] =
                        "ncnative://newcore/nccomponents/qrcodeScan"
                    params["cmd"] = "nativeRoute"
                    mNotifyEvent?.success(params)
                }
            }
            LOT_SCAN_REQUEST -> {
                if (resultCode == Activity.RESULT_OK) {
                    val content = data?.getStringExtra("content")
                    val params = HashMap<String, Any>()
                    if (!content.isNullOrEmpty()) {
                        params["content"] = content
                    }
                    params["route"] =
                        "ncnative://newcore/appsupport/lotsScan"
                    params["cmd"] = "nativeRoute"
                    mNotifyEvent?.success(params)
                }
            }
            // Back from the settings page, the permissions cached by requestPermission are checked
            // again one by one, and the loop stops at the first one still missing.
            CHANNEL_PERMISSION_REQUEST_CODE -> {
                Log.i(TAG, "onActivityResult")
                val permissions =
                    resultCache.getValue(CACHE_KEY_REQUEST_FOR_PERMISSION, "permissions") as ArrayList<String>?
                var isGrantAll = true
                // If no permission list is cached, isGrantAll stays true, so a popped callback
                // would report SUCCESS.
                if (permissions != null) {
                    for (permission in permissions) {
                        if (ActivityCompat.checkSelfPermission(
                                activity,
                                permission
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            isGrantAll = false
                            Log.i(
                                TAG,
                                "permission $permission Result = ${
                                    ContextCompat.checkSelfPermission(
                                        activity,
                                        permission
                                    )
                                }"
                            )
                            break
                        }
                    }
                }
                // The callback is popped whatever the outcome, so Flutter gets exactly one SUCCESS
                // or FAILED reply for this round trip and the cache slot is cleared.
                val callback = resultCache.popCallback(CACHE_KEY_REQUEST_FOR_PERMISSION)
                if (isGrantAll) {
                    Log.i(TAG, "onActivity,success")
                    callback?.success(hashMapOf(Pair("result", "SUCCESS")))
                } else {
                    Log.i(TAG, "onActivity,failed")
                    callback?.success(hashMapOf(Pair("result", "FAILED")))
                }
            }
        }
    }

    //=================== 业务功能实现 ========================//
    /**
     * flutter发送给原生的消息，不需要返回结果
     */
    private fun nativeSend(cmd: String?, arguments: Map<String, Any>?) {
        // Commands here expect no reply; an unknown cmd or null cmd is ignored without any error
        // back to Flutter.
        when (cmd) {
            "writeNotificationSetting" -> {
                writeNotificationSetting(arguments)
            }
            "callPhone" -> {
                // arguments must hold a String phoneNumber; a null map or a non-String value
                // throws. The number is kept in a field because the call may only happen later, in
                // onRequestPermissionsResult.
                phoneNumber = arguments!!["phoneNumber"] as String
                if (ContextCompat.checkSelfPermission(
                        activity,
                        Manifest.permission.CALL_PHONE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.CALL_PHONE), PHONE_PERMISSIONS
                    )
                } else {
                    callPhone()
                }
            }
            "backToHome" -> {
                // FLAG_ACTIVITY_NEW_TASK with CATEGORY_HOME sends the user to the launcher while
                // leaving this activity in the background rather than finishing it.
                val intent = Intent(Intent.ACTION_MAIN)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addCategory(Intent.CATEGORY_HOME)
                activity.startActivity(intent)
            }
            "finish" -> {
                // Without arguments, setResult is never called, so the caller sees the activity's
                // default result, RESULT_CANCELED, with no data.
                val finishIntent = Intent()
                if (arguments != null) {
                    val bundleParams = HashMap<String, Any>()
                    // The arguments are copied into a HashMap because putExtra needs a
                    // Serializable value; the map is stored whole under the FlutterResult key.
                    bundleParams.putAll(arguments)
                    //key: FlutterResult 放置flutter返回的参数
                    finishIntent.putExtra("FlutterResult", bundleParams)
                    val resultStatus =
                        arguments["resultStatus"] as? Boolean
                    Log.i(TAG, "FlutterResult => $arguments")
                    // Only a Boolean true in resultStatus yields RESULT_OK; a missing key, false
                    // or a value of another type all yield RESULT_CANCELED, still with the data
                    // attached.
                    if (resultStatus == true) {
                        activity.setResult(Activity.RESULT_OK, finishIntent)
                    } else {
                        activity.setResult(Activity.RESULT_CANCELED, finishIntent)
                    }
                }
                activity.finish()
            }
            "openFile" -> {
                if (arguments != null) {
                    // Both values may be null here; they are passed on as they are to
                    // DocumentDisplayActivity.start.
                    val filePath = arguments["filePath"]?.toString()
                    val fileName = arguments["fileName"]?.toString()
                    DocumentDisplayActivity.start(activity, filePath, fileName)
                }
            }
            "openSystemNotification" -> {
                val info = activity.applicationInfo
                val appName: String = activity.applicationContext.packageName
                try {
                    val intent = Intent()
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    // The package is given under both the platform extra and the app_package and
                    // app_uid keys, so the same intent carries every key set a settings screen
                    // might read.
                    intent.putExtra("android.provider.extra.APP_PACKAGE", appName)
                    intent.putExtra("android.provider.extra.CHANNEL_ID", info.uid)
                    intent.putExtra("app_package", appName)
                    intent.putExtra("app_uid", info.uid)
                    // On this manufacturer the intent is switched to the app details page instead
                    // of the notification settings page.
                    if (Build.MANUFACTURER == "Xiaomi") {
                        //小米
                        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                        intent.data = Uri.fromParts("package", appName, null)
                    }
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    // If starting the notification settings screen throws, for example when no
                    // activity handles that action, the app details page is opened instead.
                    val intent = Intent()
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.putExtra("package", appName)
                    intent.data = Uri.fromParts("package", appName, null)
                    activity.startActivity(intent)
                }
            }
            "checkUpdate" -> {
                // Only asks for the storage permission when it is missing; when already granted
                // nothing happens here, and a denial is handled in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE_PERMISSION_FOR_UPDATE
                    )
                }
            }
        }
    }


    /**
     * 写入推送设置
     */
    private fun writeNotificationSetting(setting: Map<String, Any>?) {
        // Missing or non-Boolean values are stored as true, matching the defaults
        // readNotificationSetting uses, so both flags read as enabled until Flutter sets them.
        val isAlertSound = setting?.get("isAlertSound") as? Boolean
        val isAlertVibrate = setting?.get("isAlertVibrate") as? Boolean
        val sharedPreferences = activity.getSharedPreferences(
            "FNNotificationSetting",
            Context.MODE_PRIVATE
        )
        val editor = sharedPreferences.edit()
        editor.putBoolean("FN_isAlertSound", isAlertSound ?: true)
        editor.putBoolean("FN_isAlertVibrate", isAlertVibrate ?: true)
        // apply writes to disk asynchronously; a readNotificationSetting call right after still
        // sees the new values through the in-memory preferences.
        editor.apply()
    }

    /**
     * 读取推送设置
     */
    private fun readNotificationSetting(): Map<String, Any> {
        // Reads the same preference file and keys that writeNotificationSetting writes, and
        // returns them under the key names Flutter sent, defaulting each to true.
        val sharedPreferences = activity.getSharedPreferences(
            "FNNotificationSetting",
            Context.MODE_PRIVATE
        )
        val isAlertSound = sharedPreferences.getBoolean("FN_isAlertSound", true)
        val isAlertVibrate = sharedPreferences.getBoolean("FN_isAlertVibrate", true)
        return hashMapOf(
            "isAlertSound" to isAlertSound,
            "isAlertVibrate" to isAlertVibrate
        )
    }

    //由于callPhone()要在onRequestPermissionsResult()中被调用, 所以成员变量用来存储
    private var phoneNumber: String = ""

    /**
     * Does nothing while phoneNumber is empty; ACTION_CALL dials at once without the dialer
     * screen, which is why the CALL_PHONE permission is checked first in nativeSend.
     */
    private fun callPhone() {
        if (phoneNumber.isNotEmpty()) {
            val mIntent = Intent(
                Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber")
            )
            activity.startActivity(mIntent)
        }
    }

    /**
     * flutter请求原生，需要返回结果
     */
    private fun nativeRequest(cmd: String?, arguments: Map<String, Any>?, result: Result?) {
        // Every branch must answer result exactly once or hand it to a cache or callback that
        // will; an unknown cmd is answered with error code -1.
        when (cmd) {
            "requestPermission" -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // 如果是6.0以下，直接返回成功
                    result?.success(hashMapOf(Pair("result", "SUCCESS")))
                    return
                }
                // arguments must contain a list of PermissionType names; a name that is not a
                // PermissionType constant makes valueOf throw. Each name is mapped to its Android
                // permission string and only those not yet held are collected.
                val permissions = arguments!!["permissions"] as List<String>
                val requestPermissions = ArrayList<String>()
                for (per in permissions) {
                    val permissionType = PermissionType.valueOf(per)
                    val perResult =
                        ActivityCompat.checkSelfPermission(
                            activity,
                            permissionType.permissionString
                        )
                    if (perResult != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions.add(permissionType.permissionString)
                    }
                }
                // When everything is already granted, Flutter is answered at once and no prompt or
                // cache entry is created.
                if (requestPermissions.isEmpty()) {
                    result?.success(hashMapOf(Pair("result", "SUCCESS")))
                    return
                }
                //先缓存回调，权限结果返回后再回调给flutter
                resultCache.cacheCallback(
                    CACHE_KEY_REQUEST_FOR_PERMISSION, result,
                    hashMapOf(Pair("permissions", requestPermissions))
                )
                // The reply now waits in resultCache and is answered from
                // onRequestPermissionsResult, or from onActivityResult after the settings page.
                ActivityCompat.requestPermissions(
                    activity,
                    requestPermissions.toTypedArray(),
                    CHANNEL_PERMISSION_REQUEST_CODE
                )
            }
            "getAppList" -> {
                val installedApps = ArrayList<String>()
                val packageInfo = activity.packageManager.getInstalledPackages(0)
                for (info in packageInfo) {
                    //只读取非系统应用
                    if ((info.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0) {
                        installedApps.add(info.applicationInfo.loadLabel(activity.packageManager).toString())
                    }
                }
                val telM = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                var mobileName = "UNKNOWN"
                telM.simOperator//SIM卡运营商代码
                telM.networkOperator//网络运营商代码
                // mobileName stays UNKNOWN unless the SIM is ready; then the SIM operator code
                // picks a name from the table below, and an unlisted code still gets the last
                // group's name when the phone type is CDMA.
                val simState = telM.simState
                //sim卡状态   TelephonyManager.SIM_STATE_READY:
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    when (telM.simOperator) {
                        "46000", "46002", "46004" -> mobileName =
                            "中国移动"
                        "46001", "46006", "46009" -> mobileName =
                            "中国联通"
                        "46020" -> mobileName =
                            "中国铁通"
                        "46003", "46005", "46011" -> mobileName =
                            "中国电信"
                        else -> if (telM.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                            mobileName = "中国电信"
                        }
                    }
                }
                //deviceName 优先取蓝牙名称，没有则取设备名
                val deviceName =
                    BluetoothAdapter.getDefaultAdapter()?.name ?: Build.DEVICE
                result?.success(
                    hashMapOf(
                        Pair("apps", installedApps),//非系统应用
                        Pair("deviceName", deviceName),//设备名称
                        Pair("deviceModal", Build.MODEL),//设备型号
                        Pair("osversion", "Android ${Build.VERSION.RELEASE}"),//操作系统版本
                        Pair("mobileName", mobileName)//运营商
                    )
                )
            }
            "isSystemNotificationEnable" -> {
                val manager = NotificationManagerCompat.from(activity)
                val enable = manager.areNotificationsEnabled()
                result?.success(hashMapOf(Pair("enable", enable)))
            }
            "readNotificationSetting" -> {
                result?.success(readNotificationSetting())
            }
            "oneKeyLogin_getToken" -> {
                // The reply is deferred to the login callback: a token on success, or a channel
                // error carrying the callback's code and message.
                AlyLoginManager.getToken(activity, object : AlyLoginManager.Callback {
                    override fun onSuccess(token: String) {
                        result?.success(hashMapOf(Pair("token", token)))
                    }

                    override fun onError(errCode: String, errorMsg: String?) {
                        result?.error(errCode, errorMsg, null)
                    }

                })
            }
            "oneKeyLogin_quitAuthPage" -> {
                // Replies SUCCESS right after asking the login manager to close its page, without
                // waiting for any confirmation.
                AlyLoginManager.quitAuthPage(activity)
                result?.success(hashMapOf(Pair("result", "SUCCESS")))
            }
            "payByWeChat" -> {
                Log.i(TAG, "pay by we chat ,params = $arguments")
                // arguments must be non-null here; a null map throws before callPayByWeChat can
                // cache the reply.
                callPayByWeChat(arguments!!, result)
            }
            "shareByWeChat" -> {
                // Each failed check below answers with error code -1 and a message, and returns
                // before anything is sent.
                if (arguments == null) {
                    result?.error("-1", "分享内容为空", null)
                    return
                }
                try {
                    val iwxapi =
                        WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID")
                    if (!iwxapi.isWXAppInstalled) {
                        result?.error("-1", "当前设备上没有安装微信", null)
                        return
                    }
                    // to and type must arrive as Int; a value of another numeric type casts to
                    // null, which for to stops the share and for type selects the image branch.
                    val shareTo = arguments["to"] as? Int
                    if (shareTo == null) {
                        result?.error("-1", "没有指定分享到哪里", null)
                        return
                    }
                    val shareType = arguments["type"] as? Int
                    Log.i(TAG, "share type = $shareType")
                    val title = arguments["title"] as? String
                    val desc = arguments["desc"] as? String
                    val imagePath =
                        arguments["imagePath"] as? String
                    val routeName =
                        arguments["routeName"] as? String
                    val routeParams =
                        arguments["pageParams"] as? String

                    val msg = WXMediaMessage()
                    msg.title = title
                    msg.description = desc
                    // The thumbnail comes from imagePath scaled by createShareThumbBitmap, or from
                    // the launcher icon when no path is given.
                    if (imagePath != null) {
                        msg.setThumbImage(
                            createShareThumbBitmap(imagePath))
                    } else {
                        msg.setThumbImage(BitmapFactory.decodeResource(
                            activity.resources,
                            R.mipmap.ic_launcher
                        ))
                    }
                    // type 0 shares a web page link; any other value, including null, shares the
                    // image at imagePath.
                    if (shareType == 0) {
                        //H5页面
                        val webObject = WXWebpageObject()
                        webObject.canvasPageXml = ""
                        var sharePath =
                            if (routeName != null) "/$routeName" else ""//如果路由信息为空，不拼接路由，直接进入H5页面
                        //需要两个参数同时存在才添加
                        if (routeName != null && routeParams != null) {
                            // Example: routeName detail and pageParams {"id":1} give /detail/
                            // followed by the Base64 of those UTF-8 bytes; NO_WRAP keeps the
                            // encoded text on one line so no newline lands inside the URL.
                            sharePath += "/" + Base64.encodeToString(
                                routeParams.toByteArray(Charsets.UTF_8),
                                Base64.NO_WRAP
                            )//带上base64处理的参数
                        }
                        val shareAppUrl =
                            "${APP_SHARE_BASE_H5_URL}$APP_REDIRECT_BASE_URL$sharePath"
                        Log.i(TAG, "shareAppUrl = $shareAppUrl")
                        webObject.webpageUrl = shareAppUrl
                        webObject.extInfo = ""
                        msg.mediaObject = webObject
                    } else {
                        //图片
                        val imageObject = WXImageObject()
                        imageObject.imagePath = imagePath
                        msg.mediaObject = imageObject
                    }

                    val req = SendMessageToWX.Req()
                    //transaction 带上路由信息和分享目标
                    req.transaction =
                        "${SystemClock.currentThreadTimeMillis()}-${routeName ?: "no-router"}-$shareTo"
                    req.message = msg
                    //1 分享到朋友圈，其余分享到会话
                    req.scene = if (shareTo == 1) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
                    // Success means the request was handed to WeChat, not that the user finished
                    // sharing. sendReq is false when the message fails the SDK's checks.
                    if (iwxapi.sendReq(req)) {
                        result?.success(hashMapOf(Pair("result", "分享成功了")))
                    } else {
                        result?.error("-1", "微信分享失败", null)
                    }
                } catch (e: Exception) {
                    // Any exception, such as a failed thumbnail decode, ends as a -1 error
                    // carrying the exception message.
                    Log.e(TAG, "微信分享失败：$arguments", e)
                    result?.error("-1", "微信分享失败:${e.message}", null)
                }
            }
            else -> result?.error("-1", "Unsupport cmd: $cmd", null)
        }

    }

    /**
     * Decodes the file at full size in RGB_565, which uses two bytes per pixel, then scales so the
     * longer side becomes 720 pixels and the aspect ratio is kept.
     */
    private fun createShareThumbBitmap(imagePath: String): Bitmap {
        //创建缩略图
        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        options.inJustDecodeBounds = false
        options.inPreferredConfig = Bitmap.Config.RGB_565//色值范围小
        val bitmap = BitmapFactory.decodeFile(
            imagePath, options
        )
        // Example: a 1080x1920 image gives scale 0.5625; since width is not greater than height,
        // the target is 405x720. A 2000x1000 image gives scale 2.0 and a target of 720x360; a
        // square image becomes 720x720.
        val scale = if (bitmap.height == 0) 1.0 else bitmap.width.toDouble() / bitmap.height
        val MAX_DST = 720
        val scaledBitmap = Bitmap.createScaledBitmap(
            bitmap, if (bitmap.width > bitmap.height) MAX_DST else (MAX_DST * scale).toInt(),
            if (bitmap.width > bitmap.height) (MAX_DST / scale).toInt() else MAX_DST,
            true
        )
        // The full-size bitmap is recycled at once so only the scaled copy stays in memory.
        bitmap.recycle()//首先内存回收
        return scaledBitmap
    }

    /**
     * Null or empty routes return immediately; for the ncnative scheme only the route and its host
     * are logged, and other schemes are ignored.
     */
    private fun nativeRoute(route: String?, arguments: Map<String, Any>?) {
        if (route == null || route.isEmpty()) {
            return
        }

        val uri = Uri.parse(route)
        val scheme = uri.scheme
        if (scheme == "ncnative") {
            Log.i(TAG, "Route => $route")
            val host = uri.host
            Log.w(TAG, "call native route :$host")
        }
    }

    //微信支付
    private fun callPayByWeChat(params: Map<String, Any>, result: Result?) {
        // The pay parameters are read from the map by their lowercase keys and each must be a
        // String.
        Log.i(TAG, "pay by We chat ,params = $params")
        try {
            val iwxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID")
            if (!iwxapi.isWXAppInstalled) {
                result?.error("-1", "当前设备上没有安装微信", null)
                return
            }
            //缓存微信支付结果回调
            resultCache.cacheCallback(CACHE_KEY_PAY_BY_WE_CHAT, result, null)
            val req = PayReq()
            req.appId = params["appid"] as String
            req.partnerId = params["partnerid"] as String
            req.prepayId = params["prepayid"] as String
            req.nonceStr = params["noncestr"] as String
            req.timeStamp = params["timestamp"] as String
            req.packageValue = params["package"] as String
            req.sign = params["sign"] as String
            req.extData = ""
            // sendReq is false when the request fails the SDK's checks, e.g. an empty field.
            if (!iwxapi.sendReq(req)) {
                // On a rejected request the cached reply is popped and failed right away; after a
                // successful send it stays cached under CACHE_KEY_PAY_BY_WE_CHAT.
                resultCache.popCallback(CACHE_KEY_PAY_BY_WE_CHAT)?.error("-1", "参数不正确", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "pay by we chat", e)
            // Popping here also clears the cache slot, so the same reply cannot be answered twice.
            val callback = resultCache.popCallback(CACHE_KEY_PAY_BY_WE_CHAT)
            callback?.error("-1", "参数不正确", null)
        }
    }
}
