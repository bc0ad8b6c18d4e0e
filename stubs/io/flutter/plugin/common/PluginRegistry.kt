// Stand-in for the Flutter embedding (a host engine, served by no registry).
package io.flutter.plugin.common

interface PluginRegistry {
    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
