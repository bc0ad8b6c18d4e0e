/*
 * Room write task that inserts one BatchedEventRecord through the DAO's insertion adapter inside a
 * transaction and returns Unit.
 */
package com.alvarel.caterpillar.analytics;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class InsertEventCallable implements Callable {
    @Override
    public final Object call() {
        BatchedEventDaoImpl.getDatabase(this.dao).beginTransaction();

        try {
            // A conflict under INSERT OR ABORT throws here, skipping setTransactionSuccessful, so
            // endTransaction rolls the insert back.
            BatchedEventDaoImpl.getInsertionAdapter(this.dao).insert(this.event);
            BatchedEventDaoImpl.getDatabase(this.dao).setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            BatchedEventDaoImpl.getDatabase(this.dao).endTransaction();
        }
    }

    public InsertEventCallable(BatchedEventDaoImpl dao, BatchedEventRecord event) {
        this.dao = dao;
        this.event = event;
    }

    public final BatchedEventDaoImpl dao;
    public final BatchedEventRecord event;
}
