/*
 * Room-backed implementation of BatchedEventDao. Each write wraps a small Callable (insert,
 * delete, status update, retry increment, purge) and hands it to CoroutinesRoom.execute with
 * inTransaction true. The single read, getNextEvent, builds its query inline and maps at most one
 * row into a BatchedEventRecord. The database, the prepared statements and the status codec are
 * created once in the constructor and shared by every call. The static getters let the separate
 * Callable classes reach these fields.
 */
package com.alvarel.caterpillar.analytics;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabase;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class BatchedEventDaoImpl implements BatchedEventDao {
    @Override
    public final Object incrementRetryCount(int id, long updatedAt,  Continuation<? super Unit> $completion) {
        // The callable takes updatedAt before id, the reverse of this method's own parameter
        // order.
        return CoroutinesRoom.execute(this.database,  true,  (new IncrementRetryCallable(this, updatedAt, id)),  $completion);
    }

    @Override
    public final Object updateStatus(int id,  long updatedAt,  Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.database, true,  (new UpdateStatusCallable(this,  updatedAt, id)),  $completion);
    }

    @Override
    public final Object getNextEvent(long now,  Continuation<? super BatchedEventRecord> $completion) {
        // The window is inclusive of every status other than 2; a status-2 row comes back only
        // once now minus its updated_at exceeds 5000, for example now 20000 with updated_at 14000
        // (6000 > 5000). Rows are taken oldest-created first, one at a time.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * from batched_events where ( status != 2 or (status == 2 AND (? - updated_at)>5000)) order by created_at ASC LIMIT 1",  1);
        statement.bindLong(1, now);

        // Passed to CoroutinesRoom.execute so that cancelling the calling coroutine can cancel the
        // running SQLite query. This read runs outside a transaction.
        final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, false, cancellationSignal,  (new Callable() {
            @Override
            public Object call() {
                // Runs the bound query directly on the database without copying the cursor.
                Cursor _cursor = DBUtil.query(BatchedEventDaoImpl.getDatabase(BatchedEventDaoImpl.this), statement,  false, null);
                try {
                    // Columns are looked up by name, so this mapping does not depend on column
                    // order in the table; a missing column throws here.
                    int _cursorIndexOfAppKey = CursorUtil.getColumnIndexOrThrow(_cursor, "app_key");
                    int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
                    int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
                    int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
                    int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retry_count");
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    Object result;
                    // Only the first row is read, which matches LIMIT 1; an empty result leaves
                    // result null, so callers get null when nothing is due.
                    if (_cursor.moveToFirst()) {
                        String appKey;
                        if (_cursor.isNull(_cursorIndexOfAppKey)) {
                            appKey = null;
                        } else {
                            appKey = _cursor.getString(_cursorIndexOfAppKey);
                        }

                        String payload;
                        if (_cursor.isNull(_cursorIndexOfPayload)) {
                            payload = null;
                        } else {
                            payload = _cursor.getString(_cursorIndexOfPayload);
                        }

                        // The stored integer becomes an enum through the shared codec, the reverse
                        // of toOrdinal in the insertion adapter.
                        BatchedEventRecord.Status status = (BatchedEventDaoImpl.getConverter(BatchedEventDaoImpl.this))
                                .fromOrdinal(_cursor.getInt(_cursorIndexOfStatus));
                        long createdAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        long updatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
                        int retryCount = _cursor.getInt(_cursorIndexOfRetryCount);
                        int id = _cursor.getInt(_cursorIndexOfId);
                        result = new BatchedEventRecord(
                                appKey, payload, status, createdAt, updatedAt, retryCount, id);
                    } else {
                        result = null;
                    }

                    return result;
                } finally {
                    // Runs on every path, including a mapping exception. The statement is released
                    // only after the query has run, so the query must not be reused after this.
                    _cursor.close();
                    statement.release();
                }
            }
        }),  $completion);
    }

    @Override
    public final Object insert(BatchedEventRecord event,  Continuation<? super Unit> $completion) {
        // Insert, delete and purge all run as writes in a transaction; each returns Unit through
        // the continuation.
        return CoroutinesRoom.execute(this.database, true,  (new InsertEventCallable(this, event)),  $completion);
    }

    @Override
    public final Object delete(BatchedEventRecord event,  Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.database, true,  (new DeleteEventCallable(this, event)),  $completion);
    }

    @Override
    public final Object deleteStaleEvents(long createdBefore,  Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(this.database,true, (new DeleteOldEventsCallable(this, createdBefore)), $completion);
    }

    /**
     * The prepared-statement helpers below are built once per DAO and shared, so each callable
     * acquires a statement and must release it when done.
     */
    public final RoomDatabase database;
    public final BatchedEventInsertionAdapter insertionAdapter;
    public final BatchedEventDeletionAdapter deletionAdapter;
    public final BatchedEventStatusUpdateQuery statusUpdateQuery;
    public final BatchedEventDeleteOldQuery deleteOldQuery;
    public final BatchedEventIncrementRetryQuery incrementRetryQuery;

    /**
     * The converter is assigned before the insertion adapter, which reads it through getConverter
     * each time it binds a row.
     */
    public BatchedEventDaoImpl(BatchedEventDatabase database) {
        this.database = database;
        this.converter = BatchedEventRecord.StatusCodec.INSTANCE;
        this.insertionAdapter = new BatchedEventInsertionAdapter(this, database);
        this.deletionAdapter = new BatchedEventDeletionAdapter(database);
        this.statusUpdateQuery = new BatchedEventStatusUpdateQuery(database);
        this.deleteOldQuery = new BatchedEventDeleteOldQuery(database);
        this.incrementRetryQuery = new BatchedEventIncrementRetryQuery(database);
    }

    /**
     * Static accessors take the DAO explicitly so the standalone Callable classes can reach its
     * fields.
     */
    public static BatchedEventRecord.StatusCodec getConverter(BatchedEventDaoImpl $this) {
        return $this.converter;
    }
    public static RoomDatabase getDatabase(BatchedEventDaoImpl $this) {
        return $this.database;
    }
    public static BatchedEventInsertionAdapter getInsertionAdapter(BatchedEventDaoImpl $this) {
        return $this.insertionAdapter;
    }
    public static BatchedEventDeletionAdapter getDeletionAdapter(BatchedEventDaoImpl $this) {
        return $this.deletionAdapter;
    }
    public static BatchedEventStatusUpdateQuery getStatusUpdateQuery(BatchedEventDaoImpl $this) {
        return $this.statusUpdateQuery;
    }
    public static BatchedEventDeleteOldQuery getDeleteOldQuery(BatchedEventDaoImpl $this) {
        return $this.deleteOldQuery;
    }
    public static BatchedEventIncrementRetryQuery getIncrementRetryQuery(BatchedEventDaoImpl $this) {
        return $this.incrementRetryQuery;
    }

    public final BatchedEventRecord.StatusCodec converter;
}
