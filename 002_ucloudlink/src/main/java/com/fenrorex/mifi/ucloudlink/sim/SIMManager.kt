package com.fenrorex.mifi.ucloudlink.sim

import android.content.Context

import com.alibaba.android.arouter.facade.annotation.Route
import com.fenrorex.bridge.sim.CloudSIMInfo
import com.fenrorex.bridge.sim.ICloudSIMInfoCallback
import com.fenrorex.bridge.sim.ISIMCardCallback
import com.fenrorex.bridge.sim.ISIMManager
import com.fenrorex.bridge.sim.IStatusCallback
import com.fenrorex.mifi.ucloudlink.util.Logger

/**
 * ARouter resolves this implementation by this path.
 */
@Route(path = "/sim/ucloudlink/manager")
class SIMManager : ISIMManager {
    override fun init(context: Context?) {
        Logger.i("init sim manager")
    }

    override fun getCloudSIMInfo(callback: ICloudSIMInfoCallback) {
        // Reads the entry cached under key 1. When there is none, the callback is never invoked.
        val simInfo = SIMCache.getSIMCard(1) ?: return
        val property = CloudSIMInfo()
        property.imei = simInfo.imei
        property.imsi = simInfo.imsi
        property.subid = simInfo.simSlotIndex
        callback.onProperty(0, property)
    }

    override fun setDefaultDataSIM(context: Context, simType: Int, callback: IStatusCallback) {

    }

    override fun getSIMCards(context: Context, callback: ISIMCardCallback) {
        // Status 0 is passed every time. The list is a fresh snapshot and is empty when nothing is
        // cached.
        callback.onSIMCards(0, SIMCache.getSIMCards())
    }

}
