package com.alvarel.caterpillar.analytics

import android.content.Context
import com.alvarel.caterpillar.analytics.implementation.room.DatabaseWrap

/**
 * Thin adapter that hands each insert to the shared database wrapper.
 */
class RoomEventStore(
    private val databaseWrap: DatabaseWrap
): EventStore {
    object Factory {
        fun create(context: Context): RoomEventStore {
            // The wrapper comes from getInstance, so stores built from any context share it.
            return RoomEventStore(DatabaseWrap.getInstance(context))
        }
    }

    override suspend fun insertEvent(source: String, signal: HoneyCombSignal) {
        databaseWrap.insert(source, signal)
    }
}
