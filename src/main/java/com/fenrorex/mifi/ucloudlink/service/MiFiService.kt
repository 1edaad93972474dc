/*
 * Commands go out through send, which frames a JSON request and writes it on the current socket.
 * Replies arrive as raw chunks that read pushes into Packet. Packet hands whole frames to
 * onMessage through the static Packet.mCallback, which this service claims in onCreate. connect,
 * read and disconnect form a cycle: a successful connect starts a reader thread, the reader calls
 * disconnect when its stream ends or fails, and disconnect schedules connect again unless destroy
 * has run. The reader thread, the main thread and command callers all share the socket field and
 * the destroyed flag.
 */
package com.fenrorex.mifi.ucloudlink.service

import android.app.Service
import android.content.Intent
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.fenrorex.mifi.ucloudlink.ICallback
import com.fenrorex.mifi.ucloudlink.IControl
import com.fenrorex.mifi.ucloudlink.MiFiConstants
import com.fenrorex.mifi.ucloudlink.entity.FlowLimit
import com.fenrorex.mifi.ucloudlink.entity.Message
import com.fenrorex.mifi.ucloudlink.entity.Whitelist
import com.fenrorex.mifi.ucloudlink.socket.Packet
import com.fenrorex.mifi.ucloudlink.util.Logger
import com.fenrorex.mifi.ucloudlink.util.Utils

import org.json.JSONArray
import org.json.JSONObject

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Talks to the MiFi device's own service over the local socket MiFiConstants.HOST_URL. Each
 * command is one frame whose payload is a JSON request; each reply frame is handed to every
 * callback, on the thread that reads the socket. Connects when created, and after a failed or lost
 * connection again after MiFiConstants.RECONNECTION_DELAY, until destroyed.
 */
class MiFiService : Service(), IControl, Packet.ICallback {

    /**
     * Local clients reach this instance through getService on the binder.
     */
    private val binder = MiFiBinder()

    /**
     * Keyed by tag, so adding a second callback under an existing tag replaces the first. A
     * concurrent map lets the reader thread iterate while callers add or remove entries.
     */
    private val callbacks = ConcurrentHashMap<String, ICallback>()

    /**
     * Reconnects always run on the main looper, even when disconnect is called from the reader
     * thread. Under Robolectric they run only when a test advances that looper's clock.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * A single Runnable instance, so that removeCallbacks in destroy can cancel a pending retry.
     */
    private val reconnect = Runnable { connect() }

    /**
     * Null whenever there is no live connection; send and isConnected read it.
     */
    @Volatile
    private var socket: LocalSocket? = null

    /**
     * Set by destroy and never cleared, so a destroyed service stops reconnecting for good.
     */
    @Volatile
    private var destroyed = false

    inner class MiFiBinder : Binder() {
        fun getService(): MiFiService = this@MiFiService
    }

    override fun onCreate() {
        super.onCreate()
        // Packet.mCallback is one static slot, so the most recently created service receives all
        // frames; destroy gives the slot up only if this service still holds it.
        Packet.mCallback = this
        connect()
    }

    /**
     * The intent is ignored, and every bind gets the same binder.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onDestroy() {
        destroy()
        super.onDestroy()
    }

    /**
     * Each attempt uses a new socket. On failure disconnect closes it, reports onDisconnected even
     * though no connection existed, and schedules the next try. For example, with the device down
     * at create time, no callback is registered yet, a retry is posted, and MiFiControlTest sees
     * onConnected only after advancing the clock by RECONNECTION_DELAY.
     */
    private fun connect() {
        val socket = LocalSocket()
        try {
            socket.connect(LocalSocketAddress(MiFiConstants.HOST_URL))
        } catch (e: IOException) {
            Logger.i("connect failed : ${e.message}")
            disconnect(socket)
            return
        }
        // Stored before onConnected fires, so callbacks can send commands from inside onConnected.
        this.socket = socket
        callbacks.values.forEach { it.onConnected() }
        // The reader receives this socket, not the field, so it always closes the connection it
        // was reading.
        thread(name = "MiFiService") { read(socket) }
    }

    private fun read(socket: LocalSocket) {
        // A frame can be split across reads or share a read with other frames; Packet reassembles
        // them. copyOf(count) passes on only the bytes actually read, and read returns -1 at end
        // of stream, which ends the loop.
        val buffer = ByteArray(1024)
        try {
            val input = socket.inputStream
            var count = input.read(buffer)
            while (count >= 0) {
                Packet.push(buffer.copyOf(count))
                count = input.read(buffer)
            }
        } catch (e: IOException) {
            Logger.i("read failed : ${e.message}")
        }
        // Runs after both an orderly end of stream and a read failure.
        disconnect(socket)
    }

    private fun disconnect(socket: LocalSocket) {
        try {
            socket.close()
        } catch (e: IOException) {
            Logger.i("close failed : ${e.message}")
        }
        this.socket = null
        // After destroy, a closed connection neither notifies callbacks nor schedules a retry.
        if (!destroyed) {
            callbacks.values.forEach { it.onDisconnected() }
            handler.postDelayed(reconnect, MiFiConstants.RECONNECTION_DELAY.toLong())
        }
    }

