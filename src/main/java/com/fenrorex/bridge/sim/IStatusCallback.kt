/*
 * Receives only a status code; tests expect 0 on success.
 */
package com.fenrorex.bridge.sim

fun interface IStatusCallback {
    fun onStatus(status: Int)
}
