package com.alvarel.caterpillar.analytics.implementation.room

import androidx.room.RoomDatabase
import com.alvarel.caterpillar.analytics.BatchedEventDao

/**
 * Room database of the stored event batches: one table, batched_events.
 */
abstract class BatchedEventDatabase : RoomDatabase() {
    abstract fun eventDao(): BatchedEventDao
}
