package com.fenrorex.mifi.ucloudlink.entity

import org.json.JSONException
import org.json.JSONObject

/**
 * One frame's payload: a JSON object whose "cmd" names the command, with its arguments in a
 * request and its answer in a reply. A payload that is not such an object has no json.
 */
class Message(val data: ByteArray?) {

    val json: JSONObject? = try {
        JSONObject(String(data ?: ByteArray(0), Charsets.UTF_8))
    } catch (e: JSONException) {
        null
    }
}
