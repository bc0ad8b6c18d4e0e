/*
 * Turns Activity lifecycle transitions into calls to an injected logging function. Each logged
 * callback builds a new Bundle that holds the activity's class name under screen_class, then
 * passes it along with an event name for that transition. Saving instance state logs nothing.
 */
package com.alvarel.caterpillar.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle

class LifecycleCallbacks(
    private val logEvent: (String, Bundle) -> Unit,
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // A new Bundle on each call lets the logging function keep it without later callbacks
        // changing it.
        val params = Bundle().apply {
            // localClassName is the class name with the app's package prefix removed.
            putString("screen_class", activity.localClassName)
        }
        logEvent("activity_created", params)
    }

    override fun onActivityStarted(activity: Activity) {
        val params = Bundle().apply {
            putString("screen_class", activity.localClassName)
        }
        logEvent("activity_started", params)
    }

    override fun onActivityResumed(activity: Activity) {
        val params = Bundle().apply {
            putString("screen_class", activity.localClassName)
        }
        logEvent("activity_resumed", params)
    }

    override fun onActivityPaused(activity: Activity) {
        val params = Bundle().apply {
            putString("screen_class", activity.localClassName)
        }
        logEvent("activity_paused", params)
    }

    override fun onActivityStopped(activity: Activity) {
        val params = Bundle().apply {
            putString("screen_class", activity.localClassName)
        }
        logEvent("activity_stopped", params)
    }

    /**
     * The interface requires this method. It adds nothing to outState and logs no event.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        val params = Bundle().apply {
            putString("screen_class", activity.localClassName)
        }
        // A full lifecycle therefore produces six events, from activity_created through
        // activity_destroyed.
        logEvent("activity_destroyed", params)
    }
}
