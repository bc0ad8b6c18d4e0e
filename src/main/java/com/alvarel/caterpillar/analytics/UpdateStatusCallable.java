/*
 * Room write task that sets an event's status to 2 and stamps updated_at. That timestamp starts
 * the 5000 ms window after which getNextEvent returns the event again.
 */
package com.alvarel.caterpillar.analytics;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class UpdateStatusCallable implements Callable {
    @Override
    public final Object call() {
        // Binding follows the UPDATE's placeholders: status, then updated_at, then id. An id with
        // no row changes nothing and still commits.
        SupportSQLiteStatement _stmt = BatchedEventDaoImpl.getStatusUpdateQuery(this.dao).acquire();
        _stmt.bindLong(1, this.status);
        _stmt.bindLong(2, this.updatedAt);
        _stmt.bindLong(3, this.id);

        BatchedEventDaoImpl.getDatabase(this.dao).beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            BatchedEventDaoImpl.getDatabase(this.dao).setTransactionSuccessful();
            return Unit.INSTANCE;
        }

        finally {
            // Rolls back if the update threw, then returns the statement to the shared query on
            // every path.
            BatchedEventDaoImpl.getDatabase(this.dao).endTransaction();
            BatchedEventDaoImpl.getStatusUpdateQuery(this.dao).release(_stmt);
        }
    }

    public UpdateStatusCallable(
            BatchedEventDaoImpl dao,
            long updatedAt,
            int id) {
        this.dao = dao;
        // The status is always set to 2
        this.status = 2;
        this.updatedAt = updatedAt;
        this.id = id;
    }

    public final BatchedEventDaoImpl dao;
    public final int status;
    public final long updatedAt;
    public final int id;
}
