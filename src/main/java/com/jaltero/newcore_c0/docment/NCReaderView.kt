package com.jaltero.newcore_c0.docment

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import android.widget.FrameLayout

import java.io.File

/** Shows a local file in a WebView. */
class NCReaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val webView = WebView(context).also {
        it.settings.allowFileAccess = true
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun displayFile(file: File) {
        webView.loadUrl(Uri.fromFile(file).toString())
    }

    fun onStopDisplay() {
        webView.stopLoading()
        webView.destroy()
    }
}
