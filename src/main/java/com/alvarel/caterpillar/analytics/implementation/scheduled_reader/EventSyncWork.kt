package com.alvarel.caterpillar.analytics.implementation.scheduled_reader

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.alvarel.caterpillar.analytics.EventHealthReportJob
import com.alvarel.caterpillar.analytics.EventRepository
import com.alvarel.caterpillar.analytics.JobResult
import com.alvarel.caterpillar.analytics.SessionInfo
import com.alvarel.caterpillar.analytics.WorkerManager
import com.alvarel.caterpillar.analytics.createBatchedEventJob
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabaseWrapper
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel

/**
 * The sync request: purges stale rows, then sends each due row, one job at a time, and reports
 * every finished job. It ends when no row is due, or when the next due row already failed in this
 * run; such a row comes back when the work is retried.
 */
class EventSyncWork(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        private val STALE_AFTER_MS = TimeUnit.DAYS.toMillis(7)
    }

    override suspend fun doWork(): Result {
        val sessionInfo = Gson().fromJson(inputData.getString("session_details"), SessionInfo::class.java)
        val dao = BatchedEventDatabaseWrapper.getInstance(applicationContext).database().eventDao()
        dao.deleteStaleEvents(System.currentTimeMillis() - STALE_AFTER_MS)

        val jobScope = CoroutineScope(Dispatchers.IO)
        val results = Channel<JobResult>(Channel.UNLIMITED)
        val workers = WorkerManager(jobScope, 1, results)
        val tried = HashSet<Int>()
        var failed = false
        try {
            while (true) {
                val record = dao.getNextEvent(System.currentTimeMillis()) ?: break
                if (!tried.add(record.id)) break
                val started = System.currentTimeMillis()
                workers.enqueue(record.createBatchedEventJob(dao, sessionInfo))
                val result = results.receive()
                failed = failed || result is JobResult.Failure
                EventHealthReportJob(
                    EventRepository.Factory.getInstance(), result.jobId,
                    System.currentTimeMillis() - started, result
                ).execute()
            }
        } finally {
            jobScope.cancel()
        }
        return if (failed) Result.retry() else Result.success()
    }
}
