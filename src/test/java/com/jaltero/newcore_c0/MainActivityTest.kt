package com.jaltero.newcore_c0

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsAndAnswersOnItsChannels() {
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor

        assertEquals(null, dart.invokeMethod(MainActivity.NATIVE_CHANNEL, "nativeRoute", mapOf("route" to "")).value)
        assertEquals("Android 15", dart.invokeMethod("appupdate", "getPlatformVersion").value)
    }
}
