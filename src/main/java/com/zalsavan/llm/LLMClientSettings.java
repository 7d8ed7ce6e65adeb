/*
 * Holds the advanced client options of an LLMSpec as an immutable record and guarantees that every
 * instance is normalized and consistent. Every shorter constructor, defaults(), from() and
 * withReasoning() ends in the compact constructor. That constructor turns null strings into
 * trimmed empty strings and null enums into DEFAULT. It then rejects a negative context size, a
 * malformed format, an invalid reasoning budget, and think/reasoning pairs that contradict each
 * other. from() first runs validate() on the spec's sampling ranges, which the record itself does
 * not store or check. Consumers call hasNonDefault() to decide whether to configure anything, and
 * effectiveThink() to resolve the single think value to send.
 */
package com.zalsavan.llm;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.zalsavan.annotations.LLMSpec;

import java.util.Objects;

/**
 * Framework-agnostic advanced LLM client settings built from an {@link LLMSpec}.
 *
 * <p>All fields use neutral/no-op defaults; {@link #hasNonDefault()} lets consumers
 * configure their client only when any non-default was actually set. {@link #from(LLMSpec)}
 * carries a reasoning preset straight through.
 */
public record LLMClientSettings(
        String endpoint, String apiKeyEnv, int timeoutMs,
        float frequencyPenalty, float presencePenalty,
        int numCtx, LLMSpec.Think think, String keepAlive, String format,
        LLMSpec.Reasoning reasoning, int reasoningBudgetTokens) {

    /** Neutral default timeout in milliseconds. */
    public static final int DEFAULT_TIMEOUT_MS = 60000;

    /** Reasoning defaults to {@code DEFAULT}, budget unset. */
    public LLMClientSettings(String endpoint, String apiKeyEnv, int timeoutMs,
                             float frequencyPenalty, float presencePenalty,
                             int numCtx, LLMSpec.Think think, String keepAlive, String format) {
        // The omitted pair becomes reasoning DEFAULT and budget -1, because -1 is the only "unset"
        // value the compact constructor accepts; passing 0 instead would throw.
        this(endpoint, apiKeyEnv, timeoutMs, frequencyPenalty, presencePenalty,
                numCtx, think, keepAlive, format, LLMSpec.Reasoning.DEFAULT, -1);
    }

    /** {@code format} omitted. */
    public LLMClientSettings(String endpoint, String apiKeyEnv, int timeoutMs,
                             float frequencyPenalty, float presencePenalty,
                             int numCtx, LLMSpec.Think think, String keepAlive) {
        // An empty format is normalized to "" and skips JSON parsing entirely.
        this(endpoint, apiKeyEnv, timeoutMs, frequencyPenalty, presencePenalty, numCtx, think, keepAlive, "");
    }

    /** {@code think}/{@code keepAlive}/{@code format} omitted. */
    public LLMClientSettings(String endpoint, String apiKeyEnv, int timeoutMs,
                             float frequencyPenalty, float presencePenalty, int numCtx) {
        this(endpoint, apiKeyEnv, timeoutMs, frequencyPenalty, presencePenalty, numCtx, LLMSpec.Think.DEFAULT, "", "");
    }

    /** {@code numCtx} omitted. */
    public LLMClientSettings(String endpoint, String apiKeyEnv, int timeoutMs,
                             float frequencyPenalty, float presencePenalty) {
        // A numCtx of 0 passes the non-negative check and counts as unset in hasNonDefault().
        this(endpoint, apiKeyEnv, timeoutMs, frequencyPenalty, presencePenalty, 0);
    }

    /**
     * This is the only non-object value accepted for format. It is compared after trimming, so "
     * json " matches but "JSON" does not; "JSON" goes to the JSON parser, where it fails.
     */
    private static final String FORMAT_JSON = "json";

    /**
     * Strict reader for {@code format}: trailing tokens and duplicate keys are rejected.
     */
    private static final ObjectMapper FORMAT_READER = JsonMapper.builder()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
            .enable(StreamReadFeature.STRICT_DUPLICATE_DETECTION)
            .build();

    /**
     * Runs on every construction path, so every instance keeps these rules. Later methods call
     * isEmpty() and compare enums without null checks only because nulls are replaced here.
     * Defaulting comes before the checks that read the defaulted values.
     */
    public LLMClientSettings {
        endpoint = endpoint == null ? "" : endpoint.trim();
        apiKeyEnv = apiKeyEnv == null ? "" : apiKeyEnv.trim();
        // The timeout and penalties are not range-checked in this constructor; only validate(),
        // reached through from(), checks them.
        if (numCtx < 0) {
            throw new IllegalArgumentException("numCtx must be >= 0: " + numCtx);
        }
        think = think == null ? LLMSpec.Think.DEFAULT : think;
        keepAlive = keepAlive == null ? "" : keepAlive.trim();
        format = format == null ? "" : format.trim();
        // For example, {"type":"object"} is parsed and accepted, while [1] parses but is rejected
        // because it is not an object.
        if (!format.isEmpty() && !FORMAT_JSON.equals(format)) {
            requireJsonObject(format);
        }
        reasoning = reasoning == null ? LLMSpec.Reasoning.DEFAULT : reasoning;
        // The accepted budgets are -1 (unset) or any positive count; this check and the next cover
        // zero and everything below -1.
        if (reasoningBudgetTokens == 0) {
            // Turning reasoning off is spelled reasoning = NONE, not a zero budget.
            throw new IllegalArgumentException(
                    "reasoningBudgetTokens=0 is not a budget: to turn reasoning off, use reasoning = NONE.");
        }
        if (reasoningBudgetTokens < -1) {
            throw new IllegalArgumentException(
                    "reasoningBudgetTokens must be -1 (unset) or positive: " + reasoningBudgetTokens);
        }
        // The reasoning value tested here is already defaulted, so a null reasoning with a budget
        // of 512 is allowed and becomes DEFAULT with 512.
        if (reasoning == LLMSpec.Reasoning.NONE && reasoningBudgetTokens != -1) {
            // A budget makes no sense beside "turn it off".
            throw new IllegalArgumentException(
                    "reasoning=NONE turns reasoning off, so reasoningBudgetTokens=" + reasoningBudgetTokens
                            + " cannot be set with it. Set one of them.");
        }
        // Runs last, after think and reasoning have both been replaced by DEFAULT when null.
        requireThinkAgreesWithReasoning(think, reasoning);
    }

    /**
     * Rejects a pair only when both values are set and point in opposite directions; for example,
     * think=OFF with reasoning=HIGH throws, while think=ON with reasoning=LOW passes.
     */
    private static void requireThinkAgreesWithReasoning(LLMSpec.Think think, LLMSpec.Reasoning reasoning) {
        if (think == LLMSpec.Think.DEFAULT || reasoning == LLMSpec.Reasoning.DEFAULT) {
            // One of them is unset: no conflict is possible.
            return;
        }
        boolean reasoningOn = reasoning != LLMSpec.Reasoning.NONE;
        // NONE asks for OFF, the three effort levels ask for ON, so one
        // comparison with ON decides whether the two settings agree.
        if (reasoningOn != (think == LLMSpec.Think.ON)) {
            // The wording is built from reasoningOn. When reasoning asks for on, think is the side
            // turning it off, and the reverse.
            throw new IllegalArgumentException("think=" + think + " and reasoning=" + reasoning
                    + " disagree: think turns the model's reasoning " + (reasoningOn ? "off" : "on")
                    + " and reasoning turns it " + (reasoningOn ? "on" : "off")
                    + ". Set one of them, or make them agree.");
        }
    }

    /**
     * Parses with the strict reader, so "{} x" fails on the trailing token and {"a":1,"a":2} fails
     * on the duplicate key. Both the parse failure and the not-an-object case surface as
     * IllegalArgumentException, and the parse failure keeps its cause.
     */
    private static void requireJsonObject(String format) {
        try {
            // Arrays, numbers and quoted strings are valid JSON, but they are not objects and land
            // here.
            if (!FORMAT_READER.readTree(format).isObject()) {
                throw new IllegalArgumentException(
                        "format must be empty, \"json\" or a JSON object (a JSON schema), not: " + format);
            }
        } catch (JsonProcessingException e) {
            // getOriginalMessage() gives the parser message without the location text that Jackson
            // appends to getMessage().
            throw new IllegalArgumentException(
                    "format must be empty, \"json\" or a JSON object (a JSON schema), but it is not valid JSON: "
                            + e.getOriginalMessage(), e);
        }
    }

    /** Neutral defaults — no endpoint override, no penalties, nothing set → {@link #hasNonDefault()} is false. */
    public static LLMClientSettings defaults() {
        // Each argument equals the value hasNonDefault() compares against, so this instance always
        // reports false.
        return new LLMClientSettings("", "", DEFAULT_TIMEOUT_MS, 0.0f, 0.0f, 0, LLMSpec.Think.DEFAULT, "", "",
                LLMSpec.Reasoning.DEFAULT, -1);
    }

    /** The spec is validated here before the settings are built. */
    public static LLMClientSettings from(LLMSpec spec) {
        // validate() runs before construction, so a bad temperature or topP, which the record does
        // not keep, is still rejected.
        Objects.requireNonNull(spec, "spec");
        validate(spec);
        return new LLMClientSettings(spec.endpoint(), spec.apiKeyEnv(), spec.timeoutMs(),
                spec.frequencyPenalty(), spec.presencePenalty(), spec.numCtx(), spec.think(), spec.keepAlive(),
                spec.format(), spec.reasoning(), spec.reasoningBudgetTokens());
    }

    /**
     * Uses exact float comparison; in Java -0.0f == 0.0f is true, so a negative-zero penalty still
     * counts as default.
     */
    public boolean hasNonDefault() {
        return !endpoint.isEmpty() || !apiKeyEnv.isEmpty()
                || timeoutMs != DEFAULT_TIMEOUT_MS
                || frequencyPenalty != 0.0f || presencePenalty != 0.0f
                || numCtx != 0 || think != LLMSpec.Think.DEFAULT || !keepAlive.isEmpty() || !format.isEmpty()
                || reasoning != LLMSpec.Reasoning.DEFAULT || reasoningBudgetTokens != -1;
    }

    /** Returns a copy of these settings with the given reasoning and budget (e.g. after {@link #from(LLMSpec)}). */
    public LLMClientSettings withReasoning(LLMSpec.Reasoning reasoning, int reasoningBudgetTokens) {
        // Goes through the canonical constructor, so the new reasoning is checked against the
        // existing think. For example, settings with think=OFF followed by withReasoning(HIGH, -1)
        // throws.
        return new LLMClientSettings(endpoint, apiKeyEnv, timeoutMs, frequencyPenalty, presencePenalty, numCtx,
                think, keepAlive, format, reasoning, reasoningBudgetTokens);
    }

    /**
     * The {@code think} value a gateway actually receives: the explicit {@code think} wins
     * (already checked against {@code reasoning} at construction time), otherwise
     * {@code reasoning} maps NONE to OFF and any effort level to ON.
     */
    public LLMSpec.Think effectiveThink() {
        // An explicit think can never contradict reasoning here, because the constructor already
        // rejected such pairs.
        if (think != LLMSpec.Think.DEFAULT) {
            return think;
        }
        // A switch expression over an enum without a default branch must list every constant, so
        // adding a Reasoning constant will not compile until it is mapped here.
        return switch (reasoning) {
            case DEFAULT -> LLMSpec.Think.DEFAULT;
            case NONE -> LLMSpec.Think.OFF;
            case LOW, MEDIUM, HIGH -> LLMSpec.Think.ON;
        };
    }

    /**
     * All bounds are inclusive; for example, topP 1.0 passes and 1.01 throws. A timeout of 0 is
     * rejected here even though the constructor itself accepts it.
     */
    static void validate(LLMSpec spec) {
        if (spec.temperature() < 0.0f || spec.temperature() > 2.0f) {
            throw new IllegalArgumentException("temperature must be in [0.0, 2.0]: " + spec.temperature());
        }
        if (spec.topP() < 0.0f || spec.topP() > 1.0f) {
            throw new IllegalArgumentException("topP must be in [0.0, 1.0]: " + spec.topP());
        }
        if (spec.frequencyPenalty() < -2.0f || spec.frequencyPenalty() > 2.0f) {
            throw new IllegalArgumentException("frequencyPenalty must be in [-2.0, 2.0]: " + spec.frequencyPenalty());
        }
        if (spec.presencePenalty() < -2.0f || spec.presencePenalty() > 2.0f) {
            throw new IllegalArgumentException("presencePenalty must be in [-2.0, 2.0]: " + spec.presencePenalty());
        }
        if (spec.timeoutMs() <= 0) {
            throw new IllegalArgumentException("timeoutMs must be positive: " + spec.timeoutMs());
        }
    }
}
