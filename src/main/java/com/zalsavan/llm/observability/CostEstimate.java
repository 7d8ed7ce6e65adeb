package com.zalsavan.llm.observability;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Estimated dollar cost of a single LLM call, broken down by category.
 *
 * <p>All money values are {@link BigDecimal} in USD. The
 * {@link #pricingTableVersion()} string identifies the rate-card epoch
 * (e.g., {@code "2026-05"}) so post-hoc analysis can recalculate against an
 * updated table without invalidating historical records.
 *
 * <p>The {@link #cachedDiscountUSD()} field is the AMOUNT SAVED by the cache
 * (i.e., {@code cached_tokens * (full_prompt_rate - cached_rate)}) — not the
 * cost of cached tokens. {@link #promptUSD()} covers only the non-cached
 * prompt tokens; the cost of cached tokens at the cached rate is part of
 * {@link #totalUSD()}. This makes the cost-savings ROI of prompt-caching
 * auditable.
 *
 * @param promptUSD            cost of non-cached input/prompt tokens
 * @param completionUSD        cost of output/completion tokens
 * @param cachedDiscountUSD    savings from cached input tokens (>= 0)
 * @param reasoningUSD         cost attributed to internal reasoning tokens
 * @param totalUSD             total cost of prompt, cached, completion and
 *                             reasoning tokens
 * @param pricingTableVersion  rate-card version, e.g., {@code "2026-05"}
 */
public record CostEstimate(
        BigDecimal promptUSD,
        BigDecimal completionUSD,
        BigDecimal cachedDiscountUSD,
        BigDecimal reasoningUSD,
        BigDecimal totalUSD,
        String pricingTableVersion) {

    /**
     * Every field is required and no component may be negative. totalUSD is not checked against
     * the other components.
     */
    public CostEstimate {
        Objects.requireNonNull(promptUSD, "promptUSD cannot be null");
        Objects.requireNonNull(completionUSD, "completionUSD cannot be null");
        Objects.requireNonNull(cachedDiscountUSD, "cachedDiscountUSD cannot be null");
        Objects.requireNonNull(reasoningUSD, "reasoningUSD cannot be null");
        Objects.requireNonNull(totalUSD, "totalUSD cannot be null");
        Objects.requireNonNull(pricingTableVersion, "pricingTableVersion cannot be null");

        // signum ignores scale, so 0.000000 passes as zero.
        if (promptUSD.signum() < 0 || completionUSD.signum() < 0
                || cachedDiscountUSD.signum() < 0 || reasoningUSD.signum() < 0
                || totalUSD.signum() < 0) {
            throw new IllegalArgumentException(
                    "cost components cannot be negative; got prompt=" + promptUSD
                            + ", completion=" + completionUSD
                            + ", cachedDiscount=" + cachedDiscountUSD
                            + ", reasoning=" + reasoningUSD
                            + ", total=" + totalUSD);
        }
        // A blank version is rejected, so zero(...) also needs a non-blank version.
        if (pricingTableVersion.isBlank()) {
            throw new IllegalArgumentException("pricingTableVersion cannot be blank");
        }
    }

    /** Zero-valued estimate for calls that are not priced. */
    public static CostEstimate zero(String pricingTableVersion) {
        return new CostEstimate(
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, pricingTableVersion);
    }
}
