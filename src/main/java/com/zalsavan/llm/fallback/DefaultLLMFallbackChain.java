/*
 * Implements the fallback chain as an LLMClient. Metadata calls go straight to the primary, and
 * all three chat methods route through execute. execute calls the primary; on an LLMException it
 * walks the rules in order, skipping cooling targets and those whose condition rejects the primary
 * error. It returns the first fallback success, or throws LLMChainExhaustedException with every
 * attempt recorded. A failed fallback whose rule has a cooldown is entered in cooldownEndsAt,
 * which concurrent calls on the same chain instance share.
 */
package com.zalsavan.llm.fallback;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package-private implementation of {@link LLMFallbackChain}. Holds the primary,
 * an immutable rule list, and an in-memory cooldown ledger.
 *
 * <p>The cooldown ledger is a {@link ConcurrentHashMap} keyed by fallback target, so it
 * only covers the current process.
 */
final class DefaultLLMFallbackChain implements LLMFallbackChain {

    private static final Logger log = LoggerFactory.getLogger(DefaultLLMFallbackChain.class);

    private final LLMClient primary;
    private final List<LLMFallbackRule> rules;
    private final boolean strictMode;

    /** In-memory cooldown: rule target → Instant at which the cooldown expires. */
    private final ConcurrentHashMap<LLMClient, Instant> cooldownEndsAt = new ConcurrentHashMap<>();

    /**
     * The rules are copied, so adding to the builder after build does not change this chain;
     * List.copyOf also rejects null elements.
     */
    DefaultLLMFallbackChain(LLMClient primary, List<LLMFallbackRule> rules, boolean strictMode) {
        this.primary = Objects.requireNonNull(primary, "primary cannot be null");
        this.rules = List.copyOf(Objects.requireNonNull(rules, "rules cannot be null"));
        this.strictMode = strictMode;
    }

    @Override
    public LLMClient primary() {
        return primary;
    }

    @Override
    public List<LLMFallbackRule> rules() {
        return rules;
    }

    @Override
    public boolean strictMode() {
        return strictMode;
    }

    // ── LLMClient metadata delegates to primary ──

    @Override
    public String getModel() {
        return primary.getModel();
    }

    @Override
    public float getTemperature() {
        return primary.getTemperature();
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        return primary.getMaxTokens();
    }

    @Override
    public LLMCapabilities getCapabilities() {
        return primary.getCapabilities();
    }

    @Override
    public String getProviderName() {
        // Only the provider name is wrapped, so labels and logs show that calls pass through the
        // chain; the model still reports the primary's value.
        return "fallback-chain(" + primary.getProviderName() + ")";
    }

    // ── Chat calls: try primary, walk rules on failure ──

    @Override
    public ChatResponse chat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        // Each chat variant wraps its call in a lambda, so all three share the same retry and
        // cooldown logic in execute.
        return execute(client -> client.chat(message, systemPrompt, history, tools));
    }

    @Override
    public Stream<String> streamChat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        // Fallback applies only if streamChat throws while the stream is being obtained; errors
        // raised later, while the caller consumes the stream, bypass execute.
        return execute(client -> client.streamChat(message, systemPrompt, history, tools));
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        return execute(client -> client.streamChatWithSpec(message, systemPrompt, history, tools));
    }

    /**
     * Runs {@code call} against the primary and, if it fails with an {@link LLMException},
     * against each matching, non-cooling fallback target in rule order.
     *
     * <p>Strict-mode short-circuits any fallback and rethrows.</p>
     */
    private <T> T execute(Function<LLMClient, T> call) {
        // In strict mode nothing is recorded, and the primary's exception propagates unwrapped
        // instead of as LLMChainExhaustedException.
        if (strictMode) {
            return call.apply(primary);
        }
        List<LLMChainExhaustedException.AttemptRecord> attempts = new ArrayList<>();

        Instant primaryStart = Instant.now();
        // Only LLMException triggers fallback; any other runtime exception from the primary
        // propagates immediately.
        try {
            return call.apply(primary);
        } catch (LLMException primaryError) {
            attempts.add(new LLMChainExhaustedException.AttemptRecord(
                    label(primary), primaryStart, primaryError));
            log.debug("primary {} failed ({}); evaluating fallback rules",
                    label(primary), primaryError.getErrorType());

            for (int i = 0; i < rules.size(); i++) {
                LLMFallbackRule rule = rules.get(i);
                // The cooldown check runs before the condition, so a cooling target is skipped
                // even when its condition would match.
                if (isCoolingDown(rule.target())) {
                    log.debug("rule #{} target {} skipped (cooling down)", i, label(rule.target()));
                    continue;
                }
                // Conditions are always tested against the primary's error, never against the
                // latest fallback's error.
                if (!rule.condition().matches(primaryError)) {
                    continue;
                }
                Instant fbStart = Instant.now();
                try {
                    T result = call.apply(rule.target());
                    log.info("fallback succeeded: {} → {}", label(primary), label(rule.target()));
                    return result;
                } catch (LLMException fbError) {
                    attempts.add(new LLMChainExhaustedException.AttemptRecord(
                            label(rule.target()), fbStart, fbError));
                    // A cooldown is started only when a fallback target fails; the primary is
                    // never put into cooldown.
                    rule.cooldown().ifPresent(d -> startCooldown(rule.target(), d));
                    log.debug("fallback target {} failed ({})",
                            label(rule.target()), fbError.getErrorType());
                }
            }
            // attempts always holds at least the primary's record here, which satisfies the
            // exception's non-empty requirement.
            throw new LLMChainExhaustedException(attempts);
        }
    }

    private boolean isCoolingDown(LLMClient target) {
        Instant endsAt = cooldownEndsAt.get(target);
        if (endsAt == null) {
            return false;
        }
        // The cooldown counts as active only strictly before the expiry instant.
        if (Instant.now().isBefore(endsAt)) {
            return true;
        }
        // Expired — remove to keep the map slim.
        cooldownEndsAt.remove(target, endsAt);
        return false;
    }

    private void startCooldown(LLMClient target, Duration window) {
        // The map is keyed by the client object, so the same client used in several rules shares
        // one cooldown, and a new failure replaces any earlier expiry.
        cooldownEndsAt.put(target, Instant.now().plus(window));
    }

    private static String label(LLMClient client) {
        return client.getProviderName() + "/" + client.getModel();
    }
}
