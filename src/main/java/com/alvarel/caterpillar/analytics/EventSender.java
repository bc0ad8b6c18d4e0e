/*
 * Contract for sending events (a job report) and payloads (a stored batch) in the suspend-function
 * shape. The last parameter of each method is the continuation that receives the result.
 */
package com.alvarel.caterpillar.analytics;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface EventStore2 {
    Object sendEvent(@NotNull String eventId,
                     @NotNull AppendBatchRequestV0 appKey,
                     @NotNull Continuation<? super JobResult> data);

    Object sendPayload(@NotNull String appKey,
                       @NotNull String daemonSession,
                       @NotNull AppendBatchRequest baseDelay,
                       @NotNull Continuation<? super JobResult> sessionId);
}
