package com.zalsavan.llm.observability;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.observability.events.EventContext;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A single observation for one LLM call, either a completed call or a failure.
 * Immutable.
 *
 * <p>Invariants are enforced in the compact constructor:</p>
 * <ul>
 *   <li>{@code callId}, {@code provider} and {@code model} are not null/blank.</li>
 *   <li>{@code completedAt >= startedAt}.</li>
 *   <li>{@code elapsed} and {@code retryAttempt} are not negative.</li>
 * </ul>
 */
public record LLMCallLog(
        String callId,
        Instant startedAt,
        Instant completedAt,
        Duration elapsed,
        String provider,
        String model,
        String endpoint,
        EventContext context,
        LLMPrompt prompt,
        ToolSurface tools,
        LLMResponse response,
        TokenUsage usage,
        CostEstimate cost,
        ChatChunk.FinishReason finishReason,
        Optional<StreamMetrics> streamMetrics,
        Optional<ErrorInfo> error,
        int retryAttempt,
        Map<String, Object> providerExtensions
) {

    /**
     * Compact constructor: null-defaulting + invariant checks.
     *
     * @throws NullPointerException     if any required field is null
     * @throws IllegalArgumentException if callId/provider/model blank, completedAt &lt; startedAt,
     *                                  or elapsed/retryAttempt negative
     */
    public LLMCallLog {
        // The null checks run before the blank and range checks, so a missing value raises
        // NullPointerException, never IllegalArgumentException.
        Objects.requireNonNull(callId, "callId cannot be null");
        Objects.requireNonNull(startedAt, "startedAt cannot be null");
        Objects.requireNonNull(completedAt, "completedAt cannot be null");
        Objects.requireNonNull(elapsed, "elapsed cannot be null");
        Objects.requireNonNull(provider, "provider cannot be null");
        Objects.requireNonNull(model, "model cannot be null");
        // Only null is rejected here, so an empty endpoint (the builder's default) passes.
        Objects.requireNonNull(endpoint, "endpoint cannot be null");
        Objects.requireNonNull(context, "context cannot be null");
        Objects.requireNonNull(prompt, "prompt cannot be null");
        Objects.requireNonNull(tools, "tools cannot be null");
        Objects.requireNonNull(response, "response cannot be null");
        Objects.requireNonNull(usage, "usage cannot be null");
        Objects.requireNonNull(cost, "cost cannot be null");
        Objects.requireNonNull(finishReason, "finishReason cannot be null");

        // A null Optional becomes empty, so isFailure() and isStreamed() never see null.
        streamMetrics = Objects.requireNonNullElse(streamMetrics, Optional.empty());
        error = Objects.requireNonNullElse(error, Optional.empty());
        // Map.copyOf takes a snapshot, so later changes to the caller's map are not visible here;
        // it throws NullPointerException on any null key or value.
        providerExtensions = providerExtensions != null
                ? Map.copyOf(providerExtensions) : Map.of();

        if (callId.isBlank()) {
            throw new IllegalArgumentException("callId cannot be blank");
        }
        if (provider.isBlank()) {
            throw new IllegalArgumentException("provider cannot be blank");
        }
        if (model.isBlank()) {
            throw new IllegalArgumentException("model cannot be blank");
        }
        // Equal instants are allowed, which gives a zero-length call.
        if (completedAt.isBefore(startedAt)) {
            throw new IllegalArgumentException(
                    "completedAt (" + completedAt + ") cannot be before startedAt ("
                            + startedAt + ")");
        }
        // The constructor does not check that elapsed matches completedAt minus startedAt; only
        // the builder derives it that way.
        if (elapsed.isNegative()) {
            throw new IllegalArgumentException(
                    "elapsed cannot be negative: " + elapsed);
        }
        if (retryAttempt < 0) {
            throw new IllegalArgumentException(
                    "retryAttempt cannot be negative: " + retryAttempt);
        }
    }

    /**
     * True iff the recorded call terminated with an {@link ErrorInfo}.
     *
     * @return true iff {@link #error()} is present
     */
    public boolean isFailure() {
        // Failure depends only on error being present, not on finishReason.
        return error.isPresent();
    }

    /**
     * True iff the response was streamed.
     *
     * @return true iff {@link #streamMetrics()} is present
     */
    public boolean isStreamed() {
        return streamMetrics.isPresent();
    }

    /**
     * Combined "provider/model" identifier.
     *
     * @return {@code provider + "/" + model}
     */
    public String providerModel() {
        // For example, provider "p" and model "m" give "p/m", the same form LLMMetrics uses for
        // its per-provider keys.
        return provider + "/" + model;
    }

    /**
     * Creates a new builder.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable builder for {@link LLMCallLog}. Validation runs at {@link #build()}.
     */
    public static final class Builder {
        private String callId;
        private Instant startedAt;
        private Instant completedAt;
        private String provider;
        private String model;
        /**
         * Defaults to an empty string, which passes validation because endpoint is only checked
         * for null.
         */
        private String endpoint = "";
        private EventContext context;
        private LLMPrompt prompt;
        private ToolSurface tools = ToolSurface.empty();
        /**
         * A call built without a response records empty text with no tool calls.
         */
        private LLMResponse response = LLMResponse.textOnly("");
        private TokenUsage usage = TokenUsage.zero();
        private CostEstimate cost;      // no default — caller MUST supply
        /**
         * Stays STOP even on a failed call unless the caller sets it.
         */
        private ChatChunk.FinishReason finishReason = ChatChunk.FinishReason.STOP;
        private StreamMetrics streamMetrics;  // optional
        private ErrorInfo error;              // optional
        /**
         * Defaults to 0.
         */
        private int retryAttempt;
        private Map<String, Object> providerExtensions = Map.of();

        private Builder() {
        }

        /**
         * @param v call identifier
         * @return this builder
         */
        public Builder callId(String v) {
            this.callId = v;
            return this;
        }

        /**
         * @param v call start timestamp
         * @return this builder
         */
        public Builder startedAt(Instant v) {
            this.startedAt = v;
            return this;
        }

        /**
         * @param v call completion timestamp; defaults to now at build time
         * @return this builder
         */
        public Builder completedAt(Instant v) {
            this.completedAt = v;
            return this;
        }

        /**
         * @param v provider identifier
         * @return this builder
         */
        public Builder provider(String v) {
            this.provider = v;
            return this;
        }

        /**
         * @param v model identifier
         * @return this builder
         */
        public Builder model(String v) {
            this.model = v;
            return this;
        }

        /**
         * @param v endpoint URL or provider-specific endpoint string
         * @return this builder
         */
        public Builder endpoint(String v) {
            this.endpoint = v;
            return this;
        }

        /**
         * @param v caller / trace context
         * @return this builder
         */
        public Builder context(EventContext v) {
            this.context = v;
            return this;
        }

        /**
         * @param v prompt envelope
         * @return this builder
         */
        public Builder prompt(LLMPrompt v) {
            this.prompt = v;
            return this;
        }

        /**
         * @param v tools envelope; default {@link ToolSurface#empty()}
         * @return this builder
         */
        public Builder tools(ToolSurface v) {
            this.tools = v;
            return this;
        }

        /**
         * @param v response envelope; default empty text
         * @return this builder
         */
        public Builder response(LLMResponse v) {
            this.response = v;
            return this;
        }

        /**
         * @param v token usage; default {@link TokenUsage#zero()}
         * @return this builder
         */
        public Builder usage(TokenUsage v) {
            this.usage = v;
            return this;
        }

        /**
         * @param v cost estimate; required
         * @return this builder
         */
        public Builder cost(CostEstimate v) {
            this.cost = v;
            return this;
        }

        /**
         * @param v finish reason; default {@code STOP}
         * @return this builder
         */
        public Builder finishReason(ChatChunk.FinishReason v) {
            this.finishReason = v;
            return this;
        }

        /**
         * @param v streaming metrics; null = non-streaming
         * @return this builder
         */
        public Builder streamMetrics(StreamMetrics v) {
            this.streamMetrics = v;
            return this;
        }

        /**
         * @param v error info; null = success
         * @return this builder
         */
        public Builder error(ErrorInfo v) {
            this.error = v;
            return this;
        }

        /**
         * @param v retry attempt number; must not be negative
         * @return this builder
         */
        public Builder retryAttempt(int v) {
            this.retryAttempt = v;
            return this;
        }

        /**
         * @param v non-canonical metadata map
         * @return this builder
         */
        public Builder providerExtensions(Map<String, Object> v) {
            this.providerExtensions = v;
            return this;
        }

        /**
         * Builds the validated {@link LLMCallLog}. The elapsed duration is computed
         * from the start and completion timestamps.
         *
         * @return a new {@link LLMCallLog}
         * @throws NullPointerException     if a required field is missing
         * @throws IllegalArgumentException if an invariant fails
         */
        public LLMCallLog build() {
            // If completedAt is unset, the end time is taken when build() runs. If startedAt is
            // later than that moment, the constructor throws.
            final Instant end = completedAt != null ? completedAt : Instant.now();
            // Example: a start of 10:00:00.000 and an end of 10:00:01.250 give PT1.25S. With no
            // startedAt, ZERO avoids an NPE inside Duration.between, so the constructor reports
            // the missing field with its own message instead.
            final Duration elapsed = (startedAt != null)
                    ? Duration.between(startedAt, end) : Duration.ZERO;
            // A null streamMetrics or error becomes an empty Optional, meaning non-streamed or
            // successful.
            return new LLMCallLog(
                    callId, startedAt, end, elapsed, provider, model, endpoint,
                    context, prompt, tools, response, usage, cost, finishReason,
                    Optional.ofNullable(streamMetrics), Optional.ofNullable(error),
                    retryAttempt, providerExtensions);
        }
    }
}
