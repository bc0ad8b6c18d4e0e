/*
 * Drives PermissionManager against a Robolectric activity. Each test issues a request, then feeds
 * onRequestPermissionsResult a simulated answer through answer(). The shared callback appends
 * every outcome to answers: result codes as integers, and errors as the exception's simple class
 * name. One list equality then checks the whole sequence of outcomes in order.
 */
package app.calnovo.plugin

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** How PermissionManager reads Android's answer to its requests. */
@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val manager = PermissionManager()
    private val answers = mutableListOf<Any>()
    private val callback = object : PermissionCallback {
        override fun onResult(code: Int) {
            answers += code
        }

        override fun onError(exception: Exception) {
            answers += exception.javaClass.simpleName
        }
    }

    /**
     * Returns whether the manager took the result as its own. A null result sends an empty grant
     * array, the shape Android gives when the dialog is dismissed without a choice.
     */
    private fun answer(permission: String, requestCode: Int, result: Int?): Boolean {
        val results = if (result == null) intArrayOf() else intArrayOf(result)
        return manager.onRequestPermissionsResult(requestCode, arrayOf(permission), results)
    }

    @Test
    fun resultsAreGrantedDeniedBlockedOrCancelled() {
        val permission = Manifest.permission.POST_NOTIFICATIONS
        val code = PermissionManager.NOTIFICATIONS_REQUEST_CODE
        manager.requestNotificationPermission(activity, callback)
        answer(permission, code, PackageManager.PERMISSION_GRANTED)

        // Denied while Android would still explain why: denied; without the explanation: blocked.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        manager.requestNotificationPermission(activity, callback)
        answer(permission, code, PackageManager.PERMISSION_DENIED)
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, false)
        manager.requestNotificationPermission(activity, callback)
        answer(permission, code, PackageManager.PERMISSION_DENIED)

        manager.requestNotificationPermission(activity, callback)
        answer(permission, code, null)

        // Granted gives 0, denied while a rationale would be shown gives 1, and denied without one
        // gives 2. The empty answer reaches onError.
        assertEquals(listOf<Any>(0, 1, 2, "Exception"), answers)
    }

    @Test
    fun activityRecognitionIsAnsweredUnderItsOwnRequestCode() {
        val permission = Manifest.permission.ACTIVITY_RECOGNITION
        manager.requestActivityPermission(activity, callback)
        // Request code 999 belongs to no request, so the manager declines it and the callback
        // hears nothing; only the answer under the activity-recognition code adds to the list.
        assertEquals(false, answer(permission, 999, PackageManager.PERMISSION_GRANTED))
        assertEquals(true, answer(permission, PermissionManager.ACTIVITY_RECOGNITION_REQUEST_CODE, PackageManager.PERMISSION_GRANTED))

        // Already granted: answered at once, without asking.
        shadowOf(activity.application).grantPermissions(permission)
        manager.requestActivityPermission(activity, callback)
        // One 0 comes from the dialog's grant, and one from the request made after the permission
        // was already held.
        assertEquals(listOf<Any>(0, 0), answers)
    }
}
