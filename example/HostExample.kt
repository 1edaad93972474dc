/*
 * Runs the whole host flow as one JUnit method, so every step shares one Robolectric application
 * and one main looper. Route tables are registered and ARouter is initialised before the
 * ISIMManager lookup. SIM shadows are set before their broadcasts, and the looper is idled before
 * the cards are read. The device listens before MiFiService is created, and the callback is added
 * only after binding. A latch then holds the method open while replies arrive on the service's
 * socket-reading thread, and teardown runs last.
 */
package com.fenrorex.mifi.example

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.fenrorex.bridge.sim.ISIMManager
import com.fenrorex.mifi.stubs.MiFiDevice
import com.fenrorex.mifi.ucloudlink.ICallback
import com.fenrorex.mifi.ucloudlink.MiFiConstants
import com.fenrorex.mifi.ucloudlink.MiFiControl
import com.fenrorex.mifi.ucloudlink.entity.FlowLimit
import com.fenrorex.mifi.ucloudlink.entity.Whitelist
import com.fenrorex.mifi.ucloudlink.service.MiFiService

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Plays the host app under Robolectric: resolves the SIM manager through ARouter, reports two SIM
 * cards by broadcast, then drives the MiFi device stand-in through MiFiControl. Not a test: run it
 * with `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    /**
     * Twelve matches the twelve commands sent below; only answers to commands go through print and
     * count down, while onConnected and onDisconnected use println and leave the latch alone.
     */
    private val replies = CountDownLatch(12)

    private fun print(text: String) {
        println(text)
        replies.countDown()
    }

    /**
     * Turns each reply callback into one printed line; every method except the two connection
     * events also counts one reply.
     */
    private val printer = object : ICallback {
        override fun onConnected() = println("connected")
        override fun onDisconnected() = println("disconnected")
        override fun onImsi(imsi: String?) = print("IMSI: $imsi")
        override fun onGetNetworkState(state: Int) = print("network state: $state")
        override fun onEnableNetwork(state: Int) = print("enable network: $state")
        override fun onGetCountryCode(code: String?) = print("country code: $code")
        override fun onClearFlowLimit(state: Int) = print("clear flow limit: $state")
        override fun onSetFlowLimit(state: Int) = print("set flow limit: $state")
        override fun onGetFlowLimit(value: FlowLimit?) = print("flow limit: $value")
        override fun onEnableService(state: Int) = print("enable service: $state")
        override fun onGetServiceState(state: Int) = print("service state: $state")
        override fun onSetWhitelist(state: Int) = print("set whitelist: $state")
        override fun onCleanWhitelist(state: Int) = print("clean whitelist: $state")
        override fun onEnableWhitelist(state: Int) = print("enable whitelist: $state")
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val mainLooper = shadowOf(Looper.getMainLooper())

        // The host's build registers the route tables, as ARouter's Gradle plugin does.
        val register = LogisticsCenter::class.java.getDeclaredMethod("register", String::class.java)
        // Lets invoke reach the method even if LogisticsCenter does not make it public.
        register.isAccessible = true
        // Both tables are registered before ARouter.init on the next lines, in the order the build
        // would run them, so init finds routes already present.
        register.invoke(null, "com.alibaba.android.arouter.routes.ARouter\$\$Root\$\$mifi")
        register.invoke(null, "com.alibaba.android.arouter.routes.ARouter\$\$Providers\$\$mifi")
        ARouter.init(app)
        // Looks the provider up by its interface; SIMManagerTest checks that this yields a
        // SIMManager.
        val manager = ARouter.getInstance().navigation(ISIMManager::class.java)

        // Android's part: two ready SIM cards, subscriptions 11 and 12 in slots 1 and 2, reported by
        // broadcast.
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Slot 1 gets subscription 11 and slot 2 gets subscription 12, matching the 10 + slot ids
        // used in the loop.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(1).setDisplayName("SIM 1").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(2).setDisplayName("SIM 2").buildSubscriptionInfo())
        // For slot 1 this sets IMSI 460001234567891 on subscription 11, IMEI 860000000000001 and
        // state READY, then broadcasts the slot number. Slot 2 gets the same values ending in 2.
        for (slot in 1..2) {
            val subscription = Shadow.newInstanceOf(TelephonyManager::class.java)
            shadowOf(subscription).setSubscriberId("46000123456789$slot")
            telephony.setTelephonyManagerForSubscriptionId(10 + slot, subscription)
            telephony.setSimState(slot, TelephonyManager.SIM_STATE_READY)
            telephony.setImei(slot, "86000000000000$slot")
            app.sendBroadcast(Intent(MiFiConstants.ACTION_SIM_CHANGE).putExtra("slot", slot))
        }
        // The broadcasts are only queued on the main looper; idling delivers them before the cards
        // are read.
        mainLooper.idle()
        // SIMManagerTest relies on this callback running before getSIMCards returns, so the lines
        // print here.
        manager.getSIMCards(app) { _, cards ->
            cards.forEach { println("SIM card: ${it.displayName}, slot ${it.simSlotIndex}, IMEI ${it.imei}, IMSI ${it.imsi}") }
        }
        manager.getCloudSIMInfo { _, info -> println("cloud SIM: IMEI ${info.imei}, IMSI ${info.imsi}, subid ${info.subid}") }

        // The device, then Android's part: create MiFiService and hand its binder to bindService.
        val device = MiFiDevice("460001234567890", "CN")
        // The device must listen before the service is created. A first connect that fails is only
        // retried after RECONNECTION_DELAY, and idle() does not advance the clock that far.
        device.start()
        // create() runs onCreate, which connects to the device at once.
        val service = Robolectric.buildService(MiFiService::class.java).create()
        // Any bindService for this component is answered with this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MiFiService::class.java), service.get().onBind(null))
        val control = MiFiControl(app)
        // Delivers the pending service connection on the main looper.
        mainLooper.idle()
        // Added after onCreate already reported the connection to an empty callback map, so
        // "connected" never prints in this run.
        service.get().addCallback("example", printer)

        val whitelist = mutableListOf(Whitelist(MiFiConstants.URL_TYPE_DOMAIN, "example.com"))
        // Each call returns whether its frame was written; the answers come later through printer,
        // in the order sent.
        control.enableService(true)
        control.getServiceState()
        control.setWhiteList(MiFiConstants.FLAG_SET, whitelist)
        control.cleanWhiteList(whitelist)
        control.enableWhiteList(true)
        control.setFlowLimit(FlowLimit(1024))
        control.getFlowLimit()
        control.clearFlowLimit()
        control.getCountryCode()
        control.enableNetwork(true)
        control.getNetworkState()
        control.getImsi()
        // Returns after all twelve replies or after five seconds; its result is not checked.
        replies.await(5, TimeUnit.SECONDS)

        // Destroying the service marks it destroyed before its socket closes, so stopping the
        // device afterwards triggers no reconnect.
        control.destroy()
        service.destroy()
        device.stop()
    }
}
