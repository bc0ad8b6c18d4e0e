/*
 * Exercises the walk_city_plugin/methods channel end to end through a PluginHost. Each text line
 * fed to host.line is a method call, a dialog answer, a step-counter total or a detach, and the
 * host returns the lines it printed: service starts, notification text and method results.
 * startService sends height, weight and a target, then answers the notification permission dialog
 * it raises. Every test ends with stopService, and step totals, permission answers and stored
 * preferences are checked only through the printed lines.
 */
package app.calnovo.plugin

import PluginHost
import android.content.Context
import org.hamcrest.CoreMatchers.hasItem
import org.hamcrest.CoreMatchers.not
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs of channel walk_city_plugin/methods, through the plugin as the host example joins it. */
@RunWith(RobolectricTestRunner::class)
class WalkCityChannelTest {
    private val host = PluginHost()
    private val channel = "walk_city_plugin/methods"

    /**
     * Feeds each line in order and joins everything printed, so an assertion can look for one line
     * among many.
     */
    private fun run(vararg lines: String) = lines.flatMap { host.line(it) }

    /**
     * The second line answers the notification permission dialog that startService raises; the
     * default grants it.
     */
    private fun startService(answer: String = "grant") =
        run("$channel startService {\"height\":\"170\",\"weight\":\"70\",\"target\":8000}", answer)

    @After
    fun stopService() {
        run("$channel stopService")
    }

    @Test
    fun startServiceRunsInTheForegroundOnlyWhenNotificationsAreGranted() {
        val denied = startService("deny")
        assertThat(denied, not(hasItem("service started: com.example.pedometer.CalnoVoService")))
        // A denied dialog still answers the call, with false, and leaves no notification behind.
        assertThat(denied, hasItem("$channel startService -> success false"))
        assertEquals("notification: none", host.notification())

        val out = startService()
        assertThat(out, hasItem("service started: com.example.pedometer.CalnoVoService"))
        assertThat(out, hasItem("notification: steps=0 calories=0 progress=0/8000"))
        assertThat(out, hasItem("$channel startService -> success true"))
    }

    @Test
    fun stepTotalsBecomeTheDaysStepsAndTheNotificationFollows() {
        startService()
        // The first total only sets the baseline, so the day's steps stay 0; 6200 then counts as
        // 6200 - 5000 = 1200.
        assertThat(run("steps 5000"), hasItem("notification: steps=0 calories=0 progress=0/8000"))
        assertThat(run("steps 6200"), hasItem("notification: steps=1200 calories=32 progress=1200/8000"))
        // The pair is the last raw total followed by the day's steps.
        assertThat(run("$channel getCalnoVoStepData"), hasItem("$channel getCalnoVoStepData -> success [6200, 1200]"))
    }

    @Test
    fun caloriesComeFromHeightWeightAndSteps() {
        startService()
        run("steps 1")
        // After a baseline of 1, the total 10001 gives 10000 steps and 268 calories for 170 cm and
        // 70 kg, with progress capped at the 8000 target.
        assertThat(run("steps 10001"), hasItem("notification: steps=10000 calories=268 progress=8000/8000"))
        // Without height and weight there is no figure to give.
        assertThat(run("$channel updateUserInfo {\"target\":8000}"), hasItem("notification: steps=10000 calories=0 progress=8000/8000"))
    }

    @Test
    fun updateUserInfoReachesTheRunningService() {
        startService()
        run("steps 100", "steps 1300")
        val out = run("$channel updateUserInfo {\"height\":\"180\",\"weight\":\"80\",\"target\":10000}")
        // The same 1200 steps give 39 calories with the new height and weight, and the new target
        // becomes the denominator of progress.
        assertThat(out, hasItem("notification: steps=1200 calories=39 progress=1200/10000"))
        assertThat(out, hasItem("$channel updateUserInfo -> success null"))
    }

