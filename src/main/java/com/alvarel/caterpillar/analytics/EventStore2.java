/*
 * Contract for storing and fetching events in the suspend-function shape. The last parameter of
 * each method is the continuation that receives the result.
 */
package com.alvarel.caterpillar.analytics;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface EventStore2 {
    Object saveEvent(@NotNull String eventId,
                     @NotNull AppendBatchRequestV0 appKey,
                     @NotNull Continuation<? super WorkResult> data);

    /**
     * Unlike saveEvent, this method's continuation parameter is a ProcessEventContinuation rather
     * than a generic Continuation.
     */
    Object fetchEvents(@NotNull String appKey,
                       @NotNull String daemonSession,
                       @NotNull AppendBatchRequest baseDelay,
                       @NotNull ProcessEventContinuation sessionId);
}
