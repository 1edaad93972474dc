/*
 * One SIM card's values; slot stays -1 and strings null until filled.
 */
package com.fenrorex.bridge.sim

/**
 * SIM卡信息
 */
class SIMInfo {
    var isDefaultData = false
    var type = 0
    var imsi: String? = null
    var imei: String? = null
    var simSlotIndex = -1
    var displayName: String? = null
}
