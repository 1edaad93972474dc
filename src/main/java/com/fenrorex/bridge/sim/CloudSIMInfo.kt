/*
 * Cloud SIM values; subid stays -1 and strings null until set.
 */
package com.fenrorex.bridge.sim

/**
 * 云卡信息
 */
class CloudSIMInfo {
    var imei: String? = null
    var imsi: String? = null
    var subid = -1
}
