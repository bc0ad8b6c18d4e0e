package com.alvarel.caterpillar.analytics.client.main

import android.os.Bundle

/**
 * What a calling app uses of the analytics library once it is initialized.
 */
interface IAnalytics {
    fun logEvent(key: String, bundle: Bundle)
    fun setUserId(value: String)
    fun setUserProperty(key: String, value: String)
    fun defaultParameters(bundle: Bundle)
    fun removeUserProperty(key: String)
    fun isInitialized(): Boolean
}
