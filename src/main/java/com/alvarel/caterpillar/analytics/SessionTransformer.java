/*
 * Contract for combining two Bundle sessions and a result Bundle into one insertion-ordered map.
 */
package com.alvarel.caterpillar.analytics;

import android.os.Bundle;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

public interface SessionTransformer {
    @NotNull
    LinkedHashMap buildPayload(@NotNull Bundle daemonSession,
                        @NotNull Bundle remoteSession,
                        @NotNull Bundle result);
}
