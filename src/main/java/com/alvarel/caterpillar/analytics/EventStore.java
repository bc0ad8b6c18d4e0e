/*
 * Contract for recording an event, with a continuation parameter in the suspend-function shape and
 * a Unit result.
 */
package com.alvarel.caterpillar.analytics;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface EventStore {
    Unit track(@NotNull String event,
               @NotNull Event eventId,
               @NotNull Continuation appKey);
}
