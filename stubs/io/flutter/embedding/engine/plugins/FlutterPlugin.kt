// Stand-in for the Flutter engine's plugin API (see README).
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(val applicationContext: Context, val flutterEngine: FlutterEngine)
}

interface PluginRegistry {
    fun add(plugin: FlutterPlugin)
}
