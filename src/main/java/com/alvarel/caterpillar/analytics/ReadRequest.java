/*
 * Static helper that calls next on the given WorkerTask with the given continuation and returns
 * its result unchanged.
 */
package com.alvarel.caterpillar.analytics;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public final class ReadRequest {

    public static Object next(@NotNull WorkerTask $this, @NotNull Continuation $completion) {
        return $this.next($completion);
    }
}
