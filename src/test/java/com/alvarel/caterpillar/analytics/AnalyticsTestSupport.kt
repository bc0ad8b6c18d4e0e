package com.alvarel.caterpillar.analytics

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import collector.CollectorServer
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabaseWrapper
import com.google.gson.JsonParser
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What the analytics tests share: one collector for the JVM (the library's client keeps its base
 * URL), and a fresh start for each test, since the library's singletons outlive Robolectric's
 * per-test application.
 */
object AnalyticsTestSupport {
    val collector: CollectorServer = CollectorServer.start().also {
        System.setProperty("honeycomb.baseUrl", it.baseUrl)
    }

    /** Forgets the initialized library, as a new launch of the app does. */
    fun forget(type: Class<*> = AnalyticsImpl::class.java) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun freshStart(): Application {
        collector.received.clear()
        forget()
        forget(BatchedEventDatabaseWrapper::class.java)
        WorkManagerImpl.setDelegate(null)
        val app = RuntimeEnvironment.getApplication()
        // The phone is online: the sync waits for a connected, validated network.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        WorkManager.initialize(app, Configuration.Builder().build())
        return app
    }

    /** The stored rows: id, status, retry count and the event names of the payload. */
    fun rows(app: Application): List<String> {
        val db = BatchedEventDatabaseWrapper.getInstance(app).database().openHelper.readableDatabase
        return db.query("SELECT id, status, retry_count, payload FROM batched_events ORDER BY id").use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                val names = Regex("\"event\":\"(\\w+)\"").findAll(it.getString(3)).map { m -> m.groupValues[1] }
                "${it.getInt(0)} status=${it.getInt(1)} retries=${it.getInt(2)} ${names.sorted().toList()}"
            }.toList()
        }
    }

    /** The parameters (dp, up, ep) of the stored event of that name, as JSON. */
    fun params(app: Application, event: String): String? {
        val db = BatchedEventDatabaseWrapper.getInstance(app).database().openHelper.readableDatabase
        val payloads = db.query("SELECT payload FROM batched_events").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        return payloads.flatMap { JsonParser.parseString(it).asJsonArray }
            .map { it.asJsonObject }.firstOrNull { it["event"].asString == event }?.get("params")?.toString()
    }

    /** Waits, with the phone's main thread running, until done. */
    fun waitFor(what: String, seconds: Int = 30, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
