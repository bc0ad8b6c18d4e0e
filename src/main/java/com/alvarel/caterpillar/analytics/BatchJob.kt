package com.alvarel.caterpillar.analytics

/**
 * A job that stores a batch of events.
 */
interface BatchJob {
    suspend fun doJob(): JobResult
}
