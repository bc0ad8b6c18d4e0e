/*
 * Records analytics events for one app key and schedules their upload. Each event is combined with
 * user properties and default parameters into a payload, and the payload is stored through the
 * event store on an IO coroutine. The one-time WorkManager job that syncs stored events is built
 * when the session starts, and it runs only once a network connection exists. The constructor
 * starts the session asynchronously, and events logged before the session id is set are dropped
 * with an error log. Initializer keeps a single process-wide instance.
 */
package com.alvarel.caterpillar.analytics

import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.Gson
import com.alvarel.caterpillar.analytics.client.main.IAnalytics
import com.alvarel.caterpillar.analytics.implementation.scheduled_reader.EventSyncWork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AnalyticsImpl(
    private val application: Application,
    private val appKey: String,
    private val transformer: PayloadBuilder,
    private val repo: RoomEventStore,
    networkRepository: EventRepository,
    private val sharedPrefHelper: SharedPrefHelper,
    private val workerManager: WorkManager,
    alarmManager: AlarmScheduler,
) : IAnalytics, IAnalyticsImpl {

    /**
     * Holds the instance created by Initializer; debugEnabled is passed into the session request,
     * and nothing here changes it.
     */
    companion object {
        @JvmStatic
        private var instance: IAnalytics? = null

        @JvmStatic
        private var debugEnabled = true
    }

    /**
     * Every database insert, sync check and the session start run on this IO scope, off the
     * caller's thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Set once by initSession; whether it is initialized is the readiness flag used by logEvent
     * and isInitialized.
     */
    private lateinit var sessionId: String

    /**
     * Activity lifecycle events go through the public logEvent, so they are also dropped before
     * the session starts.
     */
    private val lifecycleCallbacks = LifecycleCallbacks { eventName, parameters ->
        logEvent(eventName, parameters)
    }

    private val syncConstraints: Constraints

    init {
        // The sync request waits for a network connection.
        syncConstraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
    }

    // Sync worker
    private var syncWorkRequest: OneTimeWorkRequest? = null
    /**
     * Read each time a payload is built, so setUserId and setUserProperty affect only events
     * logged afterwards.
     */
    private var userProperties: Bundle? = Bundle()

    override fun logEvent(key: String, bundle: Bundle) {
        if (!::sessionId.isInitialized) {
            Log.e("HCMB_LOGGER", "Wait for SDK to initialize before sending events.")
            return
        }
        logEventInternal(key, bundle)
        scope.launch {
            val statusFuture = workerManager.getWorkInfoById(syncJobUuid())
            val status: WorkInfo.State? = try {
                // get() blocks this IO thread until WorkManager answers.
                statusFuture.get()?.state
            } catch (_: Exception) {
                null
            }
            // A missing work record or any error reading it counts as finished; for example
            // RUNNING or ENQUEUED skips enqueueing, while SUCCEEDED or FAILED starts a new run.
            if (status == null || status.isFinished) {
                syncWorkRequest?.let {
                    // KEEP leaves an unfinished job under the same unique name in place instead of
                    // replacing it.
                    workerManager.beginUniqueWork(
                        "483eec74-29f4-11ee-be56-0242ac120002", ExistingWorkPolicy.KEEP, it
                    )
                        .enqueue()
                }
            }
        }
    }

    private fun logEventInternal(eventName: String, params: Bundle) {
        // The payload is built on the caller's thread from the bundles as they are now; only the
        // insert is deferred.
        val payload = transformer.buildPayload(
            userProperties ?: Bundle(), params, defaultParams ?: Bundle()
        )
        scope.launch {
            repo.insertEvent(appKey, HoneycombSignal(eventName, sessionId, payload))
        }
    }

    override suspend fun initSession() {
        val context = application.applicationContext
        val sessCreationModel =
            getCreateSessionRequest(context, Companion.debugEnabled, sharedPrefHelper)

        // Prepare sync request
        val inputData =
            Data.Builder().putString("session_details", Gson().toJson(sessCreationModel))
                .putString("app_id", appKey).build()
        // Uses the same job id that logEvent queries, so the status check and this request refer
        // to one job.
        syncWorkRequest =
            OneTimeWorkRequest.Builder(EventSyncWork::class.java).setId(syncJobUuid())
                .setInputData(inputData).setConstraints(syncConstraints).build()

        // Assigned only after syncWorkRequest is built, since logEvent treats an initialized
        // session id as ready to enqueue.
        sessionId = sessCreationModel.sessionId

        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        logEventInternal("session_start", Bundle().apply {
            putLong("at", System.currentTimeMillis())
        })
        // first_open is logged once; clearing the flag keeps later sessions from repeating it.
        if (sharedPrefHelper.isFirstOpen()) {
            logEventInternal("first_open", Bundle().apply {
                putLong("at", System.currentTimeMillis())
            })
            sharedPrefHelper.clearFirstOpen()
        }
    }

    private var defaultParams: Bundle? = Bundle()

    override fun setUserId(value: String) {
        userProperties?.putString("app_uid", value)
    }

    override fun setUserProperty(key: String, value: String) {
        userProperties?.putString(key, value)
    }

    override fun defaultParameters(bundle: Bundle) {
        // Replaces the previous defaults rather than merging, and keeps the caller's Bundle, so
        // later changes to it show up in later payloads.
        defaultParams = bundle
    }

    override fun removeUserProperty(key: String) {
        userProperties?.remove(key)
    }

    override fun isInitialized(): Boolean {
        return ::sessionId.isInitialized
    }

    object Initializer {
        @JvmStatic
        fun initialize(context: Application, appId: String) {
            // Later calls are ignored, including ones with a different appId.
            if (instance != null) {
                return
            }
            instance = AnalyticsImpl(
                context,
                appId,
                PayloadBuilder.Factory.create(),
                RoomEventStore.Factory.create(context),
                EventRepository.Factory.getInstance(),
                SharedPrefHelper.create(context),
                WorkManager.getInstance(context),
                AlarmScheduler(context)
            )
        }

        @JvmStatic
        fun getInstance(): IAnalytics? = instance
    }

    /**
     * Declared after all properties, so every field above is set before initSession is launched;
     * the constructor returns before the session exists.
     */
    init {
        scope.launch {
            initSession()
        }
    }
}
