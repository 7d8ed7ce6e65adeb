package com.zalsavan.llm.resilience;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.models.chat.ContentPart;
import com.zalsavan.utils.StreamEnds;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Circuit breaker wrapper for LLM clients.
 *
 * <p>Implements the circuit breaker pattern to prevent cascading failures
 * when an LLM provider is unhealthy. The circuit breaker has three states:</p>
 *
 * <ul>
 *   <li><b>CLOSED</b> - Normal operation. All requests pass through.
 *       Consecutive failures are counted.</li>
 *   <li><b>OPEN</b> - Provider is considered unhealthy. Requests
 *       immediately fail with {@link CircuitOpenException} without calling
 *       the provider. After the recovery timeout, transitions to HALF_OPEN.</li>
 *   <li><b>HALF_OPEN</b> - Lets probe requests through.
 *       If a probe succeeds, the circuit closes. If it fails, the circuit re-opens.</li>
 * </ul>
 *
 * <h3>Configuration Recommendations:</h3>
 * <ul>
 *   <li>failureThreshold: Lower = faster failover but more false positives.
 *       Higher = fewer false positives but slower detection.</li>
 *   <li>recoveryTimeout: Must be long enough for the provider to actually recover.</li>
 * </ul>
 *
 * <p><b>Thread-safe:</b> All state transitions use atomic operations.</p>
 */
public class CircuitBreakerClient implements LLMClient {

    private static final Logger logger = LoggerFactory.getLogger(CircuitBreakerClient.class);

    /** Circuit breaker states. */
    public enum State {
        CLOSED,
        OPEN,
        HALF_OPEN
    }

    private final LLMClient delegate;
    private final int failureThreshold;
    private final Duration recoveryTimeout;

    // Atomic state management
    private final AtomicReference<State> state = new AtomicReference<>(State.CLOSED);
    /**
     * Reset by a success in CLOSED, by the HALF_OPEN to CLOSED switch and by reset(). It keeps
     * rising while OPEN or HALF_OPEN.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Null while CLOSED. It is written just after the switch to OPEN, so a reader can briefly see
     * OPEN with null here.
     */
    private final AtomicReference<Instant> openedAt = new AtomicReference<>();
    /**
     * Includes rejected calls, so totalRequests minus rejectedCount is the number of calls let
     * through.
     */
    private final AtomicLong totalRequests = new AtomicLong(0);
    private final AtomicLong successCount = new AtomicLong(0);
    private final AtomicLong failureCount = new AtomicLong(0);
    private final AtomicLong rejectedCount = new AtomicLong(0);
    private final AtomicLong stateTransitions = new AtomicLong(0);

    private CircuitBreakerClient(Builder builder) {
        this.delegate = builder.client;
        this.failureThreshold = builder.failureThreshold;
        this.recoveryTimeout = builder.recoveryTimeout;
    }

    // ==================== FACTORY ====================

    /** Creates a new builder for CircuitBreakerClient. */
    public static Builder builder() {
        return new Builder();
    }

    /** Wraps an existing LLM client with default circuit breaker settings. */
    public static CircuitBreakerClient wrap(LLMClient client) {
        // Uses the Builder defaults: opens after 5 consecutive failures and waits 30 s before
        // probing.
        return builder().client(client).build();
    }

    // ==================== LLMClient DELEGATION WITH CIRCUIT BREAKER ====================

    @Override
    public String getModel() {
        return delegate.getModel();
    }

    @Override
    public float getTemperature() {
        return delegate.getTemperature();
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        return delegate.getMaxTokens();
    }

    @Override
    public LLMCapabilities getCapabilities() {
        return delegate.getCapabilities();
    }

    @Override
    public ChatResponse chat(String message,
                             Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> messages,
                             Optional<List<Map<String, Object>>> tools) {
        // Every call passes acquirePermission first, so an OPEN circuit throws
        // CircuitOpenException before the delegate is touched. Only Exception subclasses are
        // counted. An Error passes through without recording success or failure.
        acquirePermission();
        try {
            ChatResponse response = delegate.chat(message, systemPrompt, messages, tools);
            onSuccess();
            return response;
        } catch (Exception e) {
            onFailure(e);
            // Rethrowing the caught Exception needs no throws clause because the try block can
            // only throw unchecked exceptions. The caller gets the delegate's exception unchanged.
            throw e;
        }
    }

    @Override
    public ChatResponse chat(List<ContentPart> messageParts,
                             Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> messages,
                             Optional<List<Map<String, Object>>> tools) {
        acquirePermission();
        try {
            ChatResponse response = delegate.chat(messageParts, systemPrompt, messages, tools);
            onSuccess();
            return response;
        } catch (Exception e) {
            onFailure(e);
            throw e;
        }
    }

    @Override
    public ChatResponse chat(String message,
                             Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> messages,
                             Optional<List<Map<String, Object>>> tools,
                             float temperature) {
        acquirePermission();
        try {
            ChatResponse response = delegate.chat(message, systemPrompt, messages, tools, temperature);
            onSuccess();
            return response;
        } catch (Exception e) {
            onFailure(e);
            throw e;
        }
    }

