/*
 * Writes info-level messages to logcat under the single tag "MiFi".
 */
package com.fenrorex.mifi.ucloudlink.util

import android.util.Log

object Logger {
    private const val TAG = "MiFi"

    fun i(message: String) {
        Log.i(TAG, message)
    }
}
