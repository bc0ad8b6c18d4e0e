/*
 * Shared prepared UPDATE that sets status and updated_at for one id. It binds in the order status,
 * updated_at, id, as UpdateStatusCallable does.
 */
package com.alvarel.caterpillar.analytics;

import androidx.room.SharedSQLiteStatement;

import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabase;

public final class BatchedEventStatusUpdateQuery extends SharedSQLiteStatement {
    @Override
    public String createQuery() {
        return "UPDATE batched_events SET status = ?, updated_at = ? WHERE id = ?";
    }

    public BatchedEventStatusUpdateQuery(BatchedEventDatabase database) {
        super(database);
    }
}
