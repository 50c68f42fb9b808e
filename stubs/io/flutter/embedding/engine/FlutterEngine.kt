// Stand-in for the Flutter engine (not rebuilt, see README): no Dart VM and no renderer, only the
// messenger that the channels use and the registry that attaches plugins.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    val plugins: PluginRegistry = object : PluginRegistry {
        override fun add(plugin: FlutterPlugin) {
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context.applicationContext, this@FlutterEngine))
        }
    }
}
