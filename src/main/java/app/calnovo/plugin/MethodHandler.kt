/*
 * Routes calls on the "walk_city_plugin/methods" channel to ServiceManager or PermissionManager
 * and answers each call through its Result. Both managers are read through the provider on every
 * access, and the plugin sets or clears the activity as it attaches and detaches. Branches that
 * need permissions answer later, from a PermissionCallback, rather than before returning. Any
 * exception thrown while dispatching becomes an error result.
 */
package app.calnovo.plugin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class MethodHandler(
    private val context: Context,
    private val provider: ManagerProvider
) : MethodCallHandler {

    private var activity: Activity? = null
    private var mChannel: MethodChannel? = null

    private val permissionManager: PermissionManager
        get() = provider.permissionManager

    private val serviceManager: ServiceManager
        get() = provider.serviceManager

    /**
     * The exception is caught in onMethodCall and sent back as an error result, so a call made
     * while no activity is attached fails instead of hanging.
     */
    private fun requireActivity(): Activity {
        return activity ?: throw Exception("Cannot call method using Activity because Activity is not attached to FlutterEngine.")
    }

    /**
     * The error code is the exception's simple class name, so a null argument to startService,
     * which hits arguments!!, reports code "NullPointerException".
     */
    private fun reportError(result: Result, e: Exception) {
        result.error(
            e.javaClass.simpleName,
            e.message,
            null,
        )
    }

    /**
     * Clearing the handler stops the channel from delivering further calls to this object after
     * the engine detaches.
     */
    fun dispose() {
        mChannel?.setMethodCallHandler(null)
    }

    fun attachChannel(messenger: BinaryMessenger) {
        mChannel = MethodChannel(messenger, "walk_city_plugin/methods").apply {
            setMethodCallHandler(this@MethodHandler)
        }
    }

    /**
     * Opens this app's details page in system settings; FLAG_ACTIVITY_NEW_TASK is needed because
     * the context passed in from onMethodCall is not an activity. Failures are only logged, so the
     * Dart caller still receives success.
     */
    fun openAppSettings(context: Context) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.data = Uri.parse("package:${context.packageName}")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.d("appSetting","error")
        }
    }

    /**
     * Turns a permission code into a boolean: OK gives true, while DENIED and BLOCKED give false.
     * A request that ends without grant results becomes an error result instead.
     */
    private class ResultCallback(
        private val result: Result,
        private val handler: MethodHandler,
    ) : PermissionCallback {
        override fun onResult(code: Int) {
            if(code == PermissionManager.PLUGIN_PERMISSION_RESULT_OK) {
                result.success(true)
            } else {
                result.success(false)
            }
        }

        override fun onError(exception: Exception) {
            handler.reportError(result, exception)
        }
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        val arguments = call.arguments
        Log.d("onMethodCall 111",call.method)
        try {
            when (call.method) {
                "startService" -> {
                    // Below Android 13 there is no runtime notification permission to ask for, so
                    // the service starts at once and the call answers true.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        serviceManager.startService(context, arguments!!)
                        result.success(true)
                        return
                    }

                    // On Android 13 and later the call returns right away, and the callback
                    // answers later: true after starting the service if permission was granted,
                    // false otherwise.
                    val reqActivity = requireActivity()
                    val callback = object : PermissionCallback {
                        override fun onResult(code: Int) {
                            if(code == PermissionManager.PLUGIN_PERMISSION_RESULT_OK) {
                                serviceManager.startService(context, arguments!!)
                            }
                            result.success(code == PermissionManager.PLUGIN_PERMISSION_RESULT_OK)
                        }

                        override fun onError(exception: Exception) {
                            reportError(result, exception)
                        }
                    }
                    // If the permission is already granted, the callback runs synchronously inside
                    // this call.
                    permissionManager.requestNotificationPermission(reqActivity, callback)
                    return
                }
                "stopService" -> {
                    serviceManager.stopService(context)
                    result.success(null)
                    return
                }
                "checkIsDifferentDay" -> {
                    result.success(serviceManager.isDifferentDay(context))
                    return
                }
                "updateUserInfo" -> {
                    serviceManager.updateUserInfo(context, arguments!!)
                    result.success(null)
                    return
                }
                "requestActivityPermission" -> {
                    // This answers true when the permission is granted, including below Android
                    // 10, and false when it is denied or blocked.
                    permissionManager.requestActivityPermission(requireActivity(), ResultCallback(result, this))
                    return
                }
                "getCalnoVoStepData" -> {
                    result.success(serviceManager.getStepData(context))
                    return
                }
                "openAppSettings" -> {
                    openAppSettings(context)
                    result.success(null)
                    return
                }
            }

            // Every matched branch returns, so only unknown method names get here.
            result.notImplemented()
        } catch(e: Exception) {
            reportError(result, e)
        }
    }

}
