/*
 * Drives Packet's reassembly by feeding it frames of a 2-byte 0x5543 flag, a 4-byte length and the
 * payload, and collects what reaches its static callback. A frame cut short produces nothing until
 * the rest arrives. Two frames in one chunk give two messages, and bytes before a flag are
 * skipped.
 */
package com.fenrorex.mifi.ucloudlink.socket

import com.fenrorex.mifi.ucloudlink.entity.Message
import com.fenrorex.mifi.ucloudlink.util.Utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PacketTest {

    private fun frame(payload: String): ByteArray {
        // payload.length counts characters, which equals the byte count for the ASCII payloads
        // used here.
        return Utils.toBytes(0x5543, 2) + Utils.toBytes(payload.length, 4) + payload.toByteArray()
    }

    @Test
    fun reassemblesFrames() {
        val messages = mutableListOf<String>()
        Packet.mCallback = object : Packet.ICallback {
            override fun onMessage(message: Message) {
                messages.add(String(message.data!!))
            }
        }
        // The two flag bytes read "UC" in ASCII.
        assertEquals("UC", String(Utils.toBytes(0x5543, 2)))

        val split = frame("{\"cmd\":\"split\"}")
        // Nine bytes are the 6-byte header plus 3 payload bytes, so no message is complete yet.
        Packet.push(split.copyOfRange(0, 9))
        assertEquals(0, messages.size)
        Packet.push(split.copyOfRange(9, split.size))
        Packet.push(frame("joined 1") + frame("joined 2"))
        Packet.push("garbage".toByteArray() + frame("after garbage"))

        assertEquals(listOf("{\"cmd\":\"split\"}", "joined 1", "joined 2", "after garbage"), messages)
        // Clears the static slot so later code does not deliver into this list.
        Packet.mCallback = null
    }
}
