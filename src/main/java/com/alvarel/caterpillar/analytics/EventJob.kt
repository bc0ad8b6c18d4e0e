package com.alvarel.caterpillar.analytics

/**
 * A job that sends something and reports how it went.
 */
interface EventJob {
    suspend fun execute(): JobResult
}
