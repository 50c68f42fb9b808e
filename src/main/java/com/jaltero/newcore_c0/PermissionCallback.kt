package com.jaltero.newcore_c0

/**
 * The answer to MainActivity.requestPermission. isRequestUser is true when the user was asked,
 * false when everything was already held.
 */
interface PermissionCallback {
    fun onPermissionGranted(isRequestUser: Boolean)
    fun onPermissionDenied(isRequestUser: Boolean)
}
