/*
 * Room write task that deletes one record by id through the DAO's deletion adapter inside a
 * transaction and returns Unit.
 */
package com.alvarel.caterpillar.analytics;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class DeleteEventCallable implements Callable {
    @Override
    public final Object call() {
        BatchedEventDaoImpl.getDatabase(this.dao).beginTransaction();

        try {
            // Deleting an id with no matching row affects zero rows and still commits normally.
            BatchedEventDaoImpl.getDeletionAdapter(this.dao).handle(this.event);
            BatchedEventDaoImpl.getDatabase(this.dao).setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            BatchedEventDaoImpl.getDatabase(this.dao).endTransaction();
        }
    }

    public DeleteEventCallable(BatchedEventDaoImpl dao, BatchedEventRecord event) {
        this.dao = dao;
        this.event = event;
    }

    public final BatchedEventDaoImpl dao;
    public final BatchedEventRecord event;
}
