/*
 * Runs the analytics library the way an app would, through AnalyticsImpl.Initializer and the
 * IAnalytics it returns, and checks the results in the Room table and at the test collector. Each
 * test starts from AnalyticsTestSupport.freshStart, which resets the singletons and WorkManager.
 * start() then initializes and waits for the session, and stored() polls the table until the named
 * events appear. Storing and syncing happen off the test thread, so every check goes through
 * waitFor, which also runs the main looper. The last two tests drive BatchedEventJob directly
 * against a client aimed at a failing endpoint.
 */
package com.alvarel.caterpillar.analytics

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Looper
import androidx.work.WorkManager
import collector.CollectorServer
import com.alvarel.caterpillar.analytics.AnalyticsTestSupport.collector
import com.alvarel.caterpillar.analytics.AnalyticsTestSupport.params
import com.alvarel.caterpillar.analytics.AnalyticsTestSupport.rows
import com.alvarel.caterpillar.analytics.AnalyticsTestSupport.waitFor
import com.alvarel.caterpillar.analytics.client.main.IAnalytics
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabaseWrapper
import com.alvarel.caterpillar.analytics.implementation.scheduled_reader.BatchedEventJob
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.hamcrest.CoreMatchers.containsString
import org.hamcrest.CoreMatchers.hasItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThat
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The analytics library's jobs, through IAnalytics as the library joins it. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsJobsTest {
    /**
     * Created per test instance, so each test method gets the reset state and its own application.
     */
    private val app = AnalyticsTestSupport.freshStart()
    private val appId = "walk-city-test"

    private fun start(): IAnalytics {
        AnalyticsImpl.Initializer.initialize(app, appId)
        // Initialization finishes asynchronously, and events logged before isInitialized turns
        // true are dropped, so every test waits here first.
        return AnalyticsImpl.Initializer.getInstance()!!.also { waitFor("the session") { it.isInitialized() } }
    }

    /**
     * Polls until params finds a stored event under each name, however the events were grouped
     * into rows.
     */
    private fun stored(vararg events: String) =
        waitFor("${events.toList()} to be stored") { events.all { params(app, it) != null } }

    @Test
    fun initializeStartsASessionAndFirstOpenOncePerInstall() {
        start()
        stored("session_start", "first_open")
        // Both first-run events land in one row, the first, which is still unsent and never
        // retried.
        assertEquals(listOf("1 status=0 retries=0 [first_open, session_start]"), rows(app))

        AnalyticsTestSupport.forget()
        start()
        // With the instance forgotten but preferences kept, the second launch writes only
        // session_start, so first_open comes once per install.
        waitFor("the second session") { rows(app).size == 2 }
        assertEquals("2 status=0 retries=0 [session_start]", rows(app)[1])
    }

    @Test
    fun eventsBeforeTheSessionAreDroppedWithAnError() {
        // The session waits on its stored id until the gate opens.
        val gate = CountDownLatch(1)
        val prefs = app.getSharedPreferences("caterpillar_analytics", Context.MODE_PRIVATE)
        // Delegates every SharedPreferences call to the real file, but blocks getString until the
        // gate opens, which holds back the session's start.
        val held = object : SharedPreferences by prefs {
            override fun getString(key: String?, defValue: String?): String? {
                gate.await()
                return prefs.getString(key, defValue)
            }
        }
        // Built by hand so the blocking preferences can be passed in; the other collaborators are
        // the library's usual ones.
        val analytics = AnalyticsImpl(
            app, appId, PayloadBuilder(), RoomEventStore.Factory.create(app), EventRepository.Factory.getInstance(),
            SharedPrefHelper(held), WorkManager.getInstance(app), AlarmScheduler(app)
        )
        analytics.logEvent("too_early", Bundle())
        assertFalse(analytics.isInitialized())
        // The early event is refused synchronously with this log message, not queued.
        assertThat(ShadowLog.getLogsForTag("HCMB_LOGGER").map { it.msg }, hasItem("Wait for SDK to initialize before sending events."))

        gate.countDown()
        waitFor("the session") { analytics.isInitialized() }
        analytics.logEvent("in_time", Bundle())
        stored("in_time", "session_start")
        // The dropped event is never stored, even after the session begins.
        assertEquals(null, params(app, "too_early"))
    }

    @Test
    fun logEventStoresItsPayloadAndEnqueuesTheSync() {
        val analytics = start()
        analytics.setUserProperty("plan", "free")
        analytics.defaultParameters(Bundle().apply { putString("app_version", "1.0.0") })
        analytics.logEvent("walk_started", Bundle().apply { putInt("steps", 12) })
        stored("walk_started")
        // Default parameters, user properties and event parameters appear in that order, each
        // under its own key.
        assertEquals("""{"dp":{"app_version":"1.0.0"},"up":{"plan":"free"},"ep":{"steps":12}}""", params(app, "walk_started"))

        val sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("483eec74-29f4-11ee-be56-0242ac120002").get()
        // Exactly one work item is registered under the unique sync name, and it has the fixed id
        // that syncJobUuid returns.
        assertEquals(listOf(syncJobUuid()), sync.map { it.id })
    }

    @Test
    fun userIdPropertiesAndDefaultsShapeLaterPayloads() {
        val analytics = start()
        analytics.setUserId("walker-1")
        analytics.setUserProperty("plan", "free")
        analytics.logEvent("first", Bundle())
        analytics.removeUserProperty("plan")
        analytics.defaultParameters(Bundle().apply { putString("screen", "map") })
        analytics.logEvent("second", Bundle())
        stored("first", "second")
        // Each payload holds the properties as they were when logEvent ran. The user id shows up
        // as app_uid among the user properties. plan is present in the first payload and gone from
        // the second, and the defaults set between the two calls appear only in the second.
        assertEquals("""{"up":{"app_uid":"walker-1","plan":"free"},"ep":{}}""", params(app, "first"))
        assertEquals("""{"dp":{"screen":"map"},"up":{"app_uid":"walker-1"},"ep":{}}""", params(app, "second"))
    }

    @Test
    fun activityLifecycleCallbacksBecomeEvents() {
        start()
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        val events = listOf("created", "started", "resumed", "paused", "stopped", "destroyed").map { "activity_$it" }
        stored(*events.toTypedArray())
        // Every lifecycle callback becomes activity_ plus the callback's name, with the activity's
        // class name as its only parameter.
        for (event in events) assertEquals("""{"ep":{"screen_class":"android.app.Activity"}}""", params(app, event))
    }

    @Test
    fun syncSendsDueRowsToTheCollectorAndDeletesThem() {
        val analytics = start()
        analytics.logEvent("walk_started", Bundle().apply { putInt("steps", 12) })
        stored("walk_started")
        // The next event finds the last sync finished, and starts a new one.
        analytics.logEvent("walk_finished", Bundle())
        waitFor("the sync's report") { collector.received.any { it.kind == "batch/collect" } }

        // Only one store request arrives; it carries the device, time zone and app blocks
        // alongside the event.
        val sent = collector.received.single { it.kind == "store" }
        assertEquals(appId, sent.appId)
        for (part in listOf("\"event\":\"walk_started\"", "\"ep\":{\"steps\":12}", "\"device\":{", "\"geo\":{\"tz\":", "\"app\":{\"bn\":0,\"bv\":\"\",\"pn\":\"app.calnovo.plugin\"}")) {
            assertThat(sent.json, containsString(part))
        }
        val report = collector.received.single { it.kind == "batch/collect" }
        // The batch/collect report embeds its result as an escaped JSON string, hence the escaped
        // quotes.
        assertThat(report.json, containsString("\\\"result\\\":\\\"success\\\""))
        // Deletion follows the report, so it too is awaited.
        waitFor("the sent row to go") { rows(app).none { "walk_started" in it } }
    }

    @Test
    fun aFailedSendRaisesTheRetryCountAndKeepsTheRow() {
        // Started and closed at once, so its address refuses connections.
        val unreachable = CollectorServer.start().also { it.close() }
        failedSendKeepsTheRow(unreachable.baseUrl)
    }

    @Test
    fun anErrorStatusIsAFailedSend() {
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every request gets status 500 and no body.
        failing.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        failing.start()
        try {
            failedSendKeepsTheRow("http://127.0.0.1:${failing.address.port}/v1/")
        } finally {
            failing.stop(0)
        }
    }

    /**
     * Runs one BatchedEventJob against a client built while honeycomb.baseUrl names the given
     * address, then checks that the failure is recorded on the row and leaves the row due.
     */
    private fun failedSendKeepsTheRow(baseUrl: String) {
        System.setProperty("honeycomb.baseUrl", baseUrl)
        val repo = EventRepository(HoneyCombClient())
        // The client is already built when this runs, so restoring the shared collector's address
        // here affects only clients created later.
        System.setProperty("honeycomb.baseUrl", collector.baseUrl)
        val dao = BatchedEventDatabaseWrapper.getInstance(app).database().eventDao()
        // An empty batch is enough, since only the send result matters.
        runBlocking { dao.insert(BatchedEventRecord(appId, "[]")) }
        val record = runBlocking { dao.getNextEvent(System.currentTimeMillis()) }
        val session = SessionInfo("s", "m", DeviceLog(osVersion = 35f, advId = "a", deviceModel = "d", os = "15"), GeoLog("UTC"), AppInfo(1, "1", "p"))

        @Suppress("OPT_IN_USAGE")
        val result = GlobalScope.async(Dispatchers.IO) { BatchedEventJob(record, dao, session, repo).next() }
        // Each failure is retried after a back-off on the main looper: let its clock run.
        waitFor("the send to give up") {
            // Each pass advances the main looper's clock by 30 seconds, so back-off delays
            // scheduled there elapse without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            result.isCompleted
        }
        assertTrue(runBlocking { result.await() } is JobResult.Failure)
        // Status 1 with one retry: the whole job counts as one failed attempt, however many sends
        // it tried.
        assertEquals(listOf("1 status=1 retries=1 []"), rows(app))
        // Failed, the row is due again.
        assertEquals(record.id, runBlocking { dao.getNextEvent(System.currentTimeMillis()) }.id)
    }
}
