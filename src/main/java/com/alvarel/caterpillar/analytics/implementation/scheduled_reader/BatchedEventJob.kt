package com.alvarel.caterpillar.analytics.implementation.scheduled_reader

import com.alvarel.caterpillar.analytics.AppendBatchRequest
import com.alvarel.caterpillar.analytics.BatchedEventDao
import com.alvarel.caterpillar.analytics.BatchedEventRecord
import com.alvarel.caterpillar.analytics.EventRepository
import com.alvarel.caterpillar.analytics.HoneycombSignal
import com.alvarel.caterpillar.analytics.JobResult
import com.alvarel.caterpillar.analytics.SessionInfo
import com.alvarel.caterpillar.analytics.WorkerTask
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.util.UUID

/**
 * Sends one stored batch with its session's device, geo and app: the row is claimed first, deleted
 * once sent, and its retry count raised when the send fails.
 */
class BatchedEventJob(
    private val record: BatchedEventRecord,
    private val dao: BatchedEventDao,
    private val sessionInfo: SessionInfo,
    private val repo: EventRepository
) : WorkerTask {
    private companion object {
        // Whole numbers in the stored parameters stay whole when the events are sent on.
        val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    }

    override suspend fun next(): JobResult {
        dao.updateStatus(record.id, System.currentTimeMillis())
        val events = gson.fromJson(record.payload, Array<HoneycombSignal>::class.java).toList()
        val jobId = UUID.randomUUID().toString()
        val request = AppendBatchRequest(
            jobId, events, sessionInfo.deviceLog, sessionInfo.geoLog, sessionInfo.appInfo
        )
        val result = repo.sendPayload(record.appKey.orEmpty(), jobId, request)
        if (result is JobResult.Success) {
            dao.delete(record)
        } else {
            dao.incrementRetryCount(record.id, System.currentTimeMillis())
        }
        return result
    }
}
