package com.zalsavan.llm.resilience;

import java.time.Duration;
import java.time.Instant;

/**
 * Exception thrown when a circuit breaker is in the OPEN state.
 *
 * <p>This indicates that the LLM provider has exceeded the failure threshold
 * and is temporarily marked as unhealthy. No requests should be sent to this
 * provider until the circuit breaker transitions to HALF_OPEN (after the
 * configured recovery timeout).</p>
 *
 * <p>Callers should catch this exception and try alternative providers,
 * or wait before retrying.</p>
 *
 * <h3>Example Usage:</h3>
 * <pre>{@code
 * try {
 *     ChatResponse response = breakerClient.chat(prompt);
 * } catch (CircuitOpenException e) {
 *     logger.warn("Circuit open for {}, failing over to backup",
 *         e.getModel());
 *     ChatResponse response = backupClient.chat(prompt);
 * }
 * }</pre>
 */
public class CircuitOpenException extends RuntimeException {

    private final String model;
    private final int failureCount;
    private final Duration recoveryTimeout;
    private final Instant openedAt;

    /**
     * Creates a CircuitOpenException with no cause.
     *
     * @param model the model identifier that is failing
     * @param failureCount the number of consecutive failures that triggered the circuit
     * @param recoveryTimeout how long the circuit stays open before trying HALF_OPEN
     * @param openedAt when the circuit opened
     */
    public CircuitOpenException(String model, int failureCount,
                                Duration recoveryTimeout, Instant openedAt) {
        // The message is formatted once, at construction, so its seconds figure goes stale, while
        // getRemainingRecoveryTime recomputes at call time. The helper is static because it runs
        // before the object exists.
        super(String.format(
            "Circuit breaker is OPEN for %s (after %d failures). Recovery in %ds.",
            model, failureCount, remainingSeconds(recoveryTimeout, openedAt)
        ));
        this.model = model;
        this.failureCount = failureCount;
        this.recoveryTimeout = recoveryTimeout;
        this.openedAt = openedAt;
    }

    /** Returns the model identifier that is failing. */
    public String getModel() {
        return model;
    }

    /** Returns the number of consecutive failures that opened the circuit. */
    public int getFailureCount() {
        return failureCount;
    }

    /** Returns the configured recovery timeout. */
    public Duration getRecoveryTimeout() {
        return recoveryTimeout;
    }

    /** Returns when the circuit was opened. */
    public Instant getOpenedAt() {
        return openedAt;
    }

    /** Returns the remaining time until the circuit will transition to HALF_OPEN. */
    public Duration getRemainingRecoveryTime() {
        // A null openedAt, from a circuit seen OPEN before its opening time was written, reports
        // the whole timeout.
        if (openedAt == null) {
            return recoveryTimeout;
        }
        Instant recoveryAt = openedAt.plus(recoveryTimeout);
        Duration remaining = Duration.between(Instant.now(), recoveryAt);
        // Clamped so that a passed deadline reads as zero rather than negative.
        return remaining.isNegative() ? Duration.ZERO : remaining;
    }

    private static long remainingSeconds(Duration timeout, Instant opened) {
        if (opened == null) {
            return timeout.getSeconds();
        }
        Instant recoveryAt = opened.plus(timeout);
        Duration remaining = Duration.between(Instant.now(), recoveryAt);
        // getSeconds truncates: 29.9 s left prints as 29s, and anything under a second prints as
        // 0s.
        return remaining.isNegative() ? 0 : remaining.getSeconds();
    }
}
