/*
 * Starts an analytics session by calling initSession on the wrapped implementation.
 */
package com.alvarel.caterpillar.analytics

internal class AnalyticsImplInitializer(private val impl: IAnalyticsImpl) {
    suspend fun initialize() {
        impl.initSession()
    }
}
