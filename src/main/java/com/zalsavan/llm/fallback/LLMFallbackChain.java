/*
 * Declares the fallback-chain client type and its fluent builder. The Builder collects a required
 * primary, an ordered list of LLMFallbackRule entries and a strict-mode flag, and build passes
 * them to DefaultLLMFallbackChain, which copies the rules. The of method is shorthand that gives
 * every fallback an always-match condition and no cooldown.
 */
package com.zalsavan.llm.fallback;

import com.zalsavan.llm.LLMClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A composite {@link LLMClient} that walks an ordered list of fallback targets when the
 * primary call fails with an {@code LLMException}.
 *
 * <h2>Behaviour contracts</h2>
 * <ul>
 *   <li>Rules are evaluated in registration order; every non-cooling target whose
 *       condition matches the primary failure is tried in turn until one succeeds.</li>
 *   <li>Streaming fallback: only failures raised while opening the stream are retried.
 *       Errors raised while consuming the returned stream propagate as-is — partial output
 *       is not replayed.</li>
 *   <li>Cooldown: when a fallback target fails and its rule has a {@code cooldown}, that
 *       target is skipped by subsequent calls until the window expires.</li>
 *   <li>If primary and every tried fallback fail → {@link LLMChainExhaustedException}
 *       carrying the whole attempt history.</li>
 * </ul>
 *
 * @see LLMFallbackRule
 * @see FallbackCondition
 * @see LLMChainExhaustedException
 */
public interface LLMFallbackChain extends LLMClient {

    /** Returns the primary LLM client, tried first on every call. */
    LLMClient primary();

    /** Returns the ordered fallback rules. Immutable. */
    List<LLMFallbackRule> rules();

    /**
     * Strict mode — when enabled, the chain <b>only</b> tries {@link #primary()} and
     * rethrows any failure without exploring fallback rules. Use for debugging or
     * pinning behaviour in tests.
     */
    boolean strictMode();

    /**
     * Returns a new, empty builder for a fallback chain.
     */
    static Builder builder() {
        return new Builder();
    }

    /**
     * Sugar constructor — seeds a chain with the primary followed by zero or more
     * fallback clients. Each fallback receives an unconditional rule
     * ({@link FallbackCondition#always()}). Users wanting per-rule conditions should
     * use {@link #builder()}.
     */
    static LLMFallbackChain of(LLMClient primary, LLMClient... fallbacks) {
        // With no fallbacks, the result has zero rules; a primary failure then surfaces as
        // LLMChainExhaustedException with one attempt, unless strict mode is on.
        Builder b = builder().primary(primary);
        for (LLMClient f : fallbacks) {
            b.fallback(f, FallbackCondition.always());
        }
        return b.build();
    }

    /**
     * Fluent builder for {@link LLMFallbackChain}. Created via
     * {@link LLMFallbackChain#builder()}.
     */
    final class Builder {
        /**
         * Stays null until primary is called; build checks it rather than the setter, so a builder
         * can be filled in any order.
         */
        private LLMClient primary;
        /**
         * build does not clear this list, so reusing a builder after build keeps adding to the
         * same rules for the next chain built from it.
         */
        private final List<LLMFallbackRule> rules = new ArrayList<>();
        private boolean strictMode = false;

        private Builder() {
        }

        /** Sets the primary LLM client (required). */
        public Builder primary(LLMClient client) {
            this.primary = Objects.requireNonNull(client, "primary cannot be null");
            return this;
        }

        /**
         * Registers a fallback rule with no cooldown.
         *
         * @param target  client to try next
         * @param condition predicate over the primary failure that activates this rule
         */
        public Builder fallback(LLMClient target, FallbackCondition condition) {
            // Null targets and conditions are rejected by the LLMFallbackRule constructor at
            // registration, not at build time.
            rules.add(new LLMFallbackRule(target, condition));
            return this;
        }

        /**
         * Registers a fallback rule with a cooldown window. After the target fails as a
         * fallback, it is skipped for {@code cooldown}.
         *
         * <p>The cooldown duration is caller-supplied; the framework does <b>not</b> read
         * it from configuration.
         */
        public Builder fallback(LLMClient target, FallbackCondition condition, Duration cooldown) {
            // A null cooldown throws NullPointerException, and zero or negative durations throw
            // IllegalArgumentException, both at registration.
            rules.add(new LLMFallbackRule(target, condition, cooldown));
            return this;
        }

        /**
         * Registers a fully-specified rule. Equivalent to the two leading
         * methods but lets callers construct rules out-of-band (e.g. in a test
         * or shared config loader) and plug them in atomically.
         */
        public Builder fallback(LLMFallbackRule rule) {
            this.rules.add(Objects.requireNonNull(rule, "rule cannot be null"));
            return this;
        }

        /**
         * Enables strict mode — the chain behaves as a bare {@link LLMClient} wrapper
         * of the primary and never explores fallbacks. Cooldown is irrelevant.
         * Useful for pinning behaviour in tests / debugging.
         */
        public Builder strictMode(boolean enabled) {
            // Rules are still kept and returned by rules() in strict mode; execute simply never
            // consults them.
            this.strictMode = enabled;
            return this;
        }

        public LLMFallbackChain build() {
            // IllegalStateException rather than NullPointerException, since the missing value is
            // builder state and not an argument.
            if (primary == null) {
                throw new IllegalStateException("primary client is required");
            }
            return new DefaultLLMFallbackChain(primary, rules, strictMode);
        }
    }
}
