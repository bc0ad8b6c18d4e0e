/*
 * Room insertion adapter that writes a BatchedEventRecord as one row of batched_events, converting
 * its status to an integer through the DAO's shared codec.
 */
package com.alvarel.caterpillar.analytics;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabase;

public final class BatchedEventInsertionAdapter extends EntityInsertionAdapter {
    @Override
    public String createQuery() {
        // OR ABORT makes a constraint conflict fail the statement with an exception. nullif stores
        // an id of 0 as NULL; any other id is inserted as given.
        return "INSERT OR ABORT INTO `batched_events` (`app_key`,`payload`,`status`,`created_at`,`updated_at`,`retry_count`,`id`) VALUES (?,?,?,?,?,?,nullif(?, 0))";
    }

    @Override
    public void bind(SupportSQLiteStatement statement, Object item) {
        BatchedEventRecord entity = (BatchedEventRecord) item;
        // Null app_key and payload values are bound as SQL NULL, since bindString is not used for
        // nulls.
        if (entity.getAppKey() == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, entity.getAppKey());
        }

        if (entity.getPayload() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, entity.getPayload());
        }

        // The codec is fetched through the DAO on each bind, so this adapter must be created with
        // the same DAO that owns the converter.
        BatchedEventRecord.StatusCodec converter = BatchedEventDaoImpl.getConverter(this.dao);
        BatchedEventRecord.Status status = entity.getStatus();

        long statusCode = converter.toOrdinal(status);
        statement.bindLong(3, statusCode);
        statement.bindLong(4, entity.getCreatedAt());
        statement.bindLong(5, entity.getUpdatedAt());
        statement.bindLong(6, entity.getRetryCount());
        // Bound last to match the final placeholder, which sits inside nullif.
        statement.bindLong(7, entity.getId());
    }

    public BatchedEventInsertionAdapter(
            BatchedEventDaoImpl dao, BatchedEventDatabase database) {
        super(database);
        this.dao = dao;
    }

    public final BatchedEventDaoImpl dao;
}
