/*
 * Groups analytics signals into lists and publishes each list on a shared flow. addEvent pushes
 * events into an unbounded channel. Two coroutines started in init read from that channel: one
 * passes events to a BatchEventCollector, and the other adds them to the pending list under the
 * mutex. That list is flushed when it reaches maxBatchSize or when a wait times out.
 */
package com.alvarel.caterpillar.analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EventBatcher(
    private val flushIntervalMs: Long = 3000,
    val maxBatchSize: Int = 10,
) {
    private val scope = CoroutineScope(Dispatchers.Default)
    internal val mutex = Mutex()

    internal var pendingEvents = arrayListOf<HoneycombSignal>()
    /**
     * With a replay of 1 and 10 extra slots, emit suspends only once a subscriber has 11 batches
     * unread.
     */
    private val batchChannel = MutableSharedFlow<List<HoneycombSignal>>(1, 10)
    val batchFlow: MutableSharedFlow<List<HoneycombSignal>> = batchChannel

    private val eventChannel = Channel<HoneycombSignal>(Channel.UNLIMITED)
    var sessionId: String = ""

    init {
        scope.launch {
            collectEvents()
        }

        scope.launch {
            timedFlushLoop()
        }
    }

    fun addEvent(event: HoneycombSignal) {
        // Launching keeps addEvent non-suspending. Launches on the multi-threaded Default
        // dispatcher can reach the channel in any order.
        scope.launch {
            eventChannel.send(event)
        }
    }

    private fun flush() {
        if(pendingEvents.isNotEmpty()) {
            // Callers hold the mutex. Swapping in a new list means the emitted batch is never
            // changed by later additions.
            val batchedEvents = pendingEvents
            pendingEvents = arrayListOf()
            scope.launch {
                batchChannel.emit(batchedEvents)
            }
        }
    }

    private suspend fun collectEvents() {
        // This reader competes with timedFlushLoop for the same channel, and each event goes to
        // only one of the two.
        eventChannel.consumeAsFlow().collect(BatchEventCollector(this))
    }

    private suspend fun addEventAndFlush(event: HoneycombSignal) = mutex.withLock {
        pendingEvents.add(event)
        // With the default of 10, the tenth pending event flushes all ten.
        if(pendingEvents.size >= maxBatchSize) {
            flush()
        }
        // Returning true keeps the select loop in timedFlushLoop running.
        true
    }

    private suspend fun timedFlush() = mutex.withLock {
        flush()
        true
    }

    // Buffers incoming events and flushes the pending batch whenever
    // no event arrives within the flush interval.
    private suspend fun timedFlushLoop() {
        do {
            val shouldContinue =
                    select<Boolean> {
                        eventChannel.onReceive {
                            addEventAndFlush(it)
                        }
                        // Each pass of the loop starts a new 3000 ms timeout by default, so an
                        // event received by this select restarts the wait.
                        onTimeout(flushIntervalMs) {
                            timedFlush()
                        }
                    }
        } while(shouldContinue)
    }
}
