package com.fenrorex.mifi.ucloudlink.util

/**
 * Big-endian conversions between an int and its bytes, as the frames carry them.
 */
object Utils {
    fun toBytes(value: Int, count: Int): ByteArray {
        return ByteArray(count) { n -> (value shr (8 * (count - 1 - n))).toByte() }
    }

    fun toInt(bytes: ByteArray): Int {
        var value = 0
        bytes.forEach { value = (value shl 8) or (it.toInt() and 0xFF) }
        return value
    }
}