    @Override
    public Stream<String> streamChat(String message,
                                     Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> messages,
                                     Optional<List<Map<String, Object>>> tools) {
        // For streams, success is recorded only when the returned stream is closed. Exceptions
        // thrown while obtaining the stream reach onFailure here; those thrown while it is read,
        // through wrapStream.
        acquirePermission();
        try {
            Stream<String> stream = delegate.streamChat(message, systemPrompt, messages, tools);
            return wrapStream(stream);
        } catch (Exception e) {
            onFailure(e);
            throw e;
        }
    }

    @Override
    public Stream<String> streamChat(List<ContentPart> messageParts,
                                     Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> messages,
                                     Optional<List<Map<String, Object>>> tools) {
        acquirePermission();
        try {
            Stream<String> stream = delegate.streamChat(messageParts, systemPrompt, messages, tools);
            return wrapStream(stream);
        } catch (Exception e) {
            onFailure(e);
            throw e;
        }
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message,
                                                Optional<String> systemPrompt,
                                                Optional<List<Map<String, Object>>> messages,
                                                Optional<List<Map<String, Object>>> tools) {
        acquirePermission();
        try {
            Stream<ChatChunk> stream = delegate.streamChatWithSpec(message, systemPrompt, messages, tools);
            return wrapStream(stream);
        } catch (Exception e) {
            onFailure(e);
            throw e;
        }
    }

    @Override
    public void streamChatWithHandler(String message,
                                      Optional<String> systemPrompt,
                                      Optional<List<Map<String, Object>>> messages,
                                      Optional<List<Map<String, Object>>> tools,
                                      Consumer<ChatChunk> chunkHandler) {
        acquirePermission();
        try {
            delegate.streamChatWithHandler(message, systemPrompt, messages, tools, chunkHandler);
            onSuccess();
        } catch (Exception e) {
            onFailure(e);
            throw e;
        }
    }

    // ==================== CIRCUIT BREAKER LOGIC ====================

    /**
     * Acquires permission to make a request.
     *
     * @throws CircuitOpenException if the circuit is OPEN and recovery timeout
     *         has not elapsed
     */
    private void acquirePermission() {
        totalRequests.incrementAndGet();

        // The state is read once, so a transition made by another thread after this read is not
        // seen by this call.
        State currentState = state.get();

        if (currentState == State.CLOSED) {
            return; // Normal operation
        }

        if (currentState == State.OPEN) {
            // Check if recovery timeout has elapsed
            if (isRecoveryTimeoutElapsed()) {
                // Only the thread that wins this CAS counts and logs the transition. The losers
                // still reach the return below and are let through as probes too.
                if (state.compareAndSet(State.OPEN, State.HALF_OPEN)) {
                    stateTransitions.incrementAndGet();
                    logger.info("Circuit breaker HALF_OPEN for {}: allowing probe request",
                        delegate.getModel());
                }
                return; // Allow probe request
            }

            // Still within recovery timeout — reject
            rejectedCount.incrementAndGet();
            // Rejections leave consecutiveFailures and failureCount unchanged. openedAt may still
            // be null if the opening thread has not written it yet, and the exception handles
            // that.
            throw new CircuitOpenException(
                delegate.getModel(),
                consecutiveFailures.get(),
                recoveryTimeout,
                openedAt.get()
            );
        }

        // HALF_OPEN — requests pass through as probes
    }

    /**
     * Called when a request succeeds.
     */
    private void onSuccess() {
        // Counted in every state. In OPEN, a late success from a call admitted before opening
        // changes nothing else.
        successCount.incrementAndGet();
        State currentState = state.get();

        if (currentState == State.HALF_OPEN) {
            // Probe succeeded — close the circuit
            if (state.compareAndSet(State.HALF_OPEN, State.CLOSED)) {
                // Only the CAS winner clears the count and openedAt. A concurrent probe that also
                // succeeds finds HALF_OPEN gone and does nothing.
                consecutiveFailures.set(0);
                openedAt.set(null);
                stateTransitions.incrementAndGet();
                logger.info("Circuit breaker CLOSED for {}: probe succeeded",
                    delegate.getModel());
            }
        } else if (currentState == State.CLOSED) {
            // Reset failure count on success
            consecutiveFailures.set(0);
        }
    }

