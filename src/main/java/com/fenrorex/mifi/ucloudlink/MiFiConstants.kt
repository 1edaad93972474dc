/*
 * Holds the shared constants for the MiFi link: the local connection address, message header field
 * sizes, on/off and set/clean flags, the reconnect delay, a failure code and two SIM broadcast
 * actions.
 */
package com.fenrorex.mifi.ucloudlink

object MiFiConstants {

    const val HOST_URL = "ucloudlink_open_platform_api" // 本地连接地址

    const val PROTOCOL_FLAG = 0x5543 // 协议标识 UC

    const val BYTE_PROTOCOL_FLAG = 2 // 协议标识占字节数

    const val BYTE_PAYLOAD_LENGTH = 4 // 有效载荷占字节数

    /**
     * Equals BYTE_PROTOCOL_FLAG plus BYTE_PAYLOAD_LENGTH, 2 + 4 = 6.
     */
    const val BYTE_MIN_LENGTH = 6 // 最小报文长度

    const val URL_TYPE_IP = 0

    const val URL_TYPE_DOMAIN = 1

    const val ENABLED = 1

    const val DISABLED = 0

    const val FLAG_CLEAN = 0

    const val FLAG_SET = 1

    const val RECONNECTION_DELAY = 5000 // 重连延迟时间

    const val FAILURE = -1 // 失败

    const val ACTION_SIM_CHANGE = "android.intent.action.SIM_STATE_CHANGED"

    const val ACTION_SIM_INSERT = "com.android.settings.sim.SIM_SUB_INFO_SETTINGS"

}
