/*
 * Contract for holding a single session id: check whether one is set, read it, replace it, or
 * clear it.
 */
package com.alvarel.caterpillar.analytics;

import org.jetbrains.annotations.NotNull;

public interface SessionStore {
    boolean hasSession();

    @NotNull
    String getSessionId();

    void setSessionId(@NotNull String sessionId);

    void clear();
}
