package com.fenrorex.mifi.ucloudlink.entity

/**
 * 流量实体
 *
 * @param limit 流量上限（MB）
 */
data class FlowLimit(var limit: Long)
