package com.zalsavan.llm.observability;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * In-memory implementation of {@link LLMPricingRegistry} backed by a static
 * map of (provider, model) → {@link ModelRates}. The default registry is
 * {@code JsonLLMPricingRegistry.defaultRegistry()} which loads from a
 * classpath JSON rate card (see {@code /pricing/2026-05.json}).
 *
 * <h2>Construction</h2>
 *
 * <p>Use {@link Builder} to populate the table; instances are immutable
 * after construction:
 *
 * <pre>
 *   LLMPricingRegistry reg = InMemoryLLMPricingRegistry.builder("2026-05")
 *       .put("openai", "gpt-4o", 0.0025, 0.00125, 0.010, null)
 *       .put("openai", "gpt-4o-mini", 0.00015, 0.000075, 0.0006, null)
 *       .put("anthropic", "claude-opus-4-7", 0.015, 0.0015, 0.075, null)
 *       .build();
 * </pre>
 *
 * <h2>Rate semantics</h2>
 *
 * <p>All rates are USD per 1,000 tokens. {@code cachedPer1k} is the rate the
 * provider charges for cached input tokens (this is the ACTUAL cost, not the
 * discount; the {@link CostEstimate#cachedDiscountUSD()} field separately
 * reports the savings).
 *
 * <h2>Estimation</h2>
 *
 * <p>{@link #estimate} applies the formula:
 *
 * <pre>
 *   promptCost     = max(promptTokens - cachedTokens, 0) * promptPer1k / 1000
 *   cachedCost     = cachedTokens * cachedPer1k / 1000
 *   completionCost = completionTokens * completionPer1k / 1000
 *   reasoningCost  = reasoningTokens * reasoningPer1k / 1000  (0 if reasoningPer1k unset)
 *   cachedDiscount = max(cachedTokens * (promptPer1k - cachedPer1k) / 1000, 0)
 * </pre>
 *
 * <p>Where {@code promptTokens} INCLUDES cached tokens; the registry
 * subtracts to avoid double-billing.
 *
 * <p>Unknown (provider, model) pairs return {@link CostEstimate#zero}.
 *
 * @see LLMPricingRegistry
 * @see JsonLLMPricingRegistry for classpath-loaded defaults
 */
public final class InMemoryLLMPricingRegistry implements LLMPricingRegistry {

    private static final BigDecimal THOUSAND = new BigDecimal(1000);
    /**
     * Intermediate multiply and divide keep 8 significant digits, then each field is rounded
     * HALF_UP to 6 decimals. Example: 1500 tokens at 0.0025 gives 3.75, divided by 1000 gives
     * 0.00375, stored as 0.003750.
     */
    private static final MathContext MC = new MathContext(8);

    private final String tableVersion;
    private final Map<String, ModelRates> rates;

    private InMemoryLLMPricingRegistry(String tableVersion, Map<String, ModelRates> rates) {
        this.tableVersion = tableVersion;
        // The copy keeps later builder puts from changing an instance that was already built.
        this.rates = Map.copyOf(rates);
    }

    @Override
    public String tableVersion() {
        return tableVersion;
    }

    @Override
    public CostEstimate estimate(String provider, String model, TokenUsage usage) {
        Objects.requireNonNull(provider, "provider cannot be null");
        Objects.requireNonNull(model, "model cannot be null");
        Objects.requireNonNull(usage, "usage cannot be null");

        // Keys are lowercased on both put and lookup, so "OpenAI"/"GPT-4o" matches an entry
        // registered as "openai"/"gpt-4o".
        ModelRates r = rates.get(key(provider, model));
        if (r == null) {
            return CostEstimate.zero(tableVersion);
        }

        // Bill only non-cached input tokens at the standard rate.
        BigDecimal billablePromptTokens = BigDecimal.valueOf(
                usage.promptTokens() - usage.cachedTokens());
        // Defense-in-depth: if usage is inconsistent (cached > prompt),
        // floor at zero rather than crediting the caller.
        if (billablePromptTokens.signum() < 0) {
            billablePromptTokens = BigDecimal.ZERO;
        }
        BigDecimal cachedTokens = BigDecimal.valueOf(usage.cachedTokens());
        BigDecimal completionTokens = BigDecimal.valueOf(usage.completionTokens());
        BigDecimal reasoningTokens = BigDecimal.valueOf(usage.reasoningTokens());

        BigDecimal promptCost = billablePromptTokens
                .multiply(r.promptPer1k, MC).divide(THOUSAND, MC);
        BigDecimal cachedCost = cachedTokens
                .multiply(r.cachedPer1k, MC).divide(THOUSAND, MC);
        BigDecimal completionCost = completionTokens
                .multiply(r.completionPer1k, MC).divide(THOUSAND, MC);
        // A null reasoning rate prices reasoning tokens at zero whatever their count.
        BigDecimal reasoningCost = r.reasoningPer1k != null
                ? reasoningTokens.multiply(r.reasoningPer1k, MC).divide(THOUSAND, MC)
                : BigDecimal.ZERO;

        // Savings = value of cached tokens at the full prompt rate minus
        // the rate they were billed at. Non-negative if cachedPer1k
        // <= promptPer1k; a misconfigured rate card is floored at zero.
        BigDecimal cachedFullCost = cachedTokens
                .multiply(r.promptPer1k, MC).divide(THOUSAND, MC);
        // Example: 1000 cached tokens at promptPer1k 0.0025 and cachedPer1k 0.00125 gives 0.0025 -
        // 0.00125 = 0.00125 saved.
        BigDecimal cachedDiscount = cachedFullCost.subtract(cachedCost);
        if (cachedDiscount.signum() < 0) {
            cachedDiscount = BigDecimal.ZERO;
        }

        // cachedCost has no field of its own and appears only inside total. total is rounded after
        // summing, so it can differ from the sum of the rounded fields. Example: 200 prompt at
        // 0.0025 (0.0005), 1000 cached at 0.00125 (0.00125) and 300 completion at 0.010 (0.003)
        // give 0.004750.
        BigDecimal total = promptCost.add(cachedCost).add(completionCost).add(reasoningCost)
                .setScale(6, RoundingMode.HALF_UP);

        return new CostEstimate(
                promptCost.setScale(6, RoundingMode.HALF_UP),
                completionCost.setScale(6, RoundingMode.HALF_UP),
                cachedDiscount.setScale(6, RoundingMode.HALF_UP),
                reasoningCost.setScale(6, RoundingMode.HALF_UP),
                total,
                tableVersion);
    }

    private static String key(String provider, String model) {
        // Locale.ROOT keeps keys independent of the default locale; Turkish dotted/dotless i would
        // otherwise change them.
        return provider.toLowerCase(java.util.Locale.ROOT)
                + "/" + model.toLowerCase(java.util.Locale.ROOT);
    }

    /** Builder for an {@link InMemoryLLMPricingRegistry}. */
    public static Builder builder(String tableVersion) {
        return new Builder(tableVersion);
    }

    /** Internal record holding the per-model rate card. */
    private record ModelRates(
            BigDecimal promptPer1k,
            BigDecimal cachedPer1k,
            BigDecimal completionPer1k,
            BigDecimal reasoningPer1k) {}

    /** Mutable builder. Rates passed as doubles for ergonomics. */
    public static final class Builder {
        private final String tableVersion;
        private final Map<String, ModelRates> rates = new HashMap<>();

        private Builder(String tableVersion) {
            Objects.requireNonNull(tableVersion, "tableVersion cannot be null");
            if (tableVersion.isBlank()) {
                throw new IllegalArgumentException("tableVersion cannot be blank");
            }
            this.tableVersion = tableVersion;
        }

        /**
         * Register a (provider, model) → rate card entry.
         *
         * @param reasoningPer1k reasoning-token rate, or {@code null} to
         *                       price reasoning tokens at zero
         */
        public Builder put(String provider,
                           String model,
                           double promptPer1k,
                           double cachedPer1k,
                           double completionPer1k,
                           Double reasoningPer1k) {
            Objects.requireNonNull(provider, "provider cannot be null");
            Objects.requireNonNull(model, "model cannot be null");
            // Negative rates fail fast at registration instead of producing a negative
            // CostEstimate later.
            if (promptPer1k < 0 || cachedPer1k < 0 || completionPer1k < 0
                    || (reasoningPer1k != null && reasoningPer1k < 0)) {
                throw new IllegalArgumentException(
                        "rates cannot be negative for " + provider + "/" + model);
            }
            // A repeated (provider, model) pair replaces the earlier entry, case-insensitively.
            // BigDecimal.valueOf uses the double's shortest decimal form, so 0.0025 stays 0.0025.
            rates.put(key(provider, model),
                    new ModelRates(
                            BigDecimal.valueOf(promptPer1k),
                            BigDecimal.valueOf(cachedPer1k),
                            BigDecimal.valueOf(completionPer1k),
                            reasoningPer1k != null ? BigDecimal.valueOf(reasoningPer1k) : null));
            return this;
        }

        public InMemoryLLMPricingRegistry build() {
            // build copies the map, so the builder can keep being used without affecting earlier
            // registries.
            return new InMemoryLLMPricingRegistry(tableVersion, rates);
        }
    }
}
