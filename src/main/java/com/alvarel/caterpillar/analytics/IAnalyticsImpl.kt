package com.alvarel.caterpillar.analytics

/**
 * Starts the session of an analytics instance.
 */
interface IAnalyticsImpl {
    suspend fun initSession()
}
