/*
 * Follows a file from the openFile command on MainActivity's native channel into
 * DocumentDisplayActivity and checks the viewer. It checks that the file's URI is loaded in the
 * reader's WebView, that the given title is shown or a blank one replaced, that back finishes the
 * activity, and that the WebView is destroyed with it.
 */
package com.jaltero.newcore_c0.docment

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.widget.TextView
import com.jaltero.newcore_c0.MainActivity
import com.jaltero.newcore_c0.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DocumentDisplayTest {
    /**
     * Each test writes a fresh file into the app's files directory, so the path names an existing
     * file.
     */
    private val file = File(RuntimeEnvironment.getApplication().filesDir, "report.pdf").apply { writeText("%PDF-1.4") }

    private fun show(intent: Intent) = Robolectric.buildActivity(DocumentDisplayActivity::class.java, intent).setup()

    /**
     * Expects the WebView to be NCReaderView's first child; any other first child fails the cast.
     */
    private fun webView(activity: DocumentDisplayActivity) =
        activity.findViewById<NCReaderView>(R.id.readerView).getChildAt(0) as WebView

    @Test
    fun openFileShowsTheFileWithItsName() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.flutterEngine.dartExecutor.invokeMethod(MainActivity.NATIVE_CHANNEL, "nativeSend",
            mapOf("cmd" to "openFile", "filePath" to file.path, "fileName" to "月报.pdf"))

        // Robolectric records started activities without launching them, so the intent that
        // MainActivity sent is built into the viewer here.
        val viewer = show(shadowOf(main).nextStartedActivity).get()
        assertEquals(Uri.fromFile(file).toString(), shadowOf(webView(viewer)).lastLoadedUrl)
        assertEquals("月报.pdf", viewer.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun blankTitleDefaultsAndBackCloses() {
        DocumentDisplayActivity.start(null, file.path) // no context: nothing happens
        val controller = show(Intent().putExtra("file", file.path).putExtra("title", " "))
        val viewer = controller.get()
        assertEquals("查看文件", viewer.findViewById<TextView>(R.id.tv_title).text.toString())

        viewer.findViewById<android.view.View>(R.id.back).performClick()
        assertTrue(viewer.isFinishing)
        // The WebView is taken before destroy so the test can still check it afterwards.
        val web = webView(viewer)
        controller.destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
