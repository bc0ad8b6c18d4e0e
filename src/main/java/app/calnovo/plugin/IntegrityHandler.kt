/*
 * Exposes Play Integrity to Flutter over a method channel, offering a classic nonce-based token, a
 * standard token bound to a request hash, and the integrity dialog. Each request chains Play
 * services Tasks, and the Flutter result is answered from the innermost success or failure
 * listener, not when onMethodCall returns. The last standard token obtained is kept in
 * standardToken, so showIntegrityDialog can reuse it. That path clears the token after a
 * successful dialog. attachChannel, setActivity and dispose manage registration and the Activity
 * that the dialog needs.
 */
package app.calnovo.plugin

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class IntegrityHandler(private val context: Context) : MethodChannel.MethodCallHandler {
    private var channel: MethodChannel? = null
    private var activity: Activity? = null
    /**
     * Set by getStandardToken and by showIntegrityDialog's own request. showIntegrityDialog reuses
     * it when it is set and otherwise requests a fresh one before showing the dialog.
     */
    private var standardToken: StandardIntegrityToken? = null

    @Throws(Exception::class)
    private fun requireActivity(): Activity {
        return activity
            ?: throw Exception("Cannot call method using Activity because Activity is not attached to FlutterEngine.")
    }

    fun dispose() {
        channel?.setMethodCallHandler(null)
    }

    fun attachChannel(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, "integrity_channel").apply {
            setMethodCallHandler(this@IntegrityHandler)
        }
    }

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "getToken" -> {
                    // Unchecked cast: the arguments must be a map holding a string nonce,
                    // otherwise the casts throw and the catch below answers with an error.
                    val arguments = call.arguments as Map<String, String>
                    val nonce = arguments["nonce"] as String
                    // A new manager is created on every call; nothing is cached between getToken
                    // requests.
                    val integrityManager: IntegrityManager = IntegrityManagerFactory.create(context)
                    val integrityTokenResponse: Task<IntegrityTokenResponse> = integrityManager.requestIntegrityToken(
                        IntegrityTokenRequest.builder()
                            .setNonce(nonce)
                            .build()
                    )
                    // Answered asynchronously, with the token string on success or an error named
                    // after the failure's class.
                    integrityTokenResponse.addOnSuccessListener {
                        val token = it.token()
                        result.success(token)
                    }.addOnFailureListener { failure ->
                        result.error(failure.javaClass.simpleName, failure.message, null)
                    }
                }
                "getStandardToken" -> {
                    val arguments = call.arguments as Map<String, String>
                    val requestHash = arguments["hash"] as String
                    val standardIntegrityManager = IntegrityManagerFactory.createStandard(context)
                    // Preparing yields a token provider, and a second Task then requests the token
                    // bound to requestHash. The result is answered only after both steps finish.
                    val task = standardIntegrityManager.prepareIntegrityToken(
                        PrepareIntegrityTokenRequest.builder()
                            .setCloudProjectNumber(746992863663).build())
                        task.addOnSuccessListener { tokenProvider ->
                            val integrityTokenResponse = tokenProvider.request(
                                StandardIntegrityTokenRequest.builder()
                                    .setRequestHash(requestHash)
                                    .build()
                            )
                            // Failures are reported as the Play Integrity error code in a successful result.
                            integrityTokenResponse
                                .addOnSuccessListener {
                                    // Stored so a later showIntegrityDialog can show the dialog
                                    // without preparing and requesting again.
                                    standardToken = it
                                    val token = it.token()
                                    result.success(token)
                                }
                                .addOnFailureListener { failure ->
                                    result.success((failure as StandardIntegrityException).errorCode)
                                }
                        }
                        .addOnFailureListener { failure ->
                            result.success((failure as StandardIntegrityException).errorCode)
                        }
                }
                "showIntegrityDialog" -> {
                    // With no stored token, the same prepare-then-request chain runs first and the
                    // dialog is shown from inside its success listener. Unlike getStandardToken, a
                    // failure at any step ends as an error result.
                    if (standardToken == null) {
                        Log.d("showIntegrityDialog", "11")
                        val arguments = call.arguments as Map<String, String>
                        val requestHash = arguments["hash"] as String
                        val standardIntegrityManager = IntegrityManagerFactory.createStandard(context)
                        val task = standardIntegrityManager.prepareIntegrityToken(
                            PrepareIntegrityTokenRequest.builder()
                                .setCloudProjectNumber(746992863663).build())
                        task.addOnSuccessListener { tokenProvider ->
                            Log.d("showIntegrityDialog", "12")
                            val integrityTokenResponse = tokenProvider.request(
                                StandardIntegrityTokenRequest.builder()
                                    .setRequestHash(requestHash)
                                    .build()
                            )
                            integrityTokenResponse
                                .addOnSuccessListener {
                                    standardToken = it
                                    Log.d("showIntegrityDialog", "13")
                                    // The same arguments map is read again, now expecting an
                                    // integer under "code" alongside the "hash" string. That code
                                    // is passed to showDialog with the Activity.
                                    val code = (call.arguments as Map<String, Int>)["code"] as Int
                                    val task = standardToken!!.showDialog(requireActivity(), code)
                                    task.addOnSuccessListener {
                                        Log.d("showIntegrityDialog", "14")
                                        result.success(it)
                                    }.addOnFailureListener { failure ->
                                        result.error(failure.javaClass.simpleName, failure.message, null)
                                    }
                                }
                                .addOnFailureListener { failure ->
                                    result.error(failure.javaClass.simpleName, failure.message, null)
                                }
                        }.addOnFailureListener { failure ->
                            result.error(failure.javaClass.simpleName, failure.message, null)
                        }
                    } else {
                        // Reuses the stored token. It is cleared only after the dialog task
                        // succeeds, so a failed dialog leaves it in place for another attempt.
                        val code = (call.arguments as Map<String, Int>)["code"] as Int
                        val task = standardToken!!.showDialog(requireActivity(), code)
                        task.addOnSuccessListener {
                            Log.d("showIntegrityDialog", "14")
                            // The dialog task's result value is passed back to Dart unchanged.
                            result.success(it)
                            standardToken = null
                        }.addOnFailureListener { failure ->
                            result.error(failure.javaClass.simpleName, failure.message, null)
                        }
                    }
                }
                else -> {
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            // Catches only exceptions thrown while dispatching; failures inside the Task listeners
            // answer the result themselves.
            result.error(e.javaClass.simpleName, e.message, null)
        }
    }


}
