/*
 * Analytics event record serialized by Gson; the secondary constructor fills in uid and timestamp.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class HoneycombSignal(
    @SerializedName("event")
    val event: String,

    @SerializedName("sid")
    val sid: String,

    @SerializedName("params")
    val params: Map<String, Any>,

    @SerializedName("uid")
    val uid: String,

    @SerializedName("client_timestamp")
    val timestamp: Long
) {
    /**
     * Gives each event a fresh random UUID as uid and the current wall-clock milliseconds as
     * client_timestamp.
     */
    constructor(event: String, sid: String, params: Map<String, Any>) : this(
        event,
        sid,
        params,
        UUID.randomUUID().toString(),
        System.currentTimeMillis()
    )
}
