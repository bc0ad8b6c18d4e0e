/*
 * Pushes one fixed list of signals into the batcher's shared batch flow when invoked.
 */
package com.alvarel.caterpillar.analytics

private class BatchEmitter(
    private val batcher: EventBatcher,
    private val payload: List<HoneycombSignal>
) {
    suspend operator fun invoke() {
        batcher.batchFlow.emit(payload)
    }
}
