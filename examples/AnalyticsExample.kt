import android.app.Activity
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import collector.CollectorServer
import com.alvarel.caterpillar.analytics.AnalyticsImpl
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabaseWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The analytics example: does the calling app's part. Run with
 * `mvn -q test -Dtest=AnalyticsExample [-Devents=name1,name2,…]`.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsExample {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        // The collector stand-in on this machine, and the setting that points the library at it.
        val collector = CollectorServer.start()
        System.setProperty("honeycomb.baseUrl", collector.baseUrl)
        // The phone is online: the sync waits for a connected, validated network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        WorkManager.initialize(app, Configuration.Builder().build())
        AnalyticsImpl.Initializer.initialize(app, APP_ID)
        val analytics = AnalyticsImpl.Initializer.getInstance()!!
        waitFor("the session") { analytics.isInitialized() }

        analytics.setUserId("walker-1")
        analytics.setUserProperty("plan", "free")
        analytics.defaultParameters(Bundle().apply { putString("app_version", "1.0.0") })
        val events = (System.getProperty("events") ?: "walk_started,walk_finished,badge_earned").split(',')
        events.forEachIndexed { index, name ->
            analytics.logEvent(name, Bundle().apply { putInt("index", index) })
        }
        waitFor("the events to be stored") { stored().let { rows -> events.all { name -> rows.any { "\"$name\"" in it } } } }
        println("Stored batched_events rows:")
        stored().forEach { println("  $it") }

        // The user opens a screen: its lifecycle events start the sync of what is stored.
        Robolectric.buildActivity(Activity::class.java).setup()
        waitFor("the sync") { collector.received.count { it.kind == "batch/collect" } >= 1 }
        println("The collector received:")
        collector.received.forEach { println("  ${it.kind} ${it.appId} ${it.json}") }
        // The screen's own events are stored after 3 s of quiet; they go with the next sync.
        waitFor("the screen's events to be stored") { stored().any { "activity_resumed" in it } }
        println("Rows left:")
        stored().forEach { println("  $it") }
        collector.close()
    }

    private fun stored(): List<String> {
        val db = BatchedEventDatabaseWrapper.getInstance(app).database().openHelper.readableDatabase
        return db.query("SELECT id, app_key, status, retry_count, payload FROM batched_events ORDER BY id").use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                "id=${it.getInt(0)} app_key=${it.getString(1)} status=${it.getInt(2)} retry_count=${it.getInt(3)} payload=${it.getString(4)}"
            }.toList()
        }
    }

    // The phone's main thread runs while the app waits.
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private companion object {
        const val APP_ID = "walk-city-example"
    }
}
