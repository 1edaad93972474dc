/*
 * Holds one in-memory map per process from SIM slot index to a snapshot of that card's details.
 * Each add stores a copy of the passed object, and each add or removal sends the StateChange
 * broadcast. Readers get the stored objects themselves, not copies.
 */
package com.fenrorex.mifi.ucloudlink.sim

import android.content.Context
import android.content.Intent

import com.fenrorex.bridge.sim.SIMInfo

object SIMCache {
    private val simInfos = mutableMapOf<Int, SIMInfo>()

    fun addSIMCard(context: Context, info: SIMInfo) {
        // Cards with a negative slot index are ignored: nothing is stored and no broadcast goes
        // out.
        if (info.simSlotIndex >= 0) {
            simInfos[info.simSlotIndex] = copyInfo(info)
            notifyStateChange(context)
        }
    }

    fun delSIMCard(context: Context, slotIndex: Int) {
        simInfos.remove(slotIndex)
        notifyStateChange(context)
    }

    fun getSIMCards(): List<SIMInfo> {
        val list = mutableListOf<SIMInfo>()
        simInfos.forEach { (_, info) ->
            list.add(info)
        }
        return list
    }

    fun getSIMCard(slotIndex: Int): SIMInfo? = simInfos[slotIndex]

    fun hasInfo(): Boolean = simInfos.isNotEmpty()

    private fun notifyStateChange(context: Context) {
        context.sendBroadcast(Intent("com.fenrorex.sim.StateChange"))
    }

    private fun copyInfo(info: SIMInfo): SIMInfo {
        val newInfo = SIMInfo()
        newInfo.isDefaultData = info.isDefaultData
        newInfo.type = info.type
        newInfo.imsi = info.imsi
        newInfo.imei = info.imei
        newInfo.simSlotIndex = info.simSlotIndex
        newInfo.displayName = info.displayName
        return newInfo
    }
}
