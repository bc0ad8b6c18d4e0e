package com.alvarel.caterpillar.analytics

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

class BatchEventCollector(
    private val batcher: EventBatcher
) : FlowCollector<Event> {
    override suspend fun emit(value: Event) {
        addEvent(value)
    }

    suspend fun addEvent(event: Event) {
        // Holding the batcher's mutex keeps adds from racing with other code that locks it on the
        // shared list.
        batcher.mutex.withLock {
            batcher.events.add(event)
        }
    }
}
