/*
 * Shared prepared DELETE that drops a row when either of its two conditions holds: created before
 * the given time, or retry_count above the given limit.
 */
package com.alvarel.caterpillar.analytics;

import androidx.room.SharedSQLiteStatement;

import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabase;

public final class BatchedEventDeleteOldQuery extends SharedSQLiteStatement {
    @Override
    public String createQuery() {
        return "DELETE FROM batched_events WHERE created_at < ? or retry_count > ?";
    }

    public BatchedEventDeleteOldQuery(BatchedEventDatabase database) {
        super(database);
    }
}
