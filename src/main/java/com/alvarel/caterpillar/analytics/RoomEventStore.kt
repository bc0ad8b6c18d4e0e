/*
 * EventStore backed by a BatchedEventDatabaseWrapper. Factory gets the wrapper from
 * getInstance(context), and insertEvent passes each source and signal straight to its insert.
 */
package com.alvarel.caterpillar.analytics

import android.content.Context
import com.alvarel.caterpillar.analytics.implementation.room.BatchedEventDatabaseWrapper

class RoomEventStore(
    private val databaseWrap: BatchedEventDatabaseWrapper
): EventStore {
    object Factory {
        fun create(context: Context): RoomEventStore {
            return RoomEventStore(BatchedEventDatabaseWrapper.getInstance(context))
        }
    }

    override suspend fun insertEvent(source: String, signal: HoneycombSignal) {
        databaseWrap.insert(source, signal)
    }
}
