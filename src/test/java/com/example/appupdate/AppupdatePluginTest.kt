package com.example.appupdate

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.os.Looper
import android.provider.Settings
import com.jaltero.newcore_c0.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppupdatePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
    private val apk = File(app.getExternalFilesDir(DIRECTORY_DOWNLOADS), "app.apk")

    private fun call(method: String, arguments: Any? = null) = dart.invokeMethod("appupdate", method, arguments)

    private fun download(size: Int) = call(
        "downloadApk",
        mapOf("downloadUrl" to "https://download.invalid/app.apk", "fileName" to "app.apk", "fileSize" to size)
    )

    private fun setStatus(status: Int) = shadowOf(downloads.getRequest(0)).setStatus(status)

    private fun poll() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    @Test
    fun platformVersionOnTheEngineAndThroughLegacyRegistration() {
        assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion").value)

        val messenger = BinaryMessenger()
        AppupdatePlugin.registerWith(object : PluginRegistry.Registrar {
            override fun context() = app
            override fun messenger() = messenger
        })
        assertEquals("Android ${Build.VERSION.RELEASE}", messenger.invokeMethod("appupdate", "getPlatformVersion").value)
    }

    @Test
    fun checkPermissionAndDownloadPathFollowTheStorageGrant() {
        assertEquals(false, call("checkPermission").value)
        val internal = File(call("getDownloadPath", mapOf("fileName" to "a.apk")).value as String)
        assertEquals(File(app.filesDir, "apkCache/a.apk"), internal)
        assertTrue(internal.parentFile!!.isDirectory)

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        assertEquals(true, call("checkPermission").value)
        val external = File(call("getDownloadPath", mapOf("fileName" to "a.apk")).value as String)
        assertEquals(File(app.getExternalFilesDir(DIRECTORY_DOWNLOADS), "apkCache/a.apk"), external)
        assertTrue(external.parentFile!!.isDirectory)
    }

    @Test
    fun downloadIsEnqueuedAndAnsweredWhenTheBroadcastComes() {
        val reply = download(5)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.fromFile(apk), request.destination)
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        assertFalse(reply.answered)

        setStatus(DownloadManager.STATUS_SUCCESSFUL)
        complete(0L)
        assertEquals(apk.absolutePath, reply.value)
        // the poll sees the same completion afterwards; the second answer is caught
        poll()
        assertEquals(apk.absolutePath, reply.value)

        // the broadcast comes for a failed download too; only the failure is answered
        val failed = download(5)
        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED)
        complete(1L)
        poll()
        assertEquals("-1", failed.errorCode)
    }

    private fun complete(id: Long) {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pollAnswersCompletionAndFailure() {
        val done = download(5)
        setStatus(DownloadManager.STATUS_RUNNING)
        poll()
        assertFalse(done.answered)
        setStatus(DownloadManager.STATUS_SUCCESSFUL)
        poll()
        assertEquals(apk.absolutePath, done.value)

        val failed = download(5)
        shadowOf(downloads.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED)
        poll()
        assertEquals("-1", failed.errorCode)
        assertEquals("下载失败:失败了,原因：未知原因", failed.errorMessage)
    }

    @Test
    fun failureReasonsAreNamed() {
        val messages = ArrayList<String>()
        val observer = Downloader(app).DownloadStatusObserver(app.getSystemService(DownloadManager::class.java))
        observer.setCallback(object : Downloader.DownloadCallBack {
            override fun onError(msg: String) {
                messages.add(msg)
            }

            override fun onFinished() {}
        })
        assertFalse(observer.handleResult(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_INSUFFICIENT_SPACE))
        assertFalse(observer.handleResult(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR))
        assertTrue(observer.handleResult(DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_QUEUED_FOR_WIFI))
        assertEquals(listOf("失败了,原因：空间不足", "失败了,原因：网络错误"), messages)
    }

    @Test
    fun completeFileAnswersAtOnceAndWrongSizedOneIsFetchedAgain() {
        apk.parentFile!!.mkdirs()
        apk.writeBytes(ByteArray(3))
        assertEquals(apk.absolutePath, download(3).value)
        assertEquals(0, downloads.requestCount)

        assertFalse(download(5).answered)
        assertFalse(apk.exists())
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun fileOverTheMobileDataLimitIsRefused() {
        Settings.Global.putLong(app.contentResolver, Settings.Global.DOWNLOAD_MAX_BYTES_OVER_MOBILE, 4)
        val reply = download(5)
        assertEquals("下载失败:没有足够的空间下载安装包了", reply.errorMessage)
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun installApkViewsAFileProviderUri() {
        assertEquals(null, call("installApk", mapOf("installPath" to apk.absolutePath)).value)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("content://com.jaltero.free.mes.fileProvider/download/app.apk"), intent.data)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun packageInfoAndUnknownMethods() {
        assertEquals(
            mapOf("versionCode" to 1, "versionName" to "1.0.0", "packageName" to "com.jaltero.free.mes"),
            call("getPackageInfo").value
        )
        assertTrue(call("uninstall").isNotImplemented)
    }
}
