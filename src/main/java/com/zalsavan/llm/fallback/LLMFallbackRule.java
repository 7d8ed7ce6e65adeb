/*
 * Holds one fallback entry: the client to try, the condition on the primary's failure, and an
 * optional positive cooldown. The canonical constructor enforces these rules, and the two
 * convenience constructors both delegate to it.
 */
package com.zalsavan.llm.fallback;

import com.zalsavan.llm.LLMClient;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * A single rule within an {@link LLMFallbackChain}: <em>when the primary fails, try
 * this target with an optional cooldown.</em>
 *
 * <p>Rules are evaluated in registration order. Each non-cooling rule whose
 * {@link FallbackCondition} matches the primary's failure is tried until one succeeds;
 * if none succeeds, the chain throws {@link LLMChainExhaustedException}.
 *
 * <h2>Cooldown semantics</h2>
 * When this rule's target fails as a fallback and the rule has a {@code cooldown}, the
 * target is placed on a cooling list. Subsequent calls skip that target until the
 * cooldown expires.
 *
 * @param target    the fallback {@link LLMClient} to try
 * @param condition the predicate that must match the primary failure to activate this rule
 * @param cooldown  optional cooldown window after this rule's target fails; {@link Optional#empty()}
 *                  = no cooldown (re-eligible on next call)
 */
public record LLMFallbackRule(
        LLMClient target,
        FallbackCondition condition,
        Optional<Duration> cooldown
) {

    public LLMFallbackRule {
        Objects.requireNonNull(target, "target cannot be null");
        Objects.requireNonNull(condition, "condition cannot be null");
        // A null Optional is normalised to empty, so cooldown is never null after construction.
        cooldown = Objects.requireNonNullElse(cooldown, Optional.empty());
        cooldown.ifPresent(d -> {
            // Only strictly positive windows are allowed; for example, Duration.ZERO or
            // Duration.ofSeconds(-1) throws IllegalArgumentException.
            if (d.isNegative() || d.isZero()) {
                throw new IllegalArgumentException("cooldown must be positive: " + d);
            }
        });
    }

    /** Convenience constructor — rule with no cooldown. */
    public LLMFallbackRule(LLMClient target, FallbackCondition condition) {
        this(target, condition, Optional.empty());
    }

    /** Convenience constructor — rule with an explicit cooldown window. */
    public LLMFallbackRule(LLMClient target, FallbackCondition condition, Duration cooldown) {
        // Optional.of throws on null, so a null Duration is rejected rather than being treated as
        // no cooldown.
        this(target, condition, Optional.of(cooldown));
    }
}
