/*
 * Serves the ISIMManager interface, registered under a route path, by reading and updating
 * SIMCache instead of querying telephony for card lists. SIMReceiver fills that cache. Switching
 * the default data card goes through SubscriptionManager first, and only then are the cached
 * default flags rewritten.
 */
package com.fenrorex.mifi.ucloudlink.sim

import android.content.Context
import android.telephony.SubscriptionManager

import com.alibaba.android.arouter.facade.annotation.Route
import com.fenrorex.bridge.sim.CloudSIMInfo
import com.fenrorex.bridge.sim.ICloudSIMInfoCallback
import com.fenrorex.bridge.sim.ISIMCardCallback
import com.fenrorex.bridge.sim.ISIMManager
import com.fenrorex.bridge.sim.IStatusCallback
import com.fenrorex.mifi.ucloudlink.MiFiConstants
import com.fenrorex.mifi.ucloudlink.util.Logger

@Route(path = "/mifi/ucloudlink/manager")
class SIMManager : ISIMManager {
    override fun init(context: Context?) {
        Logger.i("init sim manager")
    }

    override fun getCloudSIMInfo(callback: ICloudSIMInfoCallback) {
        // Only the card cached for slot 1 is reported; if none is cached, the callback is never
        // invoked.
        val simInfo = SIMCache.getSIMCard(1) ?: return
        val property = CloudSIMInfo()
        property.imei = simInfo.imei
        property.imsi = simInfo.imsi
        property.subid = simInfo.simSlotIndex
        callback.onProperty(0, property)
    }

    override fun setDefaultDataSIM(context: Context, simType: Int, callback: IStatusCallback) {
        // The card is found by type, and its subscription by the card's slot.
        val simInfo = SIMCache.getSIMCards().firstOrNull { it.type == simType }
        if (simInfo == null) {
            callback.onStatus(MiFiConstants.FAILURE)
            return
        }
        try {
            val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
            // setDefaultDataSIM is reached by reflection. Any exception, including one from a slot
            // with no active subscription, ends in the catch and reports FAILURE.
            val method = SubscriptionManager::class.java.getDeclaredMethod("setDefaultDataSubId", Int::class.javaPrimitiveType)
            method.invoke(manager, manager.getActiveSubscriptionInfoForSimSlotIndex(simInfo.simSlotIndex).subscriptionId)
        } catch (e: Exception) {
            Logger.i("set default data sim failed : $e")
            callback.onStatus(MiFiConstants.FAILURE)
            return
        }
        // Each card's isDefaultData is set by whether its type matches, and the card is stored
        // again, which sends one broadcast per card. The loop walks a fresh list, so rewriting the
        // map inside it does not disturb iteration.
        SIMCache.getSIMCards().forEach { info ->
            info.isDefaultData = info.type == simType
            SIMCache.addSIMCard(context, info)
        }
        callback.onStatus(0)
    }

    override fun getSIMCards(context: Context, callback: ISIMCardCallback) {
        callback.onSIMCards(0, SIMCache.getSIMCards())
    }

}
