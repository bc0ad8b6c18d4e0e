/*
 * Acts as the Flutter plugin entry point: on engine attach it creates one PermissionManager, one
 * ServiceManager and three channel handlers, and it hands the current activity to those handlers
 * while one is attached. Activity attach gives each handler the activity and registers the
 * permission manager for permission results, and activity detach undoes both steps. Config-change
 * detach and reattach reuse the same two paths. The lateinit fields are only set in
 * onAttachedToEngine, so that call must come before any activity callback.
 */
package app.calnovo.plugin

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/** CalnoVoPlugin */

class CalnoVoPlugin: FlutterPlugin, ActivityAware, ManagerProvider {
    /**
     * Exposed through ManagerProvider so MethodHandler can reach the shared managers; reading
     * either one before onAttachedToEngine throws, because the lateinit backing field is still
     * unset.
     */
    override val serviceManager: ServiceManager
        get() = this.mServiceManager

    override val permissionManager: PermissionManager
        get() = this.mPermissionManager

    private lateinit var mPermissionManager: PermissionManager
    private lateinit var mServiceManager: ServiceManager
    private lateinit var mMethodHandler: MethodHandler
    private lateinit var integrityHandler: IntegrityHandler
    private lateinit var alvaRelHandler: AlvaRelHandler

    private var binding: ActivityPluginBinding? = null
    private var flutterBinding: FlutterPluginBinding? = null

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {

        this.mPermissionManager = PermissionManager()
        this.mServiceManager = ServiceManager()

        this.mMethodHandler = MethodHandler(binding.applicationContext, this)
        this.mMethodHandler.attachChannel(binding.binaryMessenger )
        this.flutterBinding = binding
        
        this.integrityHandler = IntegrityHandler(binding.applicationContext)
        this.integrityHandler.attachChannel(binding.binaryMessenger)
        this.alvaRelHandler = AlvaRelHandler(binding.applicationContext)
        this.alvaRelHandler.attachChannel(binding.binaryMessenger)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.mMethodHandler.setActivity(binding.activity)
        this.integrityHandler.setActivity(binding.activity)
        this.alvaRelHandler.setActivity(binding.activity)
        // Without this listener, the answers from system permission dialogs would never reach
        // PermissionManager, and pending permission callbacks would not fire.
        binding.addRequestPermissionsResultListener(this.mPermissionManager)
        this.binding = binding
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        this.onDetachedFromActivity()
    }

    override fun onDetachedFromActivity() {
        // The listener is removed from the stored binding before it is cleared, so a later
        // reattach registers exactly one listener.
        this.binding?.removeRequestPermissionsResultListener(this.mPermissionManager)
        this.binding = null
        this.flutterBinding = null
        this.mMethodHandler.setActivity(null)
        this.integrityHandler.setActivity(null)
        this.alvaRelHandler.setActivity(null)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // The isInitialized checks let engine detach run safely even if attach failed partway
        // through.
        if(this::mMethodHandler.isInitialized) {
            this.mMethodHandler.dispose()
        }
        if(this::integrityHandler.isInitialized) {
            this.integrityHandler.dispose()
        }
        if(this::alvaRelHandler.isInitialized) {
            this.alvaRelHandler.dispose()
        }
    }
}
