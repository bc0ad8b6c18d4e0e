package com.alvarel.caterpillar.analytics

import com.google.gson.Gson
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabase
import java.util.UUID

/**
 * Persists the event batch to the local database and returns a new job id.
 */
class SaveEventBatchJob(
    private val db: BatchedEventDatabase,
    private val gson: Gson,
    private val appKey: String,
    private val list: List<HoneycombSignal>
) : BatchJob {

    override suspend fun doJob(): JobResult {
        // An empty list is still serialized and saved as a record.
        val batchJson = gson.toJson(list)
        db.eventDao().insert(
            BatchedEventRecord(appKey, batchJson)
        )

        // The id is generated after the insert and is not stored in the record, so it cannot be
        // used to look the saved row up.
        val jobId = UUID.randomUUID().toString()

        return JobResult.Success(jobId)
    }
}
