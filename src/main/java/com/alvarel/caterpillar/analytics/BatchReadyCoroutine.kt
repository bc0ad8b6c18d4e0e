/*
 * Passes one app key's batch of signals to the wrapper's writer as a save job.
 */
package com.alvarel.caterpillar.analytics

import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabaseWrapper

internal suspend fun BatchedEventDatabaseWrapper.onBatchReady(
    appKey: String,
    records: List<HoneycombSignal>
) {
    writer()
        .save(SaveEventBatchJob(database(), gson(), appKey, records))
}
