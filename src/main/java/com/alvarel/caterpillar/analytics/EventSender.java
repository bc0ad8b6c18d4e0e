/*
 * Contract for sending events (a job report) and payloads (a stored batch) in the suspend-function
 * shape. The last parameter of each method is the continuation that receives the result.
 */
package com.alvarel.caterpillar.analytics;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface EventSender {
    Object sendEvent(@NotNull String jobId,
                     @NotNull AppendBatchRequestV0 envelope,
                     @NotNull Continuation<? super JobResult> $completion);

    Object sendPayload(@NotNull String appKey,
                       @NotNull String jobId,
                       @NotNull AppendBatchRequest payload,
                       @NotNull Continuation<? super JobResult> $completion);
}
