/*
 * Starts MainActivity and acts as Dart for one call on each method channel and one listen on the
 * event channel. It prints what comes back rather than asserting it.
 */
package com.jaltero.newcore_c0

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, as the README runs it: MainActivity under Robolectric, with the Dart side played
 * for one call on each channel. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor

        // The reply is printed at once and no looper is idled, so an answer that the handler posts
        // for later prints as (no answer yet).
        println("appupdate: getPlatformVersion -> " + dart.invokeMethod("appupdate", "getPlatformVersion"))
        println("${MainActivity.NATIVE_CHANNEL}: nativeRequest readNotificationSetting -> " +
            dart.invokeMethod(MainActivity.NATIVE_CHANNEL, "nativeRequest", mapOf("cmd" to "readNotificationSetting")))
        // Listening has to come first: only events sent after listen reach this list, which the
        // println reads later.
        val events = dart.listen(MainActivity.NATIVE_EVENT_CHANNEL)
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, Intent().putExtra("content", "LOT-42"))
        println("${MainActivity.NATIVE_EVENT_CHANNEL}: events after a scan result -> $events")
    }
}
