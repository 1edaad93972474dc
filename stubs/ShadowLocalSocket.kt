/*
 * Robolectric shadow of android.net.LocalSocket, which has no native local sockets under
 * Robolectric: connect joins the socket to the MiFiDevice stand-in listening under the address's
 * name, and refuses with an IOException when none is.
 */
package com.fenrorex.mifi.stubs

import android.net.LocalSocket
import android.net.LocalSocketAddress

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket

@Implements(LocalSocket::class)
class ShadowLocalSocket {

    private var socket: Socket? = null

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        val port = MiFiDevice.portOf(endpoint.name) ?: throw IOException("connection refused: ${endpoint.name}")
        socket = Socket(InetAddress.getLoopbackAddress(), port)
    }

    @Implementation
    fun isConnected(): Boolean {
        return socket?.let { it.isConnected && !it.isClosed } ?: false
    }

    @Implementation
    fun getInputStream(): InputStream {
        return socket?.getInputStream() ?: throw IOException("not connected")
    }

    @Implementation
    fun getOutputStream(): OutputStream {
        return socket?.getOutputStream() ?: throw IOException("not connected")
    }

    @Implementation
    fun close() {
        socket?.close()
    }
}
