package com.zalsavan.observability.events;

/**
 * Who an event belongs to: the agent and the session it was recorded under (null when
 * unknown). {@link #empty()} is the context of events recorded outside any agent.
 */
public record EventContext(String agentId, String sessionId) {

    private static final EventContext EMPTY = new EventContext(null, null);

    public static EventContext empty() {
        return EMPTY;
    }
}