    override fun destroy() {
        // Set before the socket is closed, so the reader's resulting call to disconnect sees the
        // service as destroyed.
        destroyed = true
        handler.removeCallbacks(reconnect)
        socket?.close()
        // Identity check, so a newer service that took over the static slot keeps it.
        if (Packet.mCallback === this) {
            Packet.mCallback = null
        }
    }

    override fun isConnected(): Boolean {
        // False when there is no socket.
        return socket?.isConnected ?: false
    }

    override fun addCallback(tag: String, callback: ICallback) {
        callbacks[tag] = callback
    }

    override fun delCallback(tag: String) {
        callbacks.remove(tag)
    }

    override fun enableService(enable: Boolean): Boolean {
        // For example, enableService(true) sends {"cmd":"enableService","enable":true}. The
        // Boolean says only whether the frame was written; the device's answer arrives later
        // through onEnableService.
        return send(request("enableService").put("enable", enable))
    }

    override fun getServiceState(): Boolean {
        return send(request("getServiceState"))
    }

    override fun setWhiteList(action: Int, value: MutableList<Whitelist>): Boolean {
        // The list goes out as an array of type/url objects; an empty list sends [].
        return send(request("setWhiteList").put("action", action).put("list", toJson(value)))
    }

    override fun cleanWhiteList(value: MutableList<Whitelist>): Boolean {
        return send(request("cleanWhiteList").put("list", toJson(value)))
    }

    override fun enableWhiteList(enable: Boolean): Boolean {
        return send(request("enableWhiteList").put("enable", enable))
    }

    override fun getFlowLimit(): Boolean {
        return send(request("getFlowLimit"))
    }

    override fun setFlowLimit(value: FlowLimit): Boolean {
        return send(request("setFlowLimit").put("limit", value.limit))
    }

    override fun clearFlowLimit(): Boolean {
        return send(request("clearFlowLimit"))
    }

    override fun getCountryCode(): Boolean {
        return send(request("getCountryCode"))
    }

    override fun enableNetwork(enable: Boolean): Boolean {
        return send(request("enableNetwork").put("enable", enable))
    }

    override fun getNetworkState(): Boolean {
        return send(request("getNetworkState"))
    }

    override fun getImsi(): Boolean {
        return send(request("getImsi"))
    }

    /**
     * Every request and every reply carries the command name under "cmd", and onMessage dispatches
     * on it.
     */
    private fun request(cmd: String): JSONObject = JSONObject().put("cmd", cmd)

    private fun toJson(list: List<Whitelist>): JSONArray {
        val array = JSONArray()
        // Each entry becomes {"type":…, "url":…}; the device stub reads these same two keys.
        list.forEach { array.put(JSONObject().put("type", it.type).put("url", it.url)) }
        return array
    }

    // 0x5543, the payload length, the payload
    private fun send(request: JSONObject): Boolean {
        // Works on a local copy, so a concurrent disconnect that nulls the field does not affect
        // this write. With no connection, it returns false without trying.
        val socket = socket ?: return false
        val payload = request.toString().toByteArray(Charsets.UTF_8)
        // The length field counts UTF-8 bytes, not characters. For {"cmd":"getImsi"} that is 17
        // bytes, which with the 2- and 4-byte header widths PacketTest uses gives a 23-byte frame.
        val frame = Utils.toBytes(MiFiConstants.PROTOCOL_FLAG, MiFiConstants.BYTE_PROTOCOL_FLAG) +
                Utils.toBytes(payload.size, MiFiConstants.BYTE_PAYLOAD_LENGTH) + payload
        return try {
            // Locking on the socket keeps the frames of concurrent callers from interleaving on
            // the stream.
            synchronized(socket) {
                socket.outputStream.write(frame)
                socket.outputStream.flush()
            }
            true
        } catch (e: IOException) {
            Logger.i("send failed : ${e.message}")
            // A failed write only returns false; noticing the lost connection is left to the
            // reader thread.
            false
        }
    }

    override fun onMessage(message: Message) {
        // Runs on the reader thread, since read calls Packet.push. A payload that is not a JSON
        // object is logged and dropped.
        val json = message.json ?: return Logger.i("invalid message")
        // A reply without a state is a refused request.
        val state = json.optInt("state", MiFiConstants.FAILURE)
        // Each callback gets the one method matching the reply's cmd, and an unknown cmd reaches
        // none. getFlowLimit gives null when the reply has no "limit": the stub puts a null limit,
        // which org.json drops, so MiFiControlTest sees "onGetFlowLimit null" after a clear.
        callbacks.values.forEach { callback ->
            when (json.optString("cmd")) {
                "enableService" -> callback.onEnableService(state)
                "getServiceState" -> callback.onGetServiceState(state)
                "setWhiteList" -> callback.onSetWhitelist(state)
                "cleanWhiteList" -> callback.onCleanWhitelist(state)
                "enableWhiteList" -> callback.onEnableWhitelist(state)
                "setFlowLimit" -> callback.onSetFlowLimit(state)
                "getFlowLimit" -> callback.onGetFlowLimit(if (json.has("limit")) FlowLimit(json.getLong("limit")) else null)
                "clearFlowLimit" -> callback.onClearFlowLimit(state)
                "getCountryCode" -> callback.onGetCountryCode(json.optString("countryCode", null))
                "enableNetwork" -> callback.onEnableNetwork(state)
                "getNetworkState" -> callback.onGetNetworkState(state)
                "getImsi" -> callback.onImsi(json.optString("imsi", null))
            }
        }
    }
}
