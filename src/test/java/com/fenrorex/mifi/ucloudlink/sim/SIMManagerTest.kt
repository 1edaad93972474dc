/*
 * Checks SIMManager as the host gets it through ARouter, with Robolectric shadows for
 * TelephonyManager and SubscriptionManager and broadcasts standing for SIM events. The helpers
 * turn the callback API into return values. They rely on each callback running before the manager
 * call returns; otherwise the !! in cards and setDefaultData fails. After each test the cards of
 * slots 1 and 2 are deleted from SIMCache, so one test's cards do not appear in the next.
 */
package com.fenrorex.mifi.ucloudlink.sim

import android.content.Intent
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.launcher.ARouter
import com.fenrorex.bridge.sim.CloudSIMInfo
import com.fenrorex.bridge.sim.ISIMManager
import com.fenrorex.bridge.sim.SIMInfo
import com.fenrorex.mifi.ucloudlink.MiFiConstants

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SIMManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The shadow of the application's default TelephonyManager, shared by all helpers.
     */
    private val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))

    // The host's part: its build registers the route tables, then it asks ARouter for the provider.
    private val manager: ISIMManager by lazy {
        val register = LogisticsCenter::class.java.getDeclaredMethod("register", String::class.java)
        register.isAccessible = true
        register.invoke(null, "com.alibaba.android.arouter.routes.ARouter\$\$Root\$\$mifi")
        register.invoke(null, "com.alibaba.android.arouter.routes.ARouter\$\$Providers\$\$mifi")
        ARouter.init(app)
        ARouter.getInstance().navigation(ISIMManager::class.java)
    }

    @After
    fun clearCache() {
        SIMCache.delSIMCard(app, 1)
        SIMCache.delSIMCard(app, 2)
    }

    // Slot n holds subscription 10 + n, whose IMSI ends in n.
    private fun insert(vararg slots: Int) {
        // Replaces the active subscriptions with exactly the given slots.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(*slots.map {
            SubscriptionInfoBuilder.newBuilder().setId(10 + it).setSimSlotIndex(it).setDisplayName("SIM$it").buildSubscriptionInfo()
        }.toTypedArray())
        // The default TelephonyManager reports a different IMSI, so the IMSIs asserted later,
        // ending in the slot number, must come from the per-subscription managers.
        telephony.setSubscriberId("460000000000000")
        slots.forEach {
            val subscription = Shadow.newInstanceOf(TelephonyManager::class.java)
            shadowOf(subscription).setSubscriberId("46000123456789$it")
            telephony.setTelephonyManagerForSubscriptionId(10 + it, subscription)
            telephony.setImei(it, "86000000000000$it")
            // For slot 2 this gives subscription 12, IMEI 860000000000002 and IMSI
            // 460001234567892, then a READY change broadcast for that slot.
            simChange(it, TelephonyManager.SIM_STATE_READY)
        }
    }

    private fun simChange(slot: Int, state: Int) {
        // The state is set before the broadcast, so the receiver reads the new state.
        telephony.setSimState(slot, state)
        broadcast(Intent(MiFiConstants.ACTION_SIM_CHANGE).putExtra("slot", slot))
    }

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Idling delivers the queued broadcast before the helper returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun cards(): List<SIMInfo> {
        var result: List<SIMInfo>? = null
        // A non-zero status leaves result null, and the !! below then throws.
        manager.getSIMCards(app) { status, cards -> result = cards.takeIf { status == 0 } }
        return result!!
    }

    private fun cloudSIMInfo(): CloudSIMInfo? {
        var result: CloudSIMInfo? = null
        // Stays null if the callback is not called or passes null.
        manager.getCloudSIMInfo { _, info -> result = info }
        return result
    }

    private fun setDefaultData(simType: Int): Int {
        var result: Int? = null
        manager.setDefaultDataSIM(app, simType) { result = it }
        return result!!
    }

    @Test
    fun resolvesProviderThroughARouter() {
        assertTrue(manager is SIMManager)
    }

    @Test
    fun tracksSIMCardsByBroadcast() {
        // Slot 1 yields display name SIM1, slot 1, type 1, IMEI 860000000000001 and IMSI
        // 460001234567891. The cloud SIM reports subid 1, the slot number, not subscription id 11.
        insert(1)
        val card = cards().single()
        assertEquals(listOf("SIM1", 1, 1, "860000000000001", "460001234567891"),
                listOf(card.displayName, card.simSlotIndex, card.type, card.imei, card.imsi))
        val cloud = cloudSIMInfo()!!
        assertEquals(listOf("860000000000001", "460001234567891", 1), listOf(cloud.imei, cloud.imsi, cloud.subid))
        // The manager announces the change with a broadcast of its own.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.fenrorex.sim.StateChange" })
        // A change broadcast without a slot extra leaves the single card in place.
        broadcast(Intent(MiFiConstants.ACTION_SIM_CHANGE))
        assertEquals(1, cards().size)

        // Once slot 1 is no longer ready, its card and the cloud SIM info are both gone.
        simChange(1, TelephonyManager.SIM_STATE_NOT_READY)
        assertEquals(0, cards().size)
        assertNull(cloudSIMInfo())
    }

    @Test
    fun setsDefaultDataSIM() {
        // Subscription 12 sits in slot 2, so the second card starts as the default data card.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(12)
        insert(1, 2)
        assertEquals(listOf(false, true), cards().map { it.isDefaultData })
        assertEquals(listOf("460001234567891", "460001234567892"), cards().map { it.imsi })
        // Choosing type 1 returns status 0 and moves the default flag to the first card. Type 3
        // matches no inserted card and returns FAILURE.
        assertEquals(0, setDefaultData(1))
        assertEquals(listOf(true, false), cards().map { it.isDefaultData })
        assertEquals(MiFiConstants.FAILURE, setDefaultData(3))
    }

    @Test
    fun logsSIMSettingsWithoutImsi() {
        // After a SIM insert broadcast, the manager's log lines must include the dual-SIM check
        // but never the subscriber id.
        telephony.setSubscriberId("460001234567890")
        broadcast(Intent(MiFiConstants.ACTION_SIM_INSERT))
        val logs = ShadowLog.getLogsForTag("MiFi").map { it.msg }
        assertTrue("double sim valid : true" in logs)
        assertTrue(logs.none { "460001234567890" in it })
    }
}
