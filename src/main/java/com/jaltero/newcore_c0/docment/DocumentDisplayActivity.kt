/*
 * Shows a file in an NCReaderView under a title bar. Callers use start, which puts the file path
 * and title into the "file" and "title" extras; onCreate reads them back to display the file and
 * set the title, and onDestroy calls onStopDisplay on the reader.
 */
package com.jaltero.newcore_c0.docment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.jaltero.newcore_c0.R

import java.io.File

class DocumentDisplayActivity : AppCompatActivity() {
    companion object {
        /**
         * A null context starts nothing. The path is passed straight to File in onCreate, so it
         * should be a local file path.
         */
        fun start(context: Context?, url: String?, title: String? = "查看文件") {
            context?.startActivity(
                Intent(
                    context,
                    DocumentDisplayActivity::class.java
                ).also {
                    it.putExtra("file", url)
                    it.putExtra("title", title)
                }
            )

        }
    }

    lateinit var readerView: NCReaderView
    lateinit var back: View
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_display)
        readerView = findViewById(R.id.readerView)
        back = findViewById(R.id.back)
        val file = intent.getStringExtra("file")

        readerView.displayFile(File(file))
        back.setOnClickListener { onBackPressed() }
        val titleTv: TextView = findViewById(R.id.tv_title)
        // Covers both a missing extra and a blank one, so start with title "" still shows the
        // default title.
        val title = intent.getStringExtra("title").let {
            if (it.isNullOrBlank()) "查看文件" else it
        }
        titleTv.text = title
    }

    override fun onDestroy() {
        super.onDestroy()
        readerView.onStopDisplay()
    }
}
