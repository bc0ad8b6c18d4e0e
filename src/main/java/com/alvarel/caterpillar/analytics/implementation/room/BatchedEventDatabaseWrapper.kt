/*
 * Opens one Room database per process and feeds it through a batcher. insert records the app key
 * and hands the signal to the EventBatcher; a coroutine started in the constructor on the IO
 * dispatcher collects each batch the batcher emits and passes it to onBatchReady with the app key
 * last given to insert. The database, Gson and Writer are handed out to the storage and sync code,
 * and getInstance builds the wrapper once under a lock.
 */
package com.alvarel.caterpillar.analytics.implementation.room

import android.content.Context
import androidx.room.Room
import com.alvarel.caterpillar.analytics.BatchJob
import com.alvarel.caterpillar.analytics.EventBatcher
import com.alvarel.caterpillar.analytics.HoneycombSignal
import com.alvarel.caterpillar.analytics.JobResult
import com.alvarel.caterpillar.analytics.onBatchReady
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The one database of a process. Signals go to an EventBatcher; each batch it emits is stored as
 * one batched_events row under the app key of the signals.
 */
class BatchedEventDatabaseWrapper private constructor(context: Context) {
    /**
     * The application context is kept because the wrapper lives as long as the process.
     */
    private val database = Room.databaseBuilder(
        context.applicationContext, BatchedEventDatabase::class.java, "batched_events.db"
    ).build()
    private val gson = Gson()
    private val writer = Writer()
    private val batcher = EventBatcher()
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Written on the caller's thread by insert and read on an IO thread by the collector, so it
     * needs volatile.
     */
    @Volatile
    private var appKey = ""

    init {
        scope.launch {
            batcher.batchFlow.collect { onBatchReady(appKey, it) }
        }
    }

    fun insert(appKey: String, signal: HoneycombSignal) {
        this.appKey = appKey
        batcher.addEvent(signal)
    }

    fun database(): BatchedEventDatabase = database

    fun gson(): Gson = gson

    fun writer(): Writer = writer

    /** Runs storage jobs. */
    class Writer {
        suspend fun save(job: BatchJob): JobResult = job.doJob()
    }

    companion object {
        @Volatile
        private var instance: BatchedEventDatabaseWrapper? = null

        fun getInstance(context: Context): BatchedEventDatabaseWrapper =
            instance ?: synchronized(this) {
                instance ?: BatchedEventDatabaseWrapper(context).also { instance = it }
            }
    }
}
