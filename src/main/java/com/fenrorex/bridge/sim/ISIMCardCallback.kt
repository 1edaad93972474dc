/*
 * Receives a status and the SIM cards; tests read status 0 as success.
 */
package com.fenrorex.bridge.sim

fun interface ISIMCardCallback {
    fun onSIMCards(status: Int, cards: List<SIMInfo>)
}
