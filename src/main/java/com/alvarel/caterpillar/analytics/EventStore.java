/*
 * Contract for recording an event, in the suspend-function shape: the continuation receives Unit.
 */
package com.alvarel.caterpillar.analytics;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface EventStore {
    Object insertEvent(@NotNull String source,
                       @NotNull HoneycombSignal signal,
                       @NotNull Continuation<? super Unit> $completion);
}
