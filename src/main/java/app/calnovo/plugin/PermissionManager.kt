/*
 * Requests the notification and activity-recognition runtime permissions and maps the system's
 * answer to OK, DENIED or BLOCKED for a PermissionCallback. A request answers OK at once when the
 * permission is already granted, or, for activity recognition, below Android 10. Otherwise it
 * stores the activity and callback as the one pending request and shows the system dialog.
 * onRequestPermissionsResult then delivers the code to that callback and clears it. A second
 * request made before the first one answers replaces the stored callback.
 */
package app.calnovo.plugin

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.PluginRegistry

class PermissionManager : PluginRegistry.RequestPermissionsResultListener {
    private var activity: Activity? = null
    private var callback: PermissionCallback? = null

    private fun clearPending() {
        activity = null
        callback = null
    }

    private fun hasPermission(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The empty-results check runs before the request code is examined, so any code delivered with
     * no results triggers onError, clears the pending request and returns false.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (grantResults.size == 0) {
            this.callback?.onError(Exception("The dialog was closed or the request was canceled during a runtime notification permission request."))
            clearPending()
            return false
        }

        when (requestCode) {
            NOTIFICATIONS_REQUEST_CODE -> {
                var result = PLUGIN_PERMISSION_RESULT_OK
                val idx: Int = permissions.indexOf(android.Manifest.permission.POST_NOTIFICATIONS)
                // A missing or refused grant is DENIED while the rationale should still be shown,
                // and BLOCKED once Android stops showing it, for example after "don't ask again".
                // With no stored activity the result stays DENIED.
                if (idx < 0 || grantResults[idx] != PackageManager.PERMISSION_GRANTED) {
                    var denied = true
                    if (this.activity != null) {
                        if (!activity!!.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                            denied = false
                        }
                    }
                    if (denied) {
                        result = PLUGIN_PERMISSION_RESULT_DENIED
                    }
                    else {
                        result = PLUGIN_PERMISSION_RESULT_BLOCKED
                    }
                }

                this.callback?.onResult(result)
                clearPending()

                // Returning true marks the result as handled by this listener.
                return true
            }
            ACTIVITY_RECOGNITION_REQUEST_CODE -> {
                var result = PLUGIN_PERMISSION_RESULT_OK
                val idx: Int = permissions.indexOf(android.Manifest.permission.ACTIVITY_RECOGNITION)
                // Uses the same DENIED-or-BLOCKED rule as the notification branch.
                if (idx < 0 || grantResults[idx] != PackageManager.PERMISSION_GRANTED) {
                    var denied = true
                    if (this.activity != null) {
                        if (!activity!!.shouldShowRequestPermissionRationale(android.Manifest.permission.ACTIVITY_RECOGNITION)) {
                            denied = false
                        }
                    }
                    if (denied) {
                        result = PLUGIN_PERMISSION_RESULT_DENIED
                    }
                    else {
                        result = PLUGIN_PERMISSION_RESULT_BLOCKED
                    }
                }

                this.callback?.onResult(result)
                clearPending()

                return true
            }

        }

        // Unrecognised request codes return false and leave the pending callback in place.
        return false;
    }

    fun requestNotificationPermission(activity: Activity, callback: PermissionCallback) {
        if (hasPermission(activity,  android.Manifest.permission.POST_NOTIFICATIONS)) {
            callback.onResult(PLUGIN_PERMISSION_RESULT_OK)
            return;
        }

        this.activity = activity
        this.callback = callback

        ActivityCompat.requestPermissions(activity,
            arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
            NOTIFICATIONS_REQUEST_CODE
        );
    }

    fun requestActivityPermission(activity: Activity, callback: PermissionCallback) {
        // Below Android 10, activity recognition is not a runtime permission, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            callback.onResult(PLUGIN_PERMISSION_RESULT_OK)
            return;
        }

        if (hasPermission(activity,  android.Manifest.permission.ACTIVITY_RECOGNITION)) {
            callback.onResult(PLUGIN_PERMISSION_RESULT_OK)
            return;
        }

        this.activity = activity
        this.callback = callback

        ActivityCompat.requestPermissions(activity,
            arrayOf(android.Manifest.permission.ACTIVITY_RECOGNITION),
            ACTIVITY_RECOGNITION_REQUEST_CODE
        );
    }

    /**
     * Result codes are OK 0, DENIED 1 and BLOCKED 2, which MethodHandler compares against OK.
     * Request codes 100 and 200 tell the two dialogs' results apart.
     */
    companion object {
        const val PLUGIN_PERMISSION_RESULT_OK      = 0
        const val PLUGIN_PERMISSION_RESULT_DENIED  = 1
        const val PLUGIN_PERMISSION_RESULT_BLOCKED = 2

        const val NOTIFICATIONS_REQUEST_CODE = 100
        const val ACTIVITY_RECOGNITION_REQUEST_CODE = 200
    }
}