    /**
     * Called when a request fails.
     */
    private void onFailure(Exception e) {
        failureCount.incrementAndGet();
        // Incremented in every state, so failures reported while OPEN or HALF_OPEN keep adding to
        // the count.
        int failures = consecutiveFailures.incrementAndGet();

        State currentState = state.get();

        if (currentState == State.HALF_OPEN) {
            // Probe failed — re-open the circuit
            if (state.compareAndSet(State.HALF_OPEN, State.OPEN)) {
                // A fresh openedAt restarts the full recovery timeout from this failure.
                openedAt.set(Instant.now());
                stateTransitions.incrementAndGet();
                logger.warn("Circuit breaker re-OPENED for {}: probe failed — {}",
                    delegate.getModel(), e.getMessage());
            }
        } else if (currentState == State.CLOSED) {
            // Example: with failureThreshold 5, the fifth failure in a row opens the circuit, and
            // any success in CLOSED before that starts the count over.
            if (failures >= failureThreshold) {
                // Several threads can pass the threshold check together. The CAS lets exactly one
                // of them set openedAt and log.
                if (state.compareAndSet(State.CLOSED, State.OPEN)) {
                    openedAt.set(Instant.now());
                    stateTransitions.incrementAndGet();
                    logger.warn("Circuit breaker OPENED for {} after {} consecutive failures: {}",
                        delegate.getModel(), failures, e.getMessage());
                }
            }
        }
    }

    /**
     * Wraps a streaming response so that a failure while it is read records a failure, and
     * closing it otherwise records a success.
     */
    private <T> Stream<T> wrapStream(Stream<T> stream) {
        AtomicBoolean failed = new AtomicBoolean(false);

        // onClose runs only if the caller closes the stream, for example with try-with-resources.
        // A stream that is consumed but never closed records no success.
        return StreamEnds.watch(stream, () -> { }, e -> {
                failed.set(true);
                onFailure(e);
            })
            .onClose(() -> {
                if (!failed.get()) {
                    onSuccess();
                }
            });
    }

    private boolean isRecoveryTimeoutElapsed() {
        Instant opened = openedAt.get();
        // isAfter is strict: with a 30 s timeout, a call exactly 30 s after opening is still
        // rejected. A null openedAt counts as not elapsed.
        return opened != null && Instant.now().isAfter(opened.plus(recoveryTimeout));
    }

    // ==================== ACCESSORS ====================

    /** Returns the current circuit breaker state. */
    public State getState() {
        // Lazily transition from OPEN to HALF_OPEN
        if (state.get() == State.OPEN && isRecoveryTimeoutElapsed()) {
            // This lazy transition is neither counted in stateTransitions nor logged. The next
            // acquirePermission sees HALF_OPEN and lets the call through.
            state.compareAndSet(State.OPEN, State.HALF_OPEN);
        }
        return state.get();
    }

    /** Returns the number of consecutive failures. */
    public int getConsecutiveFailures() {
        return consecutiveFailures.get();
    }

    /** Returns the delegate LLM client. */
    public LLMClient getDelegate() {
        return delegate;
    }

    /** Returns circuit breaker metrics. */
    public CircuitBreakerMetrics getMetrics() {
        // Each counter is read separately, so under concurrent traffic the fields need not add up
        // as one instant's snapshot.
        return new CircuitBreakerMetrics(
            state.get(),
            totalRequests.get(),
            successCount.get(),
            failureCount.get(),
            rejectedCount.get(),
            stateTransitions.get(),
            consecutiveFailures.get(),
            failureThreshold,
            recoveryTimeout
        );
    }

    /** Resets the circuit breaker to CLOSED state. */
    public void reset() {
        // Leaves stateTransitions and the request totals reported by getMetrics unchanged.
        state.set(State.CLOSED);
        consecutiveFailures.set(0);
        openedAt.set(null);
        logger.info("Circuit breaker manually reset for {}", delegate.getModel());
    }

    /**
     * Metrics for circuit breaker monitoring.
     */
    public record CircuitBreakerMetrics(
        State state,
        long totalRequests,
        long successCount,
        long failureCount,
        long rejectedCount,
        long stateTransitions,
        int consecutiveFailures,
        int failureThreshold,
        Duration recoveryTimeout
    ) {
        /** Success rate as percentage. */
        public double successRate() {
            // Rejected calls are excluded. Example: 3 successes and 1 failure give 75.0, and no
            // completed calls report 100.0.
            long completed = successCount + failureCount;
            return completed == 0 ? 100.0 : (successCount * 100.0 / completed);
        }
    }

    // ==================== BUILDER ====================

    /**
     * Builder for CircuitBreakerClient.
     */
    public static class Builder {
        private LLMClient client;
        private int failureThreshold = 5;
        private Duration recoveryTimeout = Duration.ofSeconds(30);

        Builder() {
            // Default constructor
        }

        public Builder client(LLMClient client) {
            this.client = client;
            return this;
        }

        public Builder failureThreshold(int threshold) {
            if (threshold < 1) {
                throw new IllegalArgumentException("Failure threshold must be >= 1");
            }
            this.failureThreshold = threshold;
            return this;
        }

        public Builder recoveryTimeout(Duration timeout) {
            // A null timeout fails here with NullPointerException, not IllegalArgumentException.
            if (timeout.isNegative() || timeout.isZero()) {
                throw new IllegalArgumentException("Recovery timeout must be positive");
            }
            this.recoveryTimeout = timeout;
            return this;
        }

        public CircuitBreakerClient build() {
            // A missing client is caught here rather than on the first delegated call.
            if (client == null) {
                throw new IllegalStateException("LLMClient is required");
            }
            return new CircuitBreakerClient(this);
        }
    }
}
