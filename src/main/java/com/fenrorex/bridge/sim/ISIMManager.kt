package com.fenrorex.bridge.sim

import android.content.Context

import com.alibaba.android.arouter.facade.template.IProvider

/**
 * SIM卡管理接口，宿主通过ARouter获取其实现
 */
interface ISIMManager : IProvider {
    /**
     * 获取云卡信息
     */
    fun getCloudSIMInfo(callback: ICloudSIMInfoCallback)

    /**
     * 设置默认数据卡
     *
     * @param simType SIM卡类型
     */
    fun setDefaultDataSIM(context: Context, simType: Int, callback: IStatusCallback)

    /**
     * 获取SIM卡列表
     */
    fun getSIMCards(context: Context, callback: ISIMCardCallback)
}
