// Stand-in for the Flutter embedding (a host engine, served by no registry): the activity binding
// hands a permission result to its listeners, as the Flutter activity does.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    private val listeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        listeners.remove(listener)
    }

    /** What the activity does with Android's answer to a permission request; true when a listener took it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean =
        listeners.toList().any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
}
