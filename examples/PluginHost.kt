import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import app.calnovo.plugin.CalnoVoPlugin
import com.example.pedometer.CalnoVoService
import com.example.pedometer.Ids
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor

/**
 * The host example: does the Flutter engine's part for the plugin, and plays the phone where the
 * plugin waits on it. Run with `mvn -q test -Dtest=PluginHost -Dcalls=<file>`; each line of the
 * calls file is one of
 *   <channel> <method> [<JSON arguments>]   a call, delivered as Dart would send it
 *   grant | deny | cancel                   the answer to the pending permission request
 *   steps <N>                               the step-counter sensor reports the total N
 *   detach activity | detach                detaches the activity (and then the engine)
 * and `#` starts a comment. After each line it prints the reply, starts the services that the
 * plugin asked Android to start, and prints the foreground notification.
 */
@RunWith(RobolectricTestRunner::class)
class PluginHost {
    val app: Application = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val engine = FlutterPluginBinding(app, messenger)
    private val plugin = CalnoVoPlugin()
    private val sensorManager = app.getSystemService(SensorManager::class.java)!!
    private var binding: ActivityPluginBinding? = null
    private var service: ServiceController<CalnoVoService>? = null
    private val replies = mutableListOf<String>()
    private var logsShown = 0

    init {
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        // This phone has no Play Store: binding its integrity services fails, as on a phone without
        // it (Robolectric would otherwise connect any bind, with a null binder).
        shadowOf(app).declareActionUnbindable("com.google.android.play.core.integrityservice.BIND_INTEGRITY_SERVICE")
        shadowOf(app).declareActionUnbindable("com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE")
        plugin.onAttachedToEngine(engine)
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        binding = ActivityPluginBinding(activity).also {
            activity.binding = it
            plugin.onAttachedToActivity(it)
        }
        logsShown = ShadowLog.getLogs().size
    }

    /** The activity of the Flutter app: hands permission results to the plugins, as Flutter's does. */
    class HostActivity : Activity() {
        var binding: ActivityPluginBinding? = null

        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            binding?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    @Test
    fun run() {
        val calls = File(System.getProperty("calls") ?: "examples/plugin-calls.txt")
        for (raw in calls.readLines()) {
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) continue
            println("> $line")
            line(line).forEach { println("  $it") }
        }
    }

    /** Runs one line of a calls file; returns what the host prints for it. */
    fun line(line: String): List<String> {
        val words = line.split(Regex("\\s+"), limit = 3)
        val out = mutableListOf<String>()
        var call: Reply? = null
        when (words[0]) {
            "grant" -> answerPermission(PackageManager.PERMISSION_GRANTED)
            "deny" -> answerPermission(PackageManager.PERMISSION_DENIED)
            "cancel" -> answerPermission(null)
            "steps" -> {
                val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
                shadowOf(sensorManager).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensor, floatArrayOf(words[1].toFloat())).build()
                )
            }
            "detach" -> {
                plugin.onDetachedFromActivity()
                binding = null
                if (words.getOrNull(1) != "activity") plugin.onDetachedFromEngine(engine)
            }
            else -> call = call(words[0], words[1], words.getOrNull(2))
        }
        // A reply may come from another thread (Play Integrity's tasks): wait a little for it.
        val deadline = System.currentTimeMillis() + REPLY_WAIT_MS
        do {
            shadowOf(Looper.getMainLooper()).idle()
        } while (call?.answered == false && System.currentTimeMillis() < deadline && sleep())
        out += replies
        replies.clear()
        if (call?.answered == false) out += "${call.name} -> no reply"
        val logs = ShadowLog.getLogs()
        logs.drop(logsShown).forEach { out += "log ${it.tag}: ${it.msg}" }
        logsShown = logs.size
        playThePhone(out)
        out += notification()
        return out
    }

    private fun sleep(): Boolean {
        Thread.sleep(20)
        return true
    }

    private companion object {
        const val REPLY_WAIT_MS = 1500L
    }

    /** A call's reply, printed as it arrives: on the call's line or on a later one. */
    private inner class Reply(val name: String) : MethodChannel.Result {
        var answered = false

        private fun reply(text: String) {
            answered = true
            replies += "$name -> $text"
        }

        override fun success(result: Any?) =
            reply("success " + if (result is IntArray) result.contentToString() else result)

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            reply("error $errorCode $errorMessage")

        override fun notImplemented() = reply("notImplemented")
    }

    /** Sends a call to a channel as Dart would. */
    private fun call(channel: String, method: String, json: String?): Reply {
        val reply = Reply("$channel $method")
        // With no handler on the channel, Dart sees the same empty reply as notImplemented.
        if (!messenger.send(channel, MethodCall(method, json?.let { arguments(JSONObject(it)) }), reply)) {
            reply.notImplemented()
        }
        return reply
    }

    // Whole numbers come as Int, as Flutter's standard codec gives them.
    private fun arguments(json: JSONObject): Map<String, Any?> =
        json.keys().asSequence().associateWith { json.get(it) }

    /** Answers the pending permission request as the phone's dialog does; null: cancelled, no results. */
    private fun answerPermission(answer: Int?) {
        val activity = binding?.activity ?: return
        val dialog = shadowOf(activity).nextStartedActivityForResult ?: return
        val permissions = dialog.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*permissions)
        val data = answer?.let {
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { answer })
        }
        shadowOf(activity).receiveResult(dialog.intent, if (answer == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    }

    /** Starts what the plugin asked Android to start, and destroys a service that stopped itself. */
    private fun playThePhone(out: MutableList<String>) {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className == CalnoVoService::class.java.name) {
                service = Robolectric.buildService(CalnoVoService::class.java, intent).create().startCommand(0, 1)
                out += "service started: ${intent.component?.shortClassName}"
            }
        }
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedActivity ?: break
            out += "activity started: ${intent.action} ${intent.data}"
        }
        service?.let {
            if (shadowOf(it.get()).isStoppedBySelf) {
                it.destroy()
                service = null
                out += "service stopped"
            }
        }
    }

    /** The foreground notification as shown: daily steps, calories and progress from its views. */
    fun notification(): String {
        val manager = app.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(manager).getNotification(257) ?: return "notification: none"
        val view = shown.contentView.apply(app, null)
        val progress = view.findViewById<ProgressBar>(Ids.progress)!!
        return "notification: steps=${view.findViewById<TextView>(Ids.dailySteps)!!.text} " +
            "calories=${view.findViewById<TextView>(Ids.calories)!!.text} progress=${progress.progress}/${progress.max}"
    }
}
