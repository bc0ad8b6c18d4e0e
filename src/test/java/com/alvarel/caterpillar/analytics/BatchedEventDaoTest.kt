/*
 * Checks the batched_events queries against an in-memory Room database, one per test instance.
 * Rows are inserted at times relative to now.
 */
package com.alvarel.caterpillar.analytics

import androidx.room.Room
import com.alvarel.caterpillar.analytics.BatchedEventRecord.Status
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The queries of the batched_events table. */
@RunWith(RobolectricTestRunner::class)
class BatchedEventDaoTest {
    private val dao = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), BatchedEventDatabase::class.java)
        .build().eventDao()
    private val now = System.currentTimeMillis()

    private fun insert(payload: String, status: Status, createdAt: Long, updatedAt: Long = createdAt, retries: Int = 0) =
        runBlocking { dao.insert(BatchedEventRecord("app", payload, status, createdAt, updatedAt, retries)) }

    private fun next(at: Long = now) = runBlocking { dao.getNextEvent(at) }

    @Test
    fun nextDueRowIsTheOldestNotClaimedOrClaimedOverFiveSecondsAgo() {
        insert("claimed just now", Status.CLAIMED, now - 9000, updatedAt = now - 1000)
        insert("failed", Status.FAILED, now - 3000)
        insert("claimed long ago", Status.CLAIMED, now - 2000, updatedAt = now - 6000)
        insert("created", Status.CREATED, now - 1000)

        // Takes and deletes due rows until none is left, oldest created first. It skips the row
        // claimed one second ago, even though that row is the oldest.
        val order = generateSequence { next()?.also { runBlocking { dao.delete(it) } } }.map { it.payload }.toList()
        assertEquals(listOf("failed", "claimed long ago", "created"), order)
        // Its claim is then 5001 ms old, past five seconds, so it is due.
        assertEquals("claimed just now", next(now + 4001)?.payload)
    }

    @Test
    fun claimingAndRetryingUpdateTheRow() {
        insert("batch", Status.CREATED, now - 1000)
        val id = next()!!.id
        // Claiming stamps updatedAt with now, so the row stays hidden until five seconds later.
        runBlocking { dao.updateStatus(id, now) }
        assertNull(next())
        assertEquals(Status.CLAIMED, next(now + 5001)!!.status)

        runBlocking { dao.incrementRetryCount(id, now + 6000) }
        val retried = next()!!
        // Incrementing the retry count marks the row FAILED, counts one retry and restamps it, and
        // a failed row is due at once.
        assertEquals(listOf<Any>(Status.FAILED, 1, now + 6000), listOf(retried.status, retried.retryCount, retried.updatedAt))
    }

    @Test
    fun purgeRemovesStaleRowsAndRowsPastTenRetries() {
        insert("stale", Status.CREATED, now - 10_000)
        insert("ten retries", Status.FAILED, now, retries = 10)
        insert("eleven retries", Status.FAILED, now, retries = 11)
        // Rows created before the cutoff go, as do rows over ten retries; a row with exactly ten
        // is kept.
        runBlocking { dao.deleteStaleEvents(now - 5000) }

        assertEquals("ten retries", next()?.payload)
        runBlocking { dao.delete(next()!!) }
        assertNull(next())
    }
}
