/*
 * Gathers signals one by one into the batcher's pending list, holding the batcher's mutex so
 * concurrent adds stay serialized.
 */
package com.alvarel.caterpillar.analytics

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

class BatchEventCollector(
    private val batcher: EventBatcher
) : FlowCollector<HoneycombSignal> {
    /**
     * Lets a flow be collected straight into the pending batch.
     */
    override suspend fun emit(value: HoneycombSignal) {
        addEvent(value)
    }

    suspend fun addEvent(event: HoneycombSignal) {
        batcher.mutex.withLock {
            batcher.pendingEvents.add(event)
        }
    }
}
