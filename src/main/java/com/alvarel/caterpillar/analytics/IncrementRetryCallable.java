/*
 * Room write task, run by BatchedEventDaoImpl.incrementRetryCount, that adds one to an event's
 * retry_count, sets its status to 1 and stamps updated_at, all in one transaction.
 */
package com.alvarel.caterpillar.analytics;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class IncrementRetryCallable implements Callable {
    @Override
    public final Object call() {
        // The statement is borrowed from the shared query and bound before the transaction begins.
        // Index 1 is updated_at and index 2 is id, in the order of the UPDATE's placeholders.
        SupportSQLiteStatement _stmt = BatchedEventDaoImpl.getIncrementRetryQuery(this.dao).acquire();
        _stmt.bindLong(1, this.updatedAt);
        _stmt.bindLong(2, this.id);

        BatchedEventDaoImpl.getDatabase(this.dao).beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            BatchedEventDaoImpl.getDatabase(this.dao).setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            // If executeUpdateDelete threw, setTransactionSuccessful was never reached, so ending
            // the transaction rolls it back. The borrowed statement goes back to the shared query
            // on both paths.
            BatchedEventDaoImpl.getDatabase(this.dao).endTransaction();
            BatchedEventDaoImpl.getIncrementRetryQuery(this.dao).release(_stmt);
        }
    }

    public IncrementRetryCallable(
            BatchedEventDaoImpl dao,
            long updatedAt,
            int id) {
        this.dao = dao;
        this.updatedAt = updatedAt;
        this.id = id;
    }

    public final BatchedEventDaoImpl dao;
    public final long updatedAt;
    public final int id;
}
