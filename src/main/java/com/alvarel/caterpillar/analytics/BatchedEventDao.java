/*
 * Declares the asynchronous storage operations for queued batched events: insert, mark as status
 * 2, count a retry, delete one row, fetch the next row to work on, and purge old rows. Each method
 * takes a continuation and returns an Object in the Kotlin suspend-function shape, so it yields
 * either the result or a suspension marker. The timestamps passed in drive the fetch window and
 * the purge cutoff.
 */
package com.alvarel.caterpillar.analytics;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface BatchedEventDao {

    /**
     * Shortcut forms that pass System.currentTimeMillis() as the timestamp and forward to the full
     * method on the given instance. The fetch window and the stored updated_at values are
     * therefore measured on the same wall clock.
     */
    final class DefaultImpls {
        public static Object getNextEvent(BatchedEventDao $this, Continuation $completion) {

            return $this.getNextEvent(System.currentTimeMillis(), $completion);
        }

        public static Object incrementRetryCount(BatchedEventDao $this, int id, Continuation<? super Unit> $completion) {
            return $this.incrementRetryCount(id, System.currentTimeMillis(), $completion);
        }

        public static Object updateStatus(BatchedEventDao $this, int id, Continuation<? super Unit> $completion) {
            return $this.updateStatus(id, System.currentTimeMillis(), $completion);
        }
    }

    Object insert(@NotNull BatchedEventRecord record, @NotNull Continuation<? super Unit> $completion);

    Object updateStatus(int id, long updatedAt, @NotNull Continuation<? super Unit> $completion);

    Object incrementRetryCount(int id, long updatedAt, @NotNull Continuation<? super Unit> $completion);

    Object delete(@NotNull BatchedEventRecord record, @NotNull Continuation<? super Unit> $completion);

    // Oldest event that is not in status 2, or has been in status 2 for more than 5 seconds
    Object getNextEvent(long now, @NotNull Continuation<? super BatchedEventRecord> $completion);

    /**
     * Removes rows created before createdBefore. In BatchedEventDaoImpl the same statement also
     * removes rows whose retry_count is above 10.
     */
    Object deleteStaleEvents(long createdBefore, @NotNull Continuation<? super Unit> $completion);
 }
