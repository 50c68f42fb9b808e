package com.jaltero.newcore_c0

import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter results that wait for a later answer (a permission prompt, a payment), each under a key
 * with the values that the answer needs.
 */
class ResultCallbackCache {
    private val callbacks = HashMap<String, Pair<Result?, Map<String, Any>?>>()

    fun cacheCallback(key: String, result: Result?, values: Map<String, Any>?) {
        callbacks[key] = Pair(result, values)
    }

    /** Takes the result out, with its values, so that it is answered once. */
    fun popCallback(key: String): Result? = callbacks.remove(key)?.first

    fun getValue(key: String, name: String): Any? = callbacks[key]?.second?.get(name)
}
