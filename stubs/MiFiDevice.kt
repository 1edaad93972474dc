/*
 * Stand-in for the MiFi device's own service (a device, not rebuilt). It listens under
 * MiFiConstants.HOST_URL (over loopback TCP, which ShadowLocalSocket joins), reads 0x5543 frames
 * of JSON requests and answers each one from the state that it keeps.
 */
package com.fenrorex.mifi.stubs

import com.fenrorex.mifi.ucloudlink.MiFiConstants

import org.json.JSONObject

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class MiFiDevice(private val imsi: String, private val countryCode: String) {

    private var serviceState = MiFiConstants.DISABLED
    private var networkState = MiFiConstants.DISABLED
    private var whitelistState = MiFiConstants.DISABLED
    private val whitelist = mutableSetOf<String>()
    private var flowLimit: Long? = null

    private var server: ServerSocket? = null
    private val clients = mutableListOf<Socket>()

    fun start() {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        this.server = server
        ports[MiFiConstants.HOST_URL] = server.localPort
        thread(isDaemon = true) {
            try {
                while (true) {
                    val client = server.accept()
                    synchronized(clients) { clients.add(client) }
                    thread(isDaemon = true) { serve(client) }
                }
            } catch (e: IOException) {
                // closed by stop
            }
        }
    }

    fun stop() {
        val server = server ?: return
        ports.values.remove(server.localPort)
        server.close()
        synchronized(clients) { clients.forEach { it.close() } }
    }

    private fun serve(client: Socket) {
        try {
            client.use {
                val input = DataInputStream(client.getInputStream())
                val output = DataOutputStream(client.getOutputStream())
                while (input.readUnsignedShort() == MiFiConstants.PROTOCOL_FLAG) {
                    val payload = ByteArray(input.readInt())
                    input.readFully(payload)
                    val reply = answer(JSONObject(String(payload, Charsets.UTF_8))).toString().toByteArray(Charsets.UTF_8)
                    output.writeShort(MiFiConstants.PROTOCOL_FLAG)
                    output.writeInt(reply.size)
                    output.write(reply)
                    output.flush()
                }
            }
        } catch (e: IOException) {
            // the connection ended
        }
    }

    @Synchronized
    private fun answer(request: JSONObject): JSONObject {
        val cmd = request.getString("cmd")
        val reply = JSONObject().put("cmd", cmd)
        val enable = if (request.optBoolean("enable")) MiFiConstants.ENABLED else MiFiConstants.DISABLED
        val state = when (cmd) {
            "enableService" -> enable.also { serviceState = it }
            "enableNetwork" -> enable.also { networkState = it }
            "enableWhiteList" -> enable.also { whitelistState = it }
            "getServiceState" -> serviceState
            "getNetworkState" -> networkState
            "getCountryCode" -> return reply.put("countryCode", countryCode)
            "getImsi" -> return reply.put("imsi", imsi)
            "getFlowLimit" -> return reply.put("limit", flowLimit)
            "setFlowLimit" -> {
                val limit = request.getLong("limit")
                if (limit < 0) MiFiConstants.FAILURE else MiFiConstants.FLAG_SET.also { flowLimit = limit }
            }
            "clearFlowLimit" -> MiFiConstants.FLAG_CLEAN.also { flowLimit = null }
            "setWhiteList", "cleanWhiteList" -> changeWhitelist(request)
            else -> MiFiConstants.FAILURE
        }
        return reply.put("state", state)
    }

    // Adds the entries, or removes them when every one of them is on the list.
    private fun changeWhitelist(request: JSONObject): Int {
        val action = request.optInt("action", MiFiConstants.FLAG_CLEAN)
        val list = request.getJSONArray("list")
        val entries = (0 until list.length()).map { list.getJSONObject(it) }
        if (entries.any { it.getInt("type") != MiFiConstants.URL_TYPE_IP && it.getInt("type") != MiFiConstants.URL_TYPE_DOMAIN }) {
            return MiFiConstants.FAILURE
        }
        val urls = entries.map { "${it.getInt("type")} ${it.getString("url")}" }
        return when {
            action == MiFiConstants.FLAG_SET -> action.also { whitelist.addAll(urls) }
            action == MiFiConstants.FLAG_CLEAN && whitelist.containsAll(urls) -> action.also { whitelist.removeAll(urls.toSet()) }
            else -> MiFiConstants.FAILURE
        }
    }

    companion object {
        private val ports = ConcurrentHashMap<String, Int>()

        /** The loopback port of the stand-in listening under [name], or null when none is. */
        fun portOf(name: String): Int? = ports[name]
    }
}
