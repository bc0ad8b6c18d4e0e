package com.alvarel.caterpillar.analytics

import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabaseWrapper

private suspend fun BatchedEventDatabaseWrapper.onBatchReady(
    appKey: String,
    records: List<HoneyCombSignal>
) {
    // Every record in one call is saved through a single SaveEventBatchJob under the same appKey.
    writer()
        .save(SaveEventBatchJob(database(), gson(), appKey, records))
}
