package com.fenrorex.mifi.ucloudlink

import com.fenrorex.mifi.ucloudlink.entity.FlowLimit
import com.fenrorex.mifi.ucloudlink.entity.Whitelist

/**
 * Mifi控制接口，每个请求的结果通过ICallback返回；请求无法发送时返回false
 */
interface IControl {
    /**
     * 释放
     */
    fun destroy()

    /**
     * 是否已连接
     */
    fun isConnected(): Boolean

    /**
     * 添加回调
     *
     * @param tag      回调标识
     * @param callback 回调
     */
    fun addCallback(tag: String, callback: ICallback)

    /**
     * 删除回调
     *
     * @param tag 回调标识
     */
    fun delCallback(tag: String)

    /**
     * 启/禁用服务，结果见ICallback.onEnableService
     */
    fun enableService(enable: Boolean): Boolean

    /**
     * 获取服务状态，结果见ICallback.onGetServiceState
     */
    fun getServiceState(): Boolean

    /**
     * 设置白名单，结果见ICallback.onSetWhitelist
     *
     * @param action MiFiConstants.FLAG_SET 添加，FLAG_CLEAN 删除
     * @param value  白名单
     */
    fun setWhiteList(action: Int, value: MutableList<Whitelist>): Boolean

    /**
     * 清除白名单，结果见ICallback.onCleanWhitelist
     *
     * @param value 要清除的白名单
     */
    fun cleanWhiteList(value: MutableList<Whitelist>): Boolean

    /**
     * 启/禁用白名单，结果见ICallback.onEnableWhitelist
     */
    fun enableWhiteList(enable: Boolean): Boolean

    /**
     * 获取流量，结果见ICallback.onGetFlowLimit
     */
    fun getFlowLimit(): Boolean

    /**
     * 设置流量，结果见ICallback.onSetFlowLimit
     */
    fun setFlowLimit(value: FlowLimit): Boolean

    /**
     * 清除流量，结果见ICallback.onClearFlowLimit
     */
    fun clearFlowLimit(): Boolean

    /**
     * 获取国家代码，结果见ICallback.onGetCountryCode
     */
    fun getCountryCode(): Boolean

    /**
     * 启/禁用移动网络，结果见ICallback.onEnableNetwork
     */
    fun enableNetwork(enable: Boolean): Boolean

    /**
     * 获取移动网络状态，结果见ICallback.onGetNetworkState
     */
    fun getNetworkState(): Boolean

    /**
     * 获取IMSI，结果见ICallback.onImsi
     */
    fun getImsi(): Boolean
}
