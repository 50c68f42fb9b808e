/*
 * Downloads an APK through the system DownloadManager and reports progress and outcome to a
 * DownloadCallBack. addDownloadTask registers a completion receiver, enqueues the request and
 * starts the inner observer, which polls the job's status every 500 ms on a Handler and turns
 * status and reason codes into callback messages. Set the callback with addCallBack before
 * addDownloadTask, because the size check reports its error only to a callback that is already
 * set. release unregisters the receiver and stops the polling.
 */
package com.example.appupdate

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.util.Log
import java.io.File

class Downloader(val ctx:Context) {
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i(Downloader.TAG, "onReceive:")
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent?.action) {
                // A broadcast without the extra yields 0; only an id equal to the one stored by
                // addDownloadTask is acted on.
                val finishDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Log.i(TAG, "onReceive:download complete,finishDownloadId=$finishDownloadId,downloadId=$downloadId")
                if (downloadId == finishDownloadId) {
                    Log.i(TAG, "onReceive:download complete")
                    // The receiver is dropped on the first matching broadcast, so a later release
                    // call hits the guarded unregister in releaseBroadcast.
                    releaseBroadcast()
                    // The broadcast comes for failed downloads too; the poll reports those.
                    if (downloadObserver?.getCurrentState()?.first == DownloadManager.STATUS_SUCCESSFUL) {
                        onFinishCallBack?.onFinished()
                    }
                }
            }
        }
    }

    private var downloadObserver: DownloadStatusObserver? = null

    init {
        // Double-checked lazy setup of the companion's shared manager, taken from the application
        // context so that every Downloader instance uses the same one.
        if (null == downloadManager) {
            synchronized(Downloader::class.java) {
                if (null == downloadManager) {
                    downloadManager = ctx.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                }
            }
        }
        // Building the observer creates its Handler with no arguments, so a Downloader must be
        // constructed on a thread that has a Looper, such as the main thread.
        downloadObserver = DownloadStatusObserver(downloadManager!!)
    }


    private var downloadId = 0L

    private var onFinishCallBack: DownloadCallBack? = null
    private val filter = IntentFilter()


    companion object {
        const val TAG = "Downloader"
        var downloadManager: DownloadManager? = null
    }

    interface DownloadCallBack {
        fun onError(msg: String)
        fun onDownloading(msg: String) {

        }

        fun onFinished()
    }

    /**
     * Property initializers and init blocks run in source order, so filter is already created when
     * this block adds the action.
     */
    init {
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
    }


    fun addDownloadTask(url: String, path: File, fileSize: Long): Downloader {
        // Null means the system sets no limit for mobile networks. For example, a 50 MB limit with
        // fileSize of 80 MB sends onError and enqueues nothing.
        val maxBytesOverMobile = DownloadManager.getMaxBytesOverMobile(ctx)
        if (maxBytesOverMobile != null && maxBytesOverMobile < fileSize) {
            onFinishCallBack?.onError("没有足够的空间下载安装包了")
            return this
        }
        val request = DownloadManager.Request(Uri.parse(url))
            .setDestinationUri(Uri.fromFile(path))
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            // -1 allows every network type
            .setAllowedNetworkTypes(-1)
            .setVisibleInDownloadsUi(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.setRequiresDeviceIdle(false)
        }
        request.allowScanningByMediaScanner()
        // The receiver is registered before enqueue, so a completion broadcast cannot arrive
        // before anything is listening for it.
        ctx.registerReceiver(downloadReceiver, filter)
        // The returned id is what both the receiver and the observer match against.
        downloadId = downloadManager!!.enqueue(request)
        downloadObserver?.startObserver(downloadId)
        Log.i(TAG, "addDownloadTask,url=$url,path=${path.absolutePath}")
        return this
    }

    fun addCallBack(onFinishCallBack: DownloadCallBack): Downloader {
        this.onFinishCallBack = onFinishCallBack
        // handleResult reads callBack on every tick, so setting the callback after the task has
        // started still takes effect at the next poll.
        downloadObserver?.setCallback(
            this.onFinishCallBack
        )
        return this
    }

    private fun releaseBroadcast() {
        try {
            // Unregistering a receiver that is not registered throws, and this can happen after a
            // completed download, so the error is only logged.
            ctx.unregisterReceiver(downloadReceiver)
        } catch (e: Exception) {
            Log.w(Downloader.TAG, "release broadcast error:${e.message}")
        }
    }

    fun release() {
        releaseBroadcast()
        downloadObserver?.stop()
    }

    inner class DownloadStatusObserver(private val downloadManager: DownloadManager) {
        private var callBack: DownloadCallBack? = null

        fun setCallback(callback: DownloadCallBack?) {
            this.callBack = callback
        }

        private var downloadId: Long? = null
        internal val handler = Handler()


        /**
         * A null id schedules nothing. Otherwise the first check runs 500 ms later, and the
         * runnable reposts itself for as long as handleResult returns true.
         */
        fun startObserver(downloadId: Long?) {
            this.downloadId = downloadId
            this.downloadId?.let {
                val runnable = object : Runnable {
                    override fun run() {
                        val currentState = getCurrentState()
                        // A null state, from a failed query or a missing row, becomes
                        // handleResult(null, null), which reaches the else branch, so polling
                        // continues.
                        if (handleResult(currentState?.first, currentState?.second)){
                            handler.postDelayed(this, 500)
                        }

                    }
                }
                handler.postDelayed(runnable, 500)
            }
        }


        /**
         * 获取当前的进度信息
         */
        fun getCurrentState(): Pair<Int, Int>? {
            var cursor: Cursor? = null;
            try {
                // If startObserver was never given an id, the !! throws here; the catch turns that
                // into a null result.
                cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadId!!))
                if (cursor == null || !cursor.moveToNext()) {
                    return null
                }
                //获取下载任务状态
                val status =
                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                //获取失败原因或暂停原因
                val reason =
                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                return Pair(status, reason)
            } catch (e: Exception) {
                Log.e(TAG, "", e)
                return null
            } finally {
                cursor?.close()
            }

        }

        /**
         * Any reason not listed here, including null, keeps the default message.
         */
        fun getReasonString(reason: Int?): String {
            var msg = "未知原因"
            when (reason) {
                DownloadManager.PAUSED_QUEUED_FOR_WIFI -> {
                    msg = "等待wifi"
                }
                DownloadManager.PAUSED_WAITING_FOR_NETWORK -> {
                    msg = "等待网络"
                }
                DownloadManager.PAUSED_WAITING_TO_RETRY -> {
                    msg = "等待重试"
                }
                DownloadManager.ERROR_DEVICE_NOT_FOUND -> {
                    msg = "未找到储存器"
                }
                DownloadManager.ERROR_HTTP_DATA_ERROR,
                DownloadManager.ERROR_UNHANDLED_HTTP_CODE,
                DownloadManager.ERROR_TOO_MANY_REDIRECTS ->{
                    msg = "网络错误"
                }
                DownloadManager.ERROR_FILE_ERROR -> {
                    msg = "文件存储错误"
                }
                DownloadManager.ERROR_INSUFFICIENT_SPACE -> {
                    msg = "空间不足"
                }
                DownloadManager.ERROR_FILE_ALREADY_EXISTS -> {
                    msg = "文件已存在"
                }
                DownloadManager.ERROR_CANNOT_RESUME ->{
                    msg = "无法重启下载"
                }
            }
            return msg
        }

        /**
         * 处理当前的下载进度
         */
        fun handleResult(status: Int?, reason: Int?): Boolean {
            // The return value tells the poller whether to keep going. Successful and failed are
            // final and return false; paused, pending, running and any other value return true.
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    callBack?.onFinished()
                    return false
                }
                DownloadManager.STATUS_FAILED -> {
                    callBack?.onError("失败了,原因：${getReasonString(reason)}")
                    return false
                }
                DownloadManager.STATUS_PAUSED -> {
                    callBack?.onDownloading("暂停中")
                    return true
                }
                DownloadManager.STATUS_PENDING -> {
                    callBack?.onDownloading("等待中")
                    return true
                }
                DownloadManager.STATUS_RUNNING -> {
                    callBack?.onDownloading("下载中")
                    return true
                }
                else -> {
                    callBack?.onDownloading("未知状况")
                    return true
                }
            }
        }

        fun stop(){
            // Clearing every pending post on this handler ends the polling loop, because the
            // runnable only reposts itself while it is running.
            handler.removeCallbacksAndMessages(null)
        }

    }


}
