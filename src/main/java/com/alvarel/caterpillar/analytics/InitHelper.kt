/*
 * Builds the SessionInfo for a new session from the package name, a device log, the display name
 * of the default time zone and the app's version info. The device log's advId is the advertising
 * id when collection is allowed and the lookup succeeds. In every other case it is a random UUID
 * stored in SessionStore, so repeated calls report the same id.
 */
package com.alvarel.caterpillar.analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.ads.identifier.AdvertisingIdClient
import androidx.work.await
import java.util.TimeZone
import java.util.UUID

suspend fun getCreateSessionRequest(
    context: Context,
    canCollectAdvId: Boolean,
    sessionStore: SessionStore
): SessionInfo {
    val appBundleId = context.packageName
    return SessionInfo.SessionInfoFactory.create(
        appBundleId,
        newDeviceLog(context, canCollectAdvId, sessionStore),
        GeoLog(TimeZone.getDefault().displayName),
        context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.GET_ACTIVITIES
        ).let { info ->
            AppInfo(
                info.versionCode,
                info.versionName ?: "",
                context.packageName
            )
        }
    )
}

// Returns the stored id, first saving a random UUID if none is stored yet.
fun ensureSessionId(sessionStore: SessionStore): String {
    if (sessionStore.sessionId.isEmpty()) {
        sessionStore.sessionId = UUID.randomUUID().toString()
    }
    return sessionStore.sessionId
}

suspend fun newDeviceLog(
    context: Context,
    canCollectAdvId: Boolean,
    sessionStore: SessionStore
): DeviceLog {
    val advId = if (canCollectAdvId) {
        try {
            // Any error thrown by the lookup falls back to the stored session id, so a missing
            // advertising id does not stop session creation.
            AdvertisingIdClient.getAdvertisingIdInfo(context).await().id
        } catch (t: Throwable) {
            ensureSessionId(sessionStore)
        }
    } else {
        ensureSessionId(sessionStore)
    }
    return DeviceLog(
        osVersion = Build.VERSION.SDK_INT.toFloat(),
        advId = advId,
        deviceModel = Build.MANUFACTURER + "-" + Build.MODEL,
        os = Build.VERSION.RELEASE
    )
}
