/*
 * Bridges a Flutter method channel to two offer SDKs, OfferWall and EventEnvelope. The owner
 * registers the handler with attachChannel, passes the current Activity through setActivity and
 * unregisters with dispose. onMethodCall routes each method name to an SDK call. OfferWall
 * initialisation answers its result later through OfferWallInitResult. The other methods answer
 * right after starting their SDK call. Methods that need an Activity answer with an error when
 * none is attached.
 */
package app.calnovo.plugin

import android.app.Activity
import android.content.Context
import android.util.Log
import com.alvarel.sdkone.offerwall.OfferWall
import com.alvarel.sdkone.offerwall.OfferWallConfig
import com.alvarel.sdkone.offerwall.models.OfferWallInitListener
import com.alvarel.sdkone.offerwall.models.OfferWallListener
import com.alvarel.sdkone.offerwall.models.Reward
import com.alvarel.sdkone.offerwall.models.errors.InitError
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import offers.EventEnvelope

class AlvaRelHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var activity: Activity? = null

    /**
     * Throws instead of returning null, so callers inside onMethodCall's try block turn a missing
     * Activity into a result.error with code "Exception".
     */
    @Throws(Exception::class)
    private fun requireActivity(): Activity {
        return activity
            ?: throw Exception("Cannot call method using Activity because Activity is not attached to FlutterEngine.")
    }

    /**
     * Only clears the handler; the channel reference stays set, and attachChannel can register a
     * new one later.
     */
    fun dispose() {
        channel?.setMethodCallHandler(null)
    }

    fun attachChannel(messenger: BinaryMessenger) {
        // The Dart side must use this same channel name, or its calls never reach onMethodCall.
        channel = MethodChannel(messenger, "pub_scale_channel").apply {
            setMethodCallHandler(this@AlvaRelHandler)
        }
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "init" -> {
                    // A missing, non-map or non-string user_id falls back to an empty unique id
                    // instead of failing the call.
                    val arguments = call.arguments as? Map<*, *>
                    val uid = arguments?.get("user_id") as? String ?: ""
                    val config = OfferWallConfig.Builder(context, "YOUR_OFFERWALL_APP_ID")
                        .setUniqueId(uid)
                        .setFullscreenEnabled(false)
                        .build()
                    Log.d("alvaRel", "start init")
                    // The result is not answered here; OfferWallInitResult answers it once the SDK
                    // reports success or failure.
                    OfferWall.init(config, OfferWallInitResult("alvaRel", result))
                }
                "initRapido" -> {
                    val arguments = call.arguments as? Map<*, *>
                    val uid = arguments?.get("user_id") as? String ?: ""
                    Log.d("#rapido# userId: ", uid)
                    // requireActivity is evaluated before initialize runs, so without an attached
                    // Activity the call fails before the SDK is touched.
                    EventEnvelope.initialize("YOUR_APP_KEY", uid, requireActivity())

                    // Callback codes are only logged and never sent back to Dart.
                    EventEnvelope.getInstance().setCallback { logCode(it) }
                    result.success(null)
                }
                "showRapido" -> {
                    EventEnvelope.getInstance().show()
                    result.success(null)
                }
                "showOfferWall" -> {
                    OfferWall.launch(requireActivity(), OfferWallEventLogger("alvaRel"))
                    result.success(null)
                }
                else -> {
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            // Any exception thrown while dispatching, such as the missing-Activity one, becomes an
            // error result whose code is the exception's class name.
            result.error(e.javaClass.simpleName, e.message, null)
        }
    }

    private fun logCode(code: Int) {
        Log.d("Tag", code.toString())
    }

    /**
     * Only logs lifecycle events; rewards and failures do not reach Dart, because showOfferWall
     * has already answered its result.
     */
    class OfferWallEventLogger(private val tag: String) : OfferWallListener {
        override fun onOfferWallShowed() {
            Log.d(tag, "Offer wall showed.")
         }
        override fun onOfferWallClosed() {
            Log.d(tag, "Offer wall closed.")
        }
        override fun onRewardClaimed(status: Reward) {
            Log.d(tag, "Offer wall reward claimed.")
        }
        override fun onFailed(error: String) {
            Log.d(tag, "onFailed: $error")
        }
    }

    /**
     * A failed init is answered with success(false) rather than an error, so Dart always receives
     * a boolean; the InitError details are dropped.
     */
    class OfferWallInitResult(private val tag: String, private val result: MethodChannel.Result) : OfferWallInitListener {
        override fun onInitSuccess() {
            Log.d(tag, "init success")
            result.success(true)
        }

        override fun onInitFailed(error: InitError) {
            Log.d(tag, "init fail")
            result.success(false)
        }
    }
}
