/*
 * Receives a status code and the cloud SIM info together.
 */
package com.fenrorex.bridge.sim

fun interface ICloudSIMInfoCallback {
    fun onProperty(status: Int, info: CloudSIMInfo)
}
