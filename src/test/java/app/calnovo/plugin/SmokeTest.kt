package app.calnovo.plugin

import android.app.Application
import org.robolectric.RuntimeEnvironment
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun stepData() {
        val app = RuntimeEnvironment.getApplication()
        val messenger = BinaryMessenger()
        CalnoVoPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        var reply: Any? = null
        messenger.send("walk_city_plugin/methods", MethodCall("getCalnoVoStepData", null), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        assertEquals(listOf(0, 0), (reply as IntArray).toList())
        val rv = android.widget.RemoteViews(app.packageName, p2.Layouts.full)
        rv.setTextViewText(p2.Ids.dailySteps, "12")
        val v = rv.apply(app, null)
        assertEquals("12", (v.findViewById<android.widget.TextView>(p2.Ids.dailySteps))!!.text.toString())
    }
}
