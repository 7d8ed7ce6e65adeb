package com.zalsavan.llm.observability;

/**
 * Pricing registry for cost computation.
 *
 * <p>Maps a provider, model and token usage to a {@link CostEstimate}.</p>
 */
public interface LLMPricingRegistry {

    /**
     * Compute the cost for a single LLM call.
     *
     * @param provider  provider identifier
     * @param model     model identifier within the provider
     * @param usage     token counts for the call
     * @return cost estimate
     */
    CostEstimate estimate(String provider, String model, TokenUsage usage);

    /**
     * Version tag of the pricing table in use.
     *
     * @return the pricing-table version tag
     */
    String tableVersion();
}
