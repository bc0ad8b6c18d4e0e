/*
 * Shared prepared UPDATE that raises retry_count by one and forces status to 1. Only updated_at
 * and id are bound, in that order.
 */
package com.alvarel.caterpillar.analytics;

import androidx.room.SharedSQLiteStatement;

import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabase;

public final class BatchedEventIncrementRetryQuery extends SharedSQLiteStatement {
    @Override
    public String createQuery() {
        return "UPDATE batched_events SET retry_count = retry_count + 1,status = 1,updated_at=? WHERE id = ?";
    }

    public BatchedEventIncrementRetryQuery(BatchedEventDatabase database) {
        super(database);
    }
}
