package com.zalsavan.llm.cache;

/**
 * Tracks cache-related token usage from API responses.
 * 
 * @param cacheReadInputTokens     Tokens read from cache (90% cost savings)
 * @param cacheCreationInputTokens Tokens written to cache (first use penalty)
 */
public record CacheUsage(int cacheReadInputTokens, int cacheCreationInputTokens) {

    /**
     * Shared zero instance; toString renders it as CacheUsage{none}.
     */
    public static final CacheUsage EMPTY = new CacheUsage(0, 0);

    public static CacheUsage of(int readTokens, int creationTokens) {
        return new CacheUsage(readTokens, creationTokens);
    }

    public boolean hasCacheHit() {
        return cacheReadInputTokens > 0;
    }

    public boolean hasCacheCreation() {
        return cacheCreationInputTokens > 0;
    }

    public int totalCachedTokens() {
        return cacheReadInputTokens + cacheCreationInputTokens;
    }

    /**
     * Estimate cost savings ratio.
     * Cache read = 10% of input cost, Cache creation = 125% of input cost.
     */
    public double calculateSavingsRatio(int totalInputTokens) {
        // Avoids dividing by zero; an empty request reports no savings.
        if (totalInputTokens == 0) return 0.0;
        
        double baseCost = totalInputTokens; // 100% cost without caching
        // Example: 1000 input tokens, 800 read and 0 created gives 200 + 80 = 280, a ratio of
        // 0.72. With 1000 created, the cost is 1250 and the ratio is -0.25.
        double actualCost = (totalInputTokens - cacheReadInputTokens - cacheCreationInputTokens) // regular tokens
                + (cacheReadInputTokens * 0.1) // 10% for cache reads
                + (cacheCreationInputTokens * 1.25); // 125% for cache creation
        
        return (baseCost - actualCost) / baseCost;
    }

    @Override
    public String toString() {
        if (cacheReadInputTokens == 0 && cacheCreationInputTokens == 0) {
            return "CacheUsage{none}";
        }
        return String.format("CacheUsage{read=%d, created=%d}", 
            cacheReadInputTokens, cacheCreationInputTokens);
    }
}
