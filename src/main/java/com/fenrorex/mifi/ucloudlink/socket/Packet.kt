/*
 * Reassembles framed messages from a byte stream in one fixed 8 KiB buffer shared by the whole
 * process. push appends incoming bytes and calls parserPackets, which repeats parserPacket while
 * frames keep being removed. parserPacket finds a frame start with getHeadIndex, reads the length
 * field and hands each complete payload to mCallback before shifting the remaining bytes to the
 * front. mLimit counts the valid bytes at the buffer's start. If mCallback is unset, frames are
 * still consumed but dropped.
 */
package com.fenrorex.mifi.ucloudlink.socket

import com.fenrorex.mifi.ucloudlink.MiFiConstants
import com.fenrorex.mifi.ucloudlink.entity.Message
import com.fenrorex.mifi.ucloudlink.util.Logger
import com.fenrorex.mifi.ucloudlink.util.Utils

import java.util.concurrent.atomic.AtomicBoolean

object Packet {
    private val mBuffer = ByteArray(1024 * 8)
    private var mLimit = 0
    /**
     * Guards parserPacket against reentry; a nested call, such as one made from onMessage, returns
     * at once without parsing.
     */
    private val isParser = AtomicBoolean(false)
    var mCallback: ICallback? = null

    fun push(data: ByteArray) {
        // One byte of the buffer is kept unused. Example: with mLimit at 8000 and 500 bytes
        // pushed, 191 bytes are copied and parsed. The next pass then either finds freed room or
        // drops the full buffer, and copies the other 309.
        val capacity = mBuffer.size - 1
        var offset = 0
        while (offset < data.size) {
            if (mLimit >= capacity) {
                // Anything that still fills the buffer after parsing is discarded to make room.
                parserPackets()
                if (mLimit >= capacity) {
                    Logger.i("parser packet, buffer full, drop $mLimit bytes")
                    mLimit = 0
                }
            }
            // Large inputs are copied in pieces, and each piece is parsed until no whole frame is
            // left in it.
            val count = minOf(data.size - offset, capacity - mLimit)
            System.arraycopy(data, offset, mBuffer, mLimit, count)
            mLimit += count
            offset += count
            parserPackets()
        }
    }

    // Parses until a pass consumes nothing or empties the buffer.
    private fun parserPackets() {
        var before: Int
        do {
            before = mLimit
            parserPacket()
        } while (mLimit in 1 until before)
    }

    private fun getHeadIndex(): Int {
        var ret = -1
        if (mLimit > MiFiConstants.BYTE_MIN_LENGTH) { // 0x5543 + 0x0000000N + data
            var adjust = true

            val head = Utils.toBytes(MiFiConstants.PROTOCOL_FLAG, MiFiConstants.BYTE_PROTOCOL_FLAG)
            // indexOf scans the whole array, including stale bytes past mLimit, hence the range
            // check.
            ret = mBuffer.indexOf(head[0])
            if (ret in 0 until mLimit) {
                var equal = true
                for (n in 0 until MiFiConstants.BYTE_PROTOCOL_FLAG) {
                    if (mBuffer[ret + n] != head[n]) {
                        equal = false
                        break
                    }
                }
                if (equal) {
                    adjust = false
                }
            }

            // 找不到，或者只剩下一个包头
            if (adjust) {
                // If the first candidate is not a full flag, everything up to and including it is
                // dropped. A lone matching last byte is kept at index 0 as a possible start of the
                // next flag, and the search recurses on what remains.
                if (ret < 0 || ret >= mLimit) { // not find

                    mLimit = 0
                } else if (ret == mLimit - 1) { // equal

                    mBuffer[0] = head[0]
                    mLimit = 1
                } else {
                    mLimit -= (ret + 1)
                    System.arraycopy(mBuffer, ret + 1, mBuffer, 0, mLimit)
                }
                ret = -1

                if (mLimit > MiFiConstants.BYTE_MIN_LENGTH) {
                    ret = getHeadIndex()
                }
            }
        }
        return ret
    }

    private fun parserPacket() {
        if (isParser.compareAndSet(false, true)) {
            val headPos = getHeadIndex()
            if (headPos >= 0) {
                var index = headPos + MiFiConstants.BYTE_PROTOCOL_FLAG

                // The length field must be whole and followed by at least one more byte; otherwise
                // the bytes are left for the next push.
                if (index + MiFiConstants.BYTE_PAYLOAD_LENGTH < mLimit) {
                    val dataLenBuff = mBuffer.copyOfRange(index, index + MiFiConstants.BYTE_PAYLOAD_LENGTH)
                    val payloadLength = Utils.toInt(dataLenBuff)
                    index += MiFiConstants.BYTE_PAYLOAD_LENGTH
                    Logger.i("parser packet, data length : $payloadLength")
                    if (payloadLength > 0) {
                        // A length that could never fit the buffer discards only the flag, the
                        // length field and any bytes before them, so scanning resumes right after.
                        if (payloadLength > mBuffer.size - 1 - MiFiConstants.BYTE_MIN_LENGTH) {
                            Logger.i("parser packet, payload length invalid : $payloadLength")
                            System.arraycopy(mBuffer, index, mBuffer, 0, mLimit - index)
                            mLimit -= index
                        } else if ((index + payloadLength) <= mLimit) {
                            val data = mBuffer.copyOfRange(index, index + payloadLength)
                            index += payloadLength
                            mCallback?.onMessage(Message(data))
                            System.arraycopy(mBuffer, index, mBuffer, 0, mLimit - index)
                            mLimit -= index
                        } else {
                            Logger.i("parser packet, payload length invalid : $payloadLength")
                        }
                    } else {
                        // A zero or negative length gives a message with null data and drops the
                        // flag and length field.
                        mCallback?.onMessage(Message(null))
                        System.arraycopy(mBuffer, index, mBuffer, 0, mLimit - index)
                        mLimit -= index
                    }
                } else {
                    Logger.i("parser packet, packet invalid length ${mLimit - index}")
                    // nothing to do, waiting data
                }
            } else {
                Logger.i("parser packet, not find head")
            }
            isParser.set(false)
        }
    }

    interface ICallback {
        fun onMessage(message: Message)
    }
}
