/*
 * Turns SIM broadcasts into SIMCache updates. On the card-change action it reads the slot's state.
 * A ready slot with an active subscription is stored with its name, IMEI, IMSI and whether it
 * holds the default data subscription, and a not-ready slot is removed. The insert action only
 * logs whether an IMSI can be read. Helpers find the slot's SubscriptionInfo and the default data
 * subscription id, using reflection on older releases.
 */
package com.fenrorex.mifi.ucloudlink.sim

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.annotation.RequiresApi
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import com.fenrorex.bridge.sim.SIMInfo
import com.fenrorex.mifi.ucloudlink.MiFiConstants
import com.fenrorex.mifi.ucloudlink.util.Logger

/**
 * 接收sim卡状态变化的接收器
 */
class SIMReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            MiFiConstants.ACTION_SIM_CHANGE -> { // 卡状态变化
                // -1 marks a missing slot extra, and then nothing is done.
                val slotId = intent.getIntExtra("slot", -1)
                Logger.i("sim slotId = $slotId")
                if (slotId != -1) {
                    try {
                        val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE)
                        if (telephonyManager is TelephonyManager) {
                            // Before O the per-slot query is not used, so the state read is the
                            // default SIM's, whatever slot the intent named.
                            val simState =
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) telephonyManager.getSimState(slotId)
                                    else telephonyManager.simState
                            // States other than ready and not ready leave the cache unchanged.
                            when (simState) {
                                TelephonyManager.SIM_STATE_READY -> { // SIM卡正常
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                                            && context != null) {
                                        // Null when no active subscription is in this slot. Then
                                        // nothing is cached.
                                        val subInfo = getSIMInfo(context, slotId)
                                        if (subInfo != null) {
                                            val simInfo = SIMInfo()
                                            simInfo.displayName = subInfo.displayName.toString()
                                            simInfo.simSlotIndex = slotId
                                            simInfo.imei = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                                telephonyManager.getImei(slotId) else if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.M)
                                                telephonyManager.getDeviceId(slotId) else telephonyManager.deviceId
                                            // The slot's own IMSI on N and later, otherwise the
                                            // default subscription's.
                                            simInfo.imsi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                                telephonyManager.createForSubscriptionId(subInfo.subscriptionId).subscriberId
                                            else telephonyManager.subscriberId
                                            // The type is the slot index, and setDefaultDataSIM in
                                            // SIMManager matches cards by this value.
                                            simInfo.type = slotId
                                            val defaultId = getDefaultDataSIM(context)
                                            // Compares the default data subscription id with this
                                            // card's.
                                            simInfo.isDefaultData = defaultId == subInfo.subscriptionId
                                            SIMCache.addSIMCard(context, simInfo)
                                        }
                                    }
                                }
                                TelephonyManager.SIM_STATE_NOT_READY -> { // SIM卡未就绪
                                    // Removal also broadcasts, even when the slot had no cached
                                    // card.
                                    SIMCache.delSIMCard(context!!, slotId)
                                }
                            }
                        }
                    } catch (e: SecurityException) {
                        // Only SecurityException, as thrown when telephony permissions are
                        // missing, is caught; other exceptions leave onReceive.
                        e.printStackTrace()
                    }
                }
            }
            MiFiConstants.ACTION_SIM_INSERT -> {
                // The check admits M and later, which getImsi requires. The result is only logged,
                // and the cache is untouched.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    val imsi = getImsi(context, 1)
                    Logger.i("double sim valid : ${imsi != null}")
                }
            }
        }
    }

    @SuppressLint("HardwareIds", "MissingPermission")
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getImsi(context: Context?, slotIndex: Int): String? {
        // Slot 1 is used only for the device id; the phone number, serial and subscriber id come
        // from the default subscription. Only whether each is null is logged, never the values.
        val manager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val deviceId = manager.getDeviceId(slotIndex)
        val phoneNumber = manager.line1Number
        val simSerialNumber = manager.simSerialNumber
        val imsi = manager.subscriberId
        Logger.i("sim, deviceId : ${deviceId != null}, phoneNumber : ${phoneNumber != null}, simSerialNumber : ${simSerialNumber != null}, imsi : ${imsi != null}")
        return imsi
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private fun getDefaultDataSIM(context: Context): Int {
        val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // This stays 0 if the reflective call fails, so each card's subscription id is then
        // compared with 0.
        var dataSubid = 0
        // After N the public static getter is used; up to N, getDefaultDataSubId is invoked on the
        // manager by reflection.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
            dataSubid = SubscriptionManager.getDefaultDataSubscriptionId()
        } else {
            try {
                val method = SubscriptionManager::class.java.getDeclaredMethod("getDefaultDataSubId")
                dataSubid = method.invoke(manager) as Int
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        Logger.i("default data sim : $dataSubid")
        return dataSubid
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private fun getSIMInfo(context: Context, slotId: Int): SubscriptionInfo? {
        val manager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        // The list can be null when no subscription is active, and then null is returned. If
        // several entries share the slot, the last one wins.
        val infos = manager.activeSubscriptionInfoList
        var infoRet: SubscriptionInfo? = null
        infos?.forEach { info ->
            if (info.simSlotIndex == slotId) {
                infoRet = info
            }
        }
        return infoRet
    }

}
