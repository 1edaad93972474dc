/*
 * Each command test starts the device stub first, binds, sends commands through MiFiControl and
 * compares the recorded replies. The expected numbers are the states the stub returns. A dynamic
 * proxy turns every ICallback call into a string in a blocking queue, filled on the service's
 * reader thread. reply waits up to five seconds and returns null on timeout, so a missing answer
 * fails an assertion instead of hanging the test. The reconnect test binds before starting the
 * device to exercise the delayed retry.
 */
package com.fenrorex.mifi.ucloudlink

import android.content.ComponentName
import android.os.Looper

import com.fenrorex.mifi.stubs.MiFiDevice
import com.fenrorex.mifi.ucloudlink.entity.FlowLimit
import com.fenrorex.mifi.ucloudlink.entity.Whitelist
import com.fenrorex.mifi.ucloudlink.service.MiFiService

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MiFiControlTest {

    /**
     * imsiCommand expects this IMSI back.
     */
    private val device = MiFiDevice("460001234567890", "CN")

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The controller is built here but created only in bind, so each test can choose whether the
     * device is up first.
     */
    private val service = Robolectric.buildService(MiFiService::class.java)

    /**
     * Set only in bind; tearDown uses it, so every test must call bind.
     */
    private lateinit var control: MiFiControl

    // Every callback, as "method argument".
    private val replies = LinkedBlockingQueue<String>()

    // Android's part: creates the service and hands its binder to the bindService of MiFiControl.
    private fun bind() {
        // onCreate tries to connect at once.
        service.create()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, MiFiService::class.java), service.get().onBind(null))
        control = MiFiControl(app)
        // Delivers the pending service connection on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        // The callback is added after the first connect attempt, so the queue does not hold its
        // onConnected. Methods without arguments give just their name, as in "onConnected".
        // onEnableService(1) gives "onEnableService 1", and a FlowLimit argument prints through
        // the data class's toString.
        service.get().addCallback("test", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICallback::class.java)) { _, method, args ->
            replies.add("${method.name} ${args?.joinToString() ?: ""}".trim())
        } as ICallback)
    }

    private fun reply(): String? = replies.poll(5, TimeUnit.SECONDS)

    @After
    fun tearDown() {
        // Same order as HostExample: the service is already destroyed when stopping the device
        // closes its connection, so no retry is scheduled.
        control.destroy()
        service.destroy()
        device.stop()
    }

    @Test
    fun serviceCommands() {
        device.start()
        bind()
        assertTrue(control.enableService(true))
        assertEquals("onEnableService 1", reply())
        assertTrue(control.getServiceState())
        assertEquals("onGetServiceState 1", reply())
    }

    @Test
    fun whitelistCommands() {
        device.start()
        bind()
        val list = mutableListOf(Whitelist(MiFiConstants.URL_TYPE_DOMAIN, "example.com"))
        control.cleanWhiteList(list)
        // Nothing has been set yet, and the stub removes entries only when all of them are listed,
        // so the first clean fails.
        assertEquals("onCleanWhitelist -1", reply())
        control.setWhiteList(MiFiConstants.FLAG_SET, list)
        assertEquals("onSetWhitelist 1", reply())
        control.cleanWhiteList(list)
        // After the set, the same list is present and its removal succeeds.
        assertEquals("onCleanWhitelist 0", reply())
        control.enableWhiteList(true)
        assertEquals("onEnableWhitelist 1", reply())
    }

    @Test
    fun flowLimitCommands() {
        device.start()
        bind()
        // Four commands are sent before any reply is read. One connection and a stub that answers
        // each frame in turn keep the replies in send order, and the second getFlowLimit after the
        // clear yields null.
        control.setFlowLimit(FlowLimit(1024))
        control.getFlowLimit()
        control.clearFlowLimit()
        control.getFlowLimit()
        assertEquals(listOf("onSetFlowLimit 1", "onGetFlowLimit FlowLimit(limit=1024)", "onClearFlowLimit 0", "onGetFlowLimit null"),
                List(4) { reply() })
    }

    @Test
    fun countryCodeCommand() {
        device.start()
        bind()
        control.getCountryCode()
        assertEquals("onGetCountryCode CN", reply())
    }

    @Test
    fun networkCommands() {
        device.start()
        bind()
        control.enableNetwork(true)
        control.getNetworkState()
        assertEquals(listOf("onEnableNetwork 1", "onGetNetworkState 1"), List(2) { reply() })
    }

    @Test
    fun imsiCommand() {
        device.start()
        bind()
        control.getImsi()
        assertEquals("onImsi 460001234567890", reply())
    }

    @Test
    fun reconnectsAfterTheDeviceComesUp() {
        // No device is listening yet, so the connect in onCreate fails and a retry is posted
        // RECONNECTION_DELAY ahead.
        bind()
        assertFalse(control.isConnected())
        // Returns false without sending, because there is no socket.
        assertFalse(control.getImsi())

        device.start()
        // Advancing the main looper's clock by the delay runs the posted retry, which now
        // connects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MiFiConstants.RECONNECTION_DELAY.toLong()))
        assertEquals("onConnected", reply())
        assertTrue(control.isConnected())

        // Stopping closes the client socket; the reader's stream ends, and disconnect reports
        // onDisconnected and posts another retry.
        device.stop()
        assertEquals("onDisconnected", reply())
        assertFalse(control.isConnected())
    }
}
