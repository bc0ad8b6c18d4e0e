package com.alvarel.caterpillar.analytics

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the stored session id and the first-open flag in shared preferences.
 */
class SharedPrefHelper(private val prefs: SharedPreferences) : SessionStore {
    companion object {
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_FIRST_OPEN = "first_open"

        fun create(context: Context): SharedPrefHelper =
            SharedPrefHelper(context.getSharedPreferences("caterpillar_analytics", Context.MODE_PRIVATE))
    }

    override fun hasSession(): Boolean = prefs.contains(KEY_SESSION_ID)

    // An empty string when no id is stored yet.
    override fun getSessionId(): String = prefs.getString(KEY_SESSION_ID, null) ?: ""

    override fun setSessionId(sessionId: String) {
        prefs.edit().putString(KEY_SESSION_ID, sessionId).apply()
    }

    override fun clear() {
        prefs.edit().remove(KEY_SESSION_ID).apply()
    }

    // True until clearFirstOpen has been called once on this install.
    fun isFirstOpen(): Boolean = prefs.getBoolean(KEY_FIRST_OPEN, true)

    fun clearFirstOpen() {
        prefs.edit().putBoolean(KEY_FIRST_OPEN, false).apply()
    }
}
