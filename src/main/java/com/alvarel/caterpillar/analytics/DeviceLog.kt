/*
 * Device description serialized by Gson under short JSON keys; the browser fields default to empty
 * and zero, and platform defaults to "android".
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.annotations.SerializedName

data class DeviceLog(
    @SerializedName("browser")
    val browser: String = "",
    @SerializedName("browser_v")
    val browserVersion: Int = 0,
    @SerializedName("os_v")
    val osVersion: Float,
    @SerializedName("advid")
    val advId: String,
    @SerializedName("platform")
    val platform: String = "android",
    @SerializedName("dm")
    val deviceModel: String,
    @SerializedName("os")
    val os: String
)