    @Test
    fun stopServiceStopsTheServiceAndItsNotification() {
        startService()
        val out = run("$channel stopService")
        assertThat(out, hasItem("service stopped"))
        assertThat(out, hasItem("$channel stopService -> success null"))
        assertThat(out, hasItem("notification: none"))
        // Stopped, the service takes no more updates, and a new start runs it again.
        assertThat(run("$channel updateUserInfo {\"target\":5}"), hasItem("notification: none"))
        assertThat(startService(), hasItem("service started: com.example.pedometer.CalnoVoService"))
    }

    @Test
    fun getCalnoVoStepDataIsZeroOnAFreshInstall() {
        assertThat(run("$channel getCalnoVoStepData"), hasItem("$channel getCalnoVoStepData -> success [0, 0]"))
    }

    @Test
    fun checkIsDifferentDayIsTrueOnlyWhenANewDayBegan() {
        startService()
        run("steps 5000", "steps 6200")
        // The saved date is still today, so the answer is false.
        assertThat(run("$channel checkIsDifferentDay"), hasItem("$channel checkIsDifferentDay -> success false"))

        // Backdating the saved date by one day's worth of milliseconds makes the next check see a
        // new day.
        host.app.getSharedPreferences("walk_city_service_data_prefs", Context.MODE_PRIVATE).edit()
            .putLong("walk_city_saved_date", System.currentTimeMillis() - 86_400_000L).commit()
        assertThat(run("$channel checkIsDifferentDay"), hasItem("$channel checkIsDifferentDay -> success true"))
        // The new day resets the day's steps to 0, while the last raw total stays as the baseline.
        assertThat(run("$channel getCalnoVoStepData"), hasItem("$channel getCalnoVoStepData -> success [6200, 0]"))
    }

    @Test
    fun requestActivityPermissionAnswersTheDialogsResult() {
        val call = "$channel requestActivityPermission"
        assertThat(run(call, "deny"), hasItem("$call -> success false"))
        // Closing the dialog without a choice reaches the caller as an error rather than as a
        // false result.
        assertThat(run(call, "cancel"), hasItem("$call -> error Exception The dialog was closed or the request was canceled during a runtime notification permission request."))
        assertThat(run(call, "grant"), hasItem("$call -> success true"))
        // Granted once, it answers at once.
        assertThat(run(call), hasItem("$call -> success true"))
    }

    @Test
    fun openAppSettingsStartsTheAppsDetailsScreen() {
        val out = run("$channel openAppSettings")
        // The settings intent carries the app's own package as a package: URI.
        assertThat(out, hasItem("activity started: android.settings.APPLICATION_DETAILS_SETTINGS package:app.calnovo.plugin"))
        assertThat(out, hasItem("$channel openAppSettings -> success null"))
    }

    @Test
    fun unknownMethodsAndMissingActivity() {
        // An unknown method name is answered with notImplemented.
        assertThat(run("$channel stepsOfTheMoon"), hasItem("$channel stepsOfTheMoon -> notImplemented"))
        run("detach activity")
        // With no activity attached, both calls that raise a permission dialog fail with this same
        // error.
        val error = "-> error Exception Cannot call method using Activity because Activity is not attached to FlutterEngine."
        assertThat(run("$channel requestActivityPermission"), hasItem("$channel requestActivityPermission $error"))
        assertThat(run("$channel startService {}"), hasItem("$channel startService $error"))
    }

    @Test
    fun detachingRemovesThePermissionListenerAndTheHandlers() {
        run("$channel requestActivityPermission", "detach")
        // A late permission result reaches no plugin, and no channel has a handler any more.
        assertThat(run("grant"), not(hasItem("$channel requestActivityPermission -> success true")))
        // All three listed channels answer notImplemented, so detaching cleared every handler, not
        // only this plugin's.
        for (call in listOf("$channel getCalnoVoStepData", "integrity_channel getToken", "pub_scale_channel init")) {
            assertThat(run(call), hasItem("$call -> notImplemented"))
        }
    }
}
