/*
 * Bridges the "appupdate" method channel to Android so Dart code can check storage permission,
 * choose an APK path, download an APK, start the system installer and read this app's version.
 * Either onAttachedToEngine or registerWith must run first, because that is where context is set,
 * and every handler dereferences it with !!. A download first reuses an existing file if its
 * length equals the expected size; otherwise the file goes to Downloader, whose callback sends the
 * single reply. Installs take a FileProvider content URI on Android 7.0 and later, and a file URI
 * with chmod adjustments on older releases.
 */
package com.example.appupdate

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import java.io.File

public class AppupdatePlugin : FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private var channel: MethodChannel? = null
    /**
     * Application context, null until attach; a channel call before then throws at the first
     * context!!.
     */
    private var context: Context? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        val messenger = binding.flutterEngine.dartExecutor
        channel = MethodChannel(messenger, "appupdate")
        channel?.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops the engine from delivering further calls to this instance.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${android.os.Build.VERSION.RELEASE}")
            "checkPermission" -> result.success(checkPermission())
            "getDownloadPath" -> {
                // Arguments must be a map holding the key as a String; any other shape or a
                // missing key throws at the cast.
                val argument = call.arguments as Map<*, *>
                val fileName = argument["fileName"] as String
                val installPath = getDownloadPath(fileName);
                result.success(installPath.absolutePath)
            }
            "downloadApk" -> {
                val argument = call.arguments as Map<*, *>
                val downloadUrl = argument["downloadUrl"] as String
                val fileName = argument["fileName"] as String
                // Dart sends integers that fit in 32 bits as Int, so this cast expects a size
                // below 2^31 bytes.
                val fileSize = argument["fileSize"] as Int
                //初始化下载任务内容
                val cacheDir = context!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                val file = File(cacheDir, fileName)
                if (file.exists()) {
                    // With fileSize 1048576 and a file of 1048576 bytes, the path is returned at
                    // once; a file of 500000 bytes is deleted and downloaded again.
                    if (file.length() == fileSize.toLong()) {
                        //文件存在并已下载完成
                        result.success(file.absolutePath)
                        // Returning here keeps the Result from being answered a second time by the
                        // download path.
                        return;
                    }
                    //文件存在但已损坏删除并重新下载
                    file.delete()
                }
                // The Result now belongs to the Downloader callback, which replies with the path
                // or an error.
                downLoadWithDownloadManager(downloadUrl, file, fileSize, result)
            }
            "installApk" -> {
                val argument = call.arguments as Map<*, *>
                val installPath = argument["installPath"] as String
                val file = File(installPath)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val data: Uri = FileProvider.getUriForFile(
                        context!!,
                        context!!.packageName + ".fileProvider",  //包名.fileProvider
                        file
                    )
                    val intent = Intent(Intent.ACTION_VIEW)
                    // NEW_TASK is required because the activity is started from an application
                    // context, not an activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // Without this grant the installer cannot read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.setDataAndType(data, "application/vnd.android.package-archive")
                    context!!.startActivity(intent)
                } else {
                    //如果在/data/data/目录下的file必须手动设置访问权限
                    if (installPath.startsWith(context!!.filesDir.absolutePath)) {
                        try {
                            val command: String = "chmod 755 ${file.parentFile?.absolutePath}"
                            Runtime.getRuntime().exec(command).waitFor()
                            val command2: String = "chmod 644 ${installPath}"
                            Runtime.getRuntime().exec(command2).waitFor()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(
                        Uri.fromFile(file),
                        "application/vnd.android.package-archive"
                    )
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context!!.startActivity(intent)
                }
                // The reply comes as soon as the installer is launched, not when installation
                // ends.
                result.success(null)
            }
            "getPackageInfo" -> {
                val packageManager = context!!.packageManager
                val packageInfo = packageManager.getPackageInfo(context!!.packageName, 0)
                // On Android 9 and later the 64-bit longVersionCode is narrowed with toInt,
                // keeping only its low 32 bits.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toInt()
                } else {
                    packageInfo.versionCode
                }

                result.success(
                    hashMapOf(
                        "versionCode" to versionCode,
                        "versionName" to packageInfo.versionName,
                        "packageName" to context!!.packageName
                    )
                )
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Uses external app storage when the write permission is held and internal filesDir otherwise,
     * creates the apkCache folder, and returns the target File without creating it; "app.apk"
     * yields <base>/apkCache/app.apk.
     */
    private fun getDownloadPath(fileName: String): File {
        val downloadPath = if (checkPermission()) {
            context!!.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        } else {
            context!!.filesDir
        }
        val apkPath = File(downloadPath, PATH_APK_DIRECTORY)
        if (!apkPath.exists()) {
            apkPath.mkdirs()
        }
        return File(apkPath, fileName)
    }

    private fun checkPermission(): Boolean {
        // Below Android 6.0 permissions are granted at install time, so this is always true there.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            true
        else
            context!!.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    private fun downLoadWithDownloadManager(
        downloadUrl: String,
        apkPath: File,
        fileSize: Int,
        result: Result
    ) {
        val downloader = Downloader(context!!)
        // The callback goes first: addDownloadTask reports the mobile-data limit only to a callback already set.
        downloader.addCallBack(object : Downloader.DownloadCallBack {
                override fun onFinished() {
                    try {
                        // Replying a second time on the same Result throws IllegalStateException;
                        // it is caught and logged so the download thread keeps running.
                        result.success(apkPath.absolutePath)
                    } catch (e: Exception) {
                        Log.e(TAG, "", e)
                    }
                }

                override fun onDownloading(msg: String) {
                    // Progress messages are not sent to Dart.
                    super.onDownloading(msg)
                }

                override fun onError(msg: String) {
                    Log.e(TAG, msg)
                    try {
                        // Dart receives error code "-1" with the downloader's message after a
                        // fixed download-failed prefix.
                        result.error("-1", "下载失败:$msg", null)
                    } catch (e: Exception) {
                        Log.e(TAG, "", e)
                    }
                }
            })
            .addDownloadTask(downloadUrl, apkPath, fileSize.toLong())
    }

    companion object {
        const val TAG = "AppupdatePlugin"
        /**
         * Folder created under the chosen base directory by getDownloadPath.
         */
        const val PATH_APK_DIRECTORY = "apkCache"

        // Legacy registration path; sets up the same channel as onAttachedToEngine.
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val plugin = AppupdatePlugin()
            // Context is set before the handler is installed so that no call can arrive while it
            // is still null.
            plugin.context = registrar.context()
            plugin.channel = MethodChannel(registrar.messenger(), "appupdate")
            plugin.channel?.setMethodCallHandler(plugin)
        }
    }
}
