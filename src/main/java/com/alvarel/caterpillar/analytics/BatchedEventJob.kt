/*
 * Extension that turns this record into a BatchedEventJob, pairing it with the DAO, session info
 * and the shared default EventRepository.
 */
package com.alvarel.caterpillar.analytics

import com.alvarel.caterpillar.analytics.implementation.scheduled_reader.BatchedEventJob

fun BatchedEventRecord.createBatchedEventJob(
    dao: BatchedEventDao,
    sessionInfo: SessionInfo
): BatchedEventJob {
    val repo = EventRepository.Factory.getInstance()
    return BatchedEventJob(this, dao, sessionInfo, repo)
}
