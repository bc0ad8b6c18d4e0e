/*
 * Room write task for deleteStaleEvents: one DELETE removes rows created before createdBefore and
 * also rows with more than maxRetryCount retries.
 */
package com.alvarel.caterpillar.analytics;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class DeleteOldEventsCallable implements Callable {
    @Override
    public final Object call() {
        SupportSQLiteStatement _stmt = BatchedEventDaoImpl.getDeleteOldQuery(this.dao).acquire();
        _stmt.bindLong(1, this.createdBefore);
        // The comparison is strict: with maxRetryCount 10, a row at retry_count 11 is deleted and
        // one at 10 is kept.
        _stmt.bindLong(2, this.maxRetryCount);
        BatchedEventDaoImpl.getDatabase(this.dao).beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            BatchedEventDaoImpl.getDatabase(this.dao).setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            BatchedEventDaoImpl.getDatabase(this.dao).endTransaction();
            BatchedEventDaoImpl.getDeleteOldQuery(this.dao).release(_stmt);
        }
    }

    public DeleteOldEventsCallable(BatchedEventDaoImpl dao, long createdBefore) {
        this.dao = dao;
        this.createdBefore = createdBefore;
        // Fixed here, not taken from the caller, so every purge uses 10.
        this.maxRetryCount = 10;
    }

    public final BatchedEventDaoImpl dao;
    public final long createdBefore;
    public final int maxRetryCount;
}
