/*
 * Room deletion adapter that removes one batched_events row, matched only by the record's id.
 */
package com.alvarel.caterpillar.analytics;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabase;

public final class BatchedEventDeletionAdapter extends EntityDeletionOrUpdateAdapter {
    @Override
    public String createQuery() {
        return "DELETE FROM `batched_events` WHERE `id` = ?";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object entity) {
        // Only the id is bound; no other field has to match, so a stale copy of a record still
        // deletes its row.
        statement.bindLong(1, ((BatchedEventRecord) entity).getId());
    }

    public BatchedEventDeletionAdapter(BatchedEventDatabase database) {
        super(database);
    }
}
