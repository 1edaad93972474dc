package com.fenrorex.mifi.ucloudlink.entity

/**
 * 白名单
 *
 * @param type 地址类型，MiFiConstants.URL_TYPE_IP 或 URL_TYPE_DOMAIN
 * @param url  地址
 */
data class Whitelist(var type: Int, var url: String)
