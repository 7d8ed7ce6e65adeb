/*
 * Defines the exception thrown when the primary and every tried fallback have failed. The
 * constructor derives the message and cause from the attempt list, then validates the list and
 * stores an immutable copy. AttemptRecord pairs a target label, the start instant and the error
 * from one attempt.
 */
package com.zalsavan.llm.fallback;

import com.zalsavan.exceptions.LLMException;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

/**
 * Terminal exception thrown by {@link LLMFallbackChain} when the primary and every
 * tried fallback target have failed.
 *
 * <p>Wraps the <b>attempt history</b> — an ordered list describing each attempted
 * {@code LLMClient} and the exception it produced — so call sites can surface
 * meaningful diagnostics (e.g. "primary gave rate_limited, fallback gave context_too_long").
 *
 * <h2>Cause chain</h2>
 * The base {@link LLMException} cause is the <b>last</b> attempt's exception.
 * {@link #getAttempts()} gives the full journey.
 */
public class LLMChainExhaustedException extends LLMException {

    /** A single attempt record inside the chain journey. */
    public record AttemptRecord(
            String targetLabel,
            Instant startedAt,
            LLMException error
    ) {
        public AttemptRecord {
            Objects.requireNonNull(targetLabel, "targetLabel cannot be null");
            Objects.requireNonNull(startedAt, "startedAt cannot be null");
            Objects.requireNonNull(error, "error cannot be null");
        }
    }

    private final List<AttemptRecord> attempts;

    public LLMChainExhaustedException(List<AttemptRecord> attempts) {
        // super must run first, so the message and cause expressions guard against null and empty
        // themselves; the checks that follow then throw the intended exceptions. The model is
        // always "fallback-chain" and the type always SERVER_ERROR, whatever the individual
        // attempts reported.
        super(
                formatMessage(attempts),
                attempts != null && !attempts.isEmpty() ? attempts.get(attempts.size() - 1).error() : null,
                "fallback-chain",
                LLMException.ErrorType.SERVER_ERROR
        );
        Objects.requireNonNull(attempts, "attempts cannot be null");
        if (attempts.isEmpty()) {
            throw new IllegalArgumentException("attempts cannot be empty (chain exhausted implies >=1 attempt)");
        }
        this.attempts = List.copyOf(attempts);
    }

    /** Returns the complete per-attempt journey in execution order. */
    public List<AttemptRecord> getAttempts() {
        return attempts;
    }

    private static String formatMessage(List<AttemptRecord> attempts) {
        // Reached only for null or empty input, which the constructor rejects right after super
        // returns.
        if (attempts == null || attempts.isEmpty()) {
            return "LLM fallback chain exhausted (no attempts recorded)";
        }
        StringBuilder sb = new StringBuilder("LLM fallback chain exhausted after ")
                .append(attempts.size()).append(" attempt(s):");
        for (AttemptRecord r : attempts) {
            // For example, two attempts yield a header followed by lines like "  - openai/gpt-4o →
            // MODEL_OVERLOADED: <message>", one per attempt.
            sb.append("\n  - ").append(r.targetLabel())
                    .append(" → ").append(r.error().getErrorType())
                    .append(": ").append(r.error().getMessage());
        }
        return sb.toString();
    }
}
