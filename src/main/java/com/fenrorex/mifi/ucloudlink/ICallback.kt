package com.fenrorex.mifi.ucloudlink

import com.fenrorex.mifi.ucloudlink.entity.FlowLimit

/**
 * Mifi回调接口
 */
interface ICallback {
    /**
     * 已连接
     */
    fun onConnected()

    /**
     * 已断开
     */
    fun onDisconnected()

    /**
     * 获取IMSI
     *
     * @param imsi IMSI
     */
    fun onImsi(imsi: String?)

    /**
     * 获取移动网络状态
     *
     * @param state 移动网络状态
     */
    fun onGetNetworkState(state: Int)

    /**
     * 启/禁用移动网络
     *
     * @param state 移动网络状态
     */
    fun onEnableNetwork(state: Int)

    /**
     * 获取国家代码
     *
     * @param code 国家代码
     */
    fun onGetCountryCode(code: String?)

    /**
     * 清除流量
     *
     * @param state 清除结果状态
     */
    fun onClearFlowLimit(state: Int)

    /**
     * 设置流量
     *
     * @param state 设置结果状态
     */
    fun onSetFlowLimit(state: Int)

    /**
     * 获取流量
     *
     * @param value 流量实体
     */
    fun onGetFlowLimit(value: FlowLimit?)

    /**
     * 启/禁用服务
     *
     *
     * @param state 服务结果状态
     */
    fun onEnableService(state: Int)

    /**
     * 获取服务状态
     *
     * @param state 服务状态
     */
    fun onGetServiceState(state: Int)

    /**
     * 设置白名单
     *
     * @param state  设置结果状态
     */
    fun onSetWhitelist(state: Int)

    /**
     * 清除白名单
     *
     * @param state  设置结果状态
     */
    fun onCleanWhitelist(state: Int)

    /**
     * 启/禁用白名单
     *
     * @param state 服务结果状态
     */
    fun onEnableWhitelist(state: Int)
}
