// Stand-in for the Flutter engine's channel API (io.flutter.plugin.common), which no registry here
// serves. Messages are handed over as objects, without codecs. BinaryMessenger also plays the Dart
// side for the start example and the tests: invokeMethod and listen reach whatever handler is set
// on a channel name.
package io.flutter.plugin.common

import android.content.Context

open class BinaryMessenger {
    internal val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    internal val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()

    /** Dart's invokeMethod: a channel without a handler answers notImplemented, as Flutter does. */
    fun invokeMethod(channel: String, method: String, arguments: Any? = null): DartReply {
        val reply = DartReply()
        val handler = methodHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Dart's receiveBroadcastStream().listen: the events sent afterwards are collected in order. */
    fun listen(channel: String, arguments: Any? = null): List<Any?> {
        val events = ArrayList<Any?>()
        // Unlike Flutter's EventChannel, a second listen does not first cancel the earlier one,
        // and events sent after cancel are still collected.
        streamHandlers[channel]?.onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                events.add("error $errorCode: $errorMessage")
            }

            override fun endOfStream() {}
        })
        return events
    }

    fun cancel(channel: String, arguments: Any? = null) {
        // Calls onCancel even when no listen came first, where Flutter's EventChannel answers with
        // an error instead.
        streamHandlers[channel]?.onCancel(arguments)
    }
}

/** What the Dart side receives for one call; like Flutter, a second reply to the same call throws. */
class DartReply : MethodChannel.Result {
    var answered = false
        private set
    var value: Any? = null
        private set
    var errorCode: String? = null
        private set
    var errorMessage: String? = null
        private set
    var isNotImplemented = false
        private set

    private fun submit() {
        check(!answered) { "Reply already submitted" }
        answered = true
    }

    override fun success(result: Any?) {
        submit()
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        submit()
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    override fun notImplemented() {
        submit()
        isNotImplemented = true
    }

    override fun toString() = when {
        !answered -> "(no answer yet)"
        isNotImplemented -> "notImplemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "$value"
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.methodHandlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }
}

interface PluginRegistry {
    /** What the legacy (v1) embedding hands a plugin's registerWith. */
    interface Registrar {
        fun context(): Context
        fun messenger(): BinaryMessenger
    }
}
