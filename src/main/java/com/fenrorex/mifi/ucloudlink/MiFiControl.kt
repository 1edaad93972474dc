/*
 * Binds to MiFiService when constructed and forwards each IControl request to the bound service,
 * returning false while no binding exists. Once connected, it registers itself with the service as
 * an ICallback under its class name, but its own callback methods do nothing. Calls only reach the
 * service after onServiceConnected has run, and destroy should be called to remove the callback
 * and unbind.
 */
package com.fenrorex.mifi.ucloudlink

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.fenrorex.mifi.ucloudlink.entity.FlowLimit
import com.fenrorex.mifi.ucloudlink.entity.Whitelist
import com.fenrorex.mifi.ucloudlink.service.MiFiService

class MiFiControl : IControl, ICallback {

    /**
     * Every instance of this class uses the same string as its callback key with the service.
     */
    private val TAG = javaClass.name

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; every forwarding
     * method reads it with ?. and falls back to false.
     */
    private var mService: MiFiService? = null

    private val context: Context

    private val connection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            // The callback is removed before the reference is cleared, because once mService is
            // null this ?. call would be skipped.
            mService?.delCallback(TAG)
            mService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Gets the service object from its binder, then registers this object so the service
            // can report results to it.
            mService = (service as MiFiService.MiFiBinder).getService()
            mService?.addCallback(TAG, this@MiFiControl)
        }

    }

    /**
     * Binding completes later, when onServiceConnected is called, so requests made right after
     * construction return false.
     */
    constructor(context: Context) {
        this.context = context
        context.bindService(Intent(context, MiFiService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Pairs with the bindService call in the constructor: the callback is removed first, while the
     * service reference is still usable.
     */
    override fun destroy() {
        mService?.delCallback(TAG)
        context.unbindService(connection)
    }

    /**
     * Reports false when not bound; otherwise returns the service's own answer.
     */
    override fun isConnected(): Boolean {
        return mService?.isConnected() ?: false
    }

    /**
     * Does nothing here; this object's registration happens in onServiceConnected.
     */
    override fun addCallback(tag: String, callback: ICallback) {
        // 该方法无效
    }

    override fun delCallback(tag: String) {
        // 该方法无效
    }

    /**
     * False here means either that there is no binding or that the service returned false; the two
     * cases look the same to the caller.
     */
    override fun enableService(enable: Boolean): Boolean {
        return mService?.enableService(enable) ?: false
    }

    override fun getServiceState(): Boolean {
        return mService?.getServiceState() ?: false
    }

    override fun setWhiteList(action: Int, value: MutableList<Whitelist>): Boolean {
        return mService?.setWhiteList(action, value) ?: false
    }

    override fun cleanWhiteList(value: MutableList<Whitelist>): Boolean {
        return mService?.cleanWhiteList(value) ?: false
    }

    override fun enableWhiteList(enable: Boolean): Boolean {
        return mService?.enableWhiteList(enable) ?: false
    }

    override fun getFlowLimit(): Boolean {
        return mService?.getFlowLimit() ?: false
    }

    override fun setFlowLimit(value: FlowLimit): Boolean {
        return mService?.setFlowLimit(value) ?: false
    }

    override fun clearFlowLimit(): Boolean {
        return mService?.clearFlowLimit() ?: false
    }

    override fun getCountryCode(): Boolean {
        return mService?.getCountryCode() ?: false
    }

    override fun enableNetwork(enable: Boolean): Boolean {
        return mService?.enableNetwork(enable) ?: false
    }

    override fun getNetworkState(): Boolean {
        return mService?.getNetworkState() ?: false
    }

    override fun getImsi(): Boolean {
        return mService?.getImsi() ?: false
    }


    /**
     * Results that the service reports to this object arrive in the methods below and are
     * discarded.
     */
    override fun onConnected() {
        // 您无需关注该回调
    }

    override fun onDisconnected() {
        // 您无需关注该回调
    }

    override fun onImsi(imsi: String?) {
        // 该回调无效
    }

    override fun onGetNetworkState(state: Int) {
        // 该回调无效
    }

    override fun onEnableNetwork(state: Int) {
        // 该回调无效
    }

    override fun onGetCountryCode(code: String?) {
        // 该回调无效
    }

    override fun onClearFlowLimit(state: Int) {
        // 该回调无效
    }

    override fun onSetFlowLimit(state: Int) {
        // 该回调无效
    }

    override fun onGetFlowLimit(value: FlowLimit?) {
        // 该回调无效
    }

    override fun onEnableService(state: Int) {
        // 该回调无效
    }

    override fun onGetServiceState(state: Int) {
        // 该回调无效
    }

    override fun onSetWhitelist(state: Int) {
        // 该回调无效
    }

    override fun onCleanWhitelist(state: Int) {
        // 该回调无效
    }

    override fun onEnableWhitelist(state: Int) {
        // 该回调无效
    }

}
