package com.zalsavan.observability.events;

import java.util.Optional;

/**
 * The event context of the agent running on the current thread. {@link #run} sets it for the
 * duration of a task and restores the previous one afterwards.
 */
public final class AgentContext {

    private static final ThreadLocal<EventContext> CURRENT = new ThreadLocal<>();

    private AgentContext() {}

    /** The current thread's context; empty outside {@link #run}. */
    public static Optional<EventContext> currentOptional() {
        return Optional.ofNullable(CURRENT.get());
    }

    /** Runs {@code task} with {@code context} as the current thread's context. */
    public static void run(EventContext context, Runnable task) {
        EventContext outer = CURRENT.get();
        CURRENT.set(context);
        try {
            task.run();
        } finally {
            if (outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(outer);
            }
        }
    }
}
