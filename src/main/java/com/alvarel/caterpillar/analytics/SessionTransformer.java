/*
 * Contract for combining the user properties, event parameters and default parameters of an event
 * into one insertion-ordered payload map.
 */
package com.alvarel.caterpillar.analytics;

import android.os.Bundle;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

public interface SessionTransformer {
    @NotNull
    LinkedHashMap buildPayload(@NotNull Bundle userProps,
                        @NotNull Bundle eventProps,
                        @NotNull Bundle defaultParams);
}
