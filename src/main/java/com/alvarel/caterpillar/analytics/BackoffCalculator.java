/*
 * Returns 2^attemptNumber times baseDelay, plus jitter, truncated to a long; for example,
 * 1000, 3 and 500 give 8000 + 500 = 8500.
 */
package com.alvarel.caterpillar.analytics;

public final class BackoffCalculator {
    public static final long calculate(long baseDelay, int attemptNumber, long jitter) {
        return (long) (Math.pow(2.0, attemptNumber) * baseDelay + jitter);
    }
}
