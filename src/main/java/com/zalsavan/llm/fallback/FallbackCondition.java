/*
 * Defines the predicates that decide whether a fallback rule applies to the primary's
 * LLMException. Each record variant validates its arguments in its compact constructor and stores
 * an immutable copy, so a condition cannot change after it is built. Composite nests other
 * conditions under AND or OR, and the static helpers build each variant from varargs.
 */
package com.zalsavan.llm.fallback;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.exceptions.ProviderDetails;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Predicate over an {@link LLMException} that determines whether a
 * {@link LLMFallbackChain} should try a fallback target when the primary fails.
 *
 * <p>Sealed hierarchy with five permitted variants.
 *
 * <p>Composition: use {@link #and(FallbackCondition...)} / {@link #or(FallbackCondition...)}
 * for complex conditions — e.g. "fallback on openai rate_limited OR anthropic overloaded".
 */
public sealed interface FallbackCondition {

    /** True if this condition matches the supplied terminal exception. */
    boolean matches(LLMException error);

    // ── Built-in variants ──

    /** Match based on the provider-agnostic {@link LLMException.ErrorType}. */
    record OnErrorType(Set<LLMException.ErrorType> types) implements FallbackCondition {
        /**
         * Rejects null or empty input and stores an immutable copy; Set.copyOf also throws on null
         * elements.
         */
        public OnErrorType {
            Objects.requireNonNull(types, "types cannot be null");
            if (types.isEmpty()) {
                throw new IllegalArgumentException("OnErrorType requires at least one ErrorType");
            }
            types = Set.copyOf(types);
        }

        @Override
        public boolean matches(LLMException error) {
            return types.contains(error.getErrorType());
        }
    }

    /** Match based on the provider-reported HTTP status code in {@link ProviderDetails}. */
    record OnHttpStatus(Set<Integer> statuses) implements FallbackCondition {
        public OnHttpStatus {
            Objects.requireNonNull(statuses, "statuses cannot be null");
            if (statuses.isEmpty()) {
                throw new IllegalArgumentException("OnHttpStatus requires at least one status");
            }
            statuses = Set.copyOf(statuses);
        }

        @Override
        public boolean matches(LLMException error) {
            // Returns false when the exception has no provider details or no HTTP status, so
            // errors that were not mapped from an HTTP response never match.
            return error.getProviderDetails()
                    .flatMap(ProviderDetails::httpStatus)
                    .map(statuses::contains)
                    .orElse(false);
        }
    }

    /**
     * Match based on the provider-specific error code (e.g. OpenAI's
     * {@code "rate_limit_exceeded"}). Requires exact [provider, code] match.
     */
    record OnProviderCode(String provider, Set<String> codes) implements FallbackCondition {
        public OnProviderCode {
            Objects.requireNonNull(provider, "provider cannot be null");
            Objects.requireNonNull(codes, "codes cannot be null");
            if (provider.isBlank()) {
                throw new IllegalArgumentException("provider cannot be blank");
            }
            if (codes.isEmpty()) {
                throw new IllegalArgumentException("OnProviderCode requires at least one code");
            }
            codes = Set.copyOf(codes);
        }

        @Override
        public boolean matches(LLMException error) {
            // The provider name must equal the id stored in ProviderDetails exactly and
            // case-sensitively; for example, the ZhipuAI mapper stores "zhipuai", so "ZhipuAI"
            // would never match.
            return error.getProviderDetails()
                    .filter(d -> provider.equals(d.provider()))
                    .flatMap(ProviderDetails::providerCode)
                    .map(codes::contains)
                    .orElse(false);
        }
    }

    /** Unconditional fallback — always try the target. */
    record Always() implements FallbackCondition {
        @Override
        public boolean matches(LLMException error) {
            return true;
        }
    }

    /**
     * Composite — AND / OR over a non-empty list of nested conditions.
     * Empty list is forbidden; use {@link Always} instead.
     */
    record Composite(List<FallbackCondition> conditions, LogicalOp op)
            implements FallbackCondition {
        public enum LogicalOp { AND, OR }

        public Composite {
            Objects.requireNonNull(conditions, "conditions cannot be null");
            Objects.requireNonNull(op, "op cannot be null");
            if (conditions.isEmpty()) {
                throw new IllegalArgumentException("Composite requires at least one condition");
            }
            // The copy keeps the caller's order, which fixes the order in which nested conditions
            // are evaluated.
            conditions = List.copyOf(conditions);
        }

        @Override
        public boolean matches(LLMException error) {
            // The stream matchers short-circuit: AND stops at the first false and OR at the first
            // true.
            return switch (op) {
                case AND -> conditions.stream().allMatch(c -> c.matches(error));
                case OR -> conditions.stream().anyMatch(c -> c.matches(error));
            };
        }
    }

    // ── Composition helpers ──

    static FallbackCondition onErrorType(LLMException.ErrorType... types) {
        // Set.of throws IllegalArgumentException on duplicate values and NullPointerException on
        // nulls; calling with no arguments yields an empty set, which the constructor rejects.
        return new OnErrorType(Set.of(types));
    }

    static FallbackCondition onHttpStatus(Integer... statuses) {
        return new OnHttpStatus(Set.of(statuses));
    }

    static FallbackCondition onProviderCode(String provider, String... codes) {
        return new OnProviderCode(provider, Set.of(codes));
    }

    static FallbackCondition always() {
        return new Always();
    }

    static FallbackCondition or(FallbackCondition... conditions) {
        // List.of rejects null elements, and an empty varargs call is rejected by Composite's
        // constructor.
        return new Composite(List.of(conditions), Composite.LogicalOp.OR);
    }

    static FallbackCondition and(FallbackCondition... conditions) {
        return new Composite(List.of(conditions), Composite.LogicalOp.AND);
    }
}
