/*
 * Contract for one step of work that completes with a JobResult through a continuation.
 */
package com.alvarel.caterpillar.analytics;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public interface WorkerTask {

        Object next(@NotNull Continuation<? super JobResult> $completion);
}
