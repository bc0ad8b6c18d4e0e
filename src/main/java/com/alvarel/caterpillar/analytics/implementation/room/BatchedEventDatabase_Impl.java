/*
 * Room implementation of BatchedEventDatabase: creates the batched_events table with the columns
 * that the DAO's adapters and queries use, and hands out one BatchedEventDaoImpl.
 */
package com.alvarel.caterpillar.analytics.implementation.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.alvarel.caterpillar.analytics.BatchedEventDao;
import com.alvarel.caterpillar.analytics.BatchedEventDaoImpl;

import java.util.HashMap;

public final class BatchedEventDatabase_Impl extends BatchedEventDatabase {
    /**
     * Written into the Room master table when the tables are created, and passed to RoomOpenHelper
     * as both the identity hash and the legacy hash, which it compares with the stored value when
     * an existing file is opened.
     */
    private static final String IDENTITY_HASH = "6d1f0c9e4a7b3d2e8f5a1c0b9d8e7f61";

    /**
     * Volatile so that the unlocked first check in eventDao sees a fully built DAO.
     */
    private volatile BatchedEventDaoImpl eventDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 1 of this database.
        final SupportSQLiteOpenHelper.Callback openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // id NULL on insert (nullif(?, 0)) takes the next AUTOINCREMENT value.
                db.execSQL("CREATE TABLE IF NOT EXISTS `batched_events` (`app_key` TEXT, `payload` TEXT NOT NULL, `status` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `retry_count` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                // The master table stores the identity hash that later opens are checked against.
                db.execSQL(RoomMasterTable.CREATE_QUERY);
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH));
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `batched_events`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the open database for RoomDatabase and starts change tracking on it;
                // neither works before this runs.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Reports the schema as valid without checking any column, so a mismatched
                // existing table is only found when a query fails.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration helperConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(openCallback)
                .build();
        return config.sqliteOpenHelperFactory.create(helperConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Change tracking for the single batched_events table, with no shadow tables and no views.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "batched_events");
    }

    @Override
    public void clearAllTables() {
        final SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // The delete runs in a transaction, so the table is emptied completely or not at all.
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `batched_events`");
            setTransactionSuccessful();
        } finally {
            // The finally block runs even when the delete throws: the transaction is closed first,
            // then the write-ahead log is checkpointed.
            endTransaction();
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite cannot VACUUM inside a transaction, so the file is compacted only when no
            // outer transaction is still open.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public BatchedEventDao eventDao() {
        // Fast path without the lock once the DAO exists.
        if (eventDao != null) {
            return eventDao;
        }
        synchronized (this) {
            // Rechecked under the lock, so threads that race on the first call share one
            // BatchedEventDaoImpl.
            if (eventDao == null) {
                eventDao = new BatchedEventDaoImpl(this);
            }
            return eventDao;
        }
    }
}
