/*
 * Holds one session's identity plus its device, geo and app details, serialized by Gson under the
 * annotated keys; the companion factory supplies the session id.
 */
package com.alvarel.caterpillar.analytics

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Describes a session: its id, module, device, geo and app information.
 */
data class SessionInfo(
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("module")
    val module: String,
    @SerializedName("device")
    val deviceLog: DeviceLog,
    @SerializedName("geo")
    val geoLog: GeoLog,
    @SerializedName("app")
    val appInfo: AppInfo
) {
    companion object SessionInfoFactory {
        /**
         * Each call draws a fresh random UUID, so two sessions built from identical inputs still
         * differ by id.
         */
        fun create(
            module: String,
            deviceLog: DeviceLog,
            geoLog: GeoLog,
            appInfo: AppInfo
        ): SessionInfo = SessionInfo(
            sessionId = UUID.randomUUID().toString(),
            module = module,
            deviceLog = deviceLog,
            geoLog = geoLog,
            appInfo = appInfo
        )
    }
}
