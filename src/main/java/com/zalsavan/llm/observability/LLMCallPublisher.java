package com.zalsavan.llm.observability;

/**
 * Publishes {@link LLMCallLog} records.
 */
@FunctionalInterface
public interface LLMCallPublisher {

    /**
     * Publishes one {@link LLMCallLog}.
     *
     * @param call the call record to publish
     */
    void publish(LLMCallLog call);

    /**
     * Returns the shared no-op publisher.
     *
     * @return the cached no-op instance
     */
    static LLMCallPublisher noOp() {
        return NOOP;
    }

    /**
     * Interface fields are implicitly public static final, so noOp() always returns this same
     * instance.
     */
    LLMCallPublisher NOOP = call -> { /* intentionally empty */ };
}
