package com.zalsavan.llm.cost;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Interface for tracking LLM usage costs.
 * <p>
 * Implementations may store usage records in memory, database, or external services.
 *
 * <h3>Example:</h3>
 * <pre>{@code
 * CostTracker tracker = InMemoryCostTracker.create();
 *
 * // Record usage
 * tracker.record(UsageRecord.builder()
 *     .modelId("gpt-4o")
 *     .inputTokens(1000)
 *     .outputTokens(500)
 *     .latencyMs(1200)
 *     .build());
 *
 * // Get total cost
 * BigDecimal total = tracker.getTotalCost();
 * }</pre>
 */
public interface CostTracker {

    /**
     * Record a usage entry.
     *
     * @param record the usage record to store
     */
    void record(UsageRecord record);

    /**
     * Get all recorded usage.
     *
     * @return list of all usage records
     */
    List<UsageRecord> getRecords();

    /**
     * Get usage records within a time range.
     *
     * @param from start time (inclusive)
     * @param to end time (exclusive)
     * @return list of usage records in the range
     */
    List<UsageRecord> getRecords(Instant from, Instant to);

    /**
     * Get usage records for a specific model.
     *
     * @param modelId the model identifier
     * @return list of usage records for the model
     */
    List<UsageRecord> getRecordsByModel(String modelId);

    /**
     * Get usage records for a specific provider.
     *
     * @param provider the provider name
     * @return list of usage records for the provider
     */
    List<UsageRecord> getRecordsByProvider(String provider);

    /**
     * Get total cost across all recorded usage.
     *
     * @return total cost
     */
    BigDecimal getTotalCost();

    /**
     * Get total cost within a time range.
     *
     * @param from start time (inclusive)
     * @param to end time (exclusive)
     * @return total cost
     */
    BigDecimal getTotalCost(Instant from, Instant to);

    /**
     * Get statistics across all recorded usage.
     *
     * @return statistics for all records
     */
    CostStatistics getStatistics();

    /**
     * Get statistics for a time range.
     *
     * @param from start time (inclusive)
     * @param to end time (exclusive)
     * @return statistics for the time range
     */
    CostStatistics getStatistics(Instant from, Instant to);

    /**
     * Get cost breakdown by model.
     *
     * @return map of model ID to total cost
     */
    Map<String, BigDecimal> getCostByModel();

    /**
     * Get cost breakdown by provider.
     *
     * @return map of provider name to total cost
     */
    Map<String, BigDecimal> getCostByProvider();

    /**
     * Clear all recorded usage.
     */
    void clear();

    /**
     * Get the number of recorded usage entries.
     *
     * @return number of records
     */
    int getRecordCount();

    /**
     * Statistics about recorded usage.
     */
    record CostStatistics(
            /**
             * Total number of requests.
             */
            int recordCount,
            /**
             * Total input tokens used.
             */
            long totalInputTokens,
            /**
             * Total output tokens used.
             */
            long totalOutputTokens,
            /**
             * Total cached tokens used.
             */
            long totalCachedTokens,
            /**
             * Total input cost.
             */
            BigDecimal totalInputCost,
            /**
             * Total output cost.
             */
            BigDecimal totalOutputCost,
            /**
             * Total cost.
             */
            BigDecimal totalCost,
            /**
             * Average cost per request.
             */
            BigDecimal averageCostPerRequest,
            /**
             * Average latency in milliseconds.
             */
            long averageLatencyMs,
            /**
             * Most expensive single request.
             */
            Optional<UsageRecord> mostExpensiveRequest,
            /**
             * Cost breakdown by model.
             */
            Map<String, BigDecimal> costByModel,
            /**
             * Cost breakdown by provider.
             */
            Map<String, BigDecimal> costByProvider,
            /**
             * Time range of the statistics.
             */
            java.time.Duration timeSpan
    ) {
        /**
         * Create empty statistics.
         *
         * @return empty statistics instance
         */
        public static CostStatistics empty() {
            // Zero counts, BigDecimal.ZERO costs, no most expensive request, immutable empty maps
            // and a zero time span. Returned for an empty record list, so no averages are computed
            // and nothing is divided by zero.
            return new CostStatistics(
                    0, 0, 0, 0,
                    BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, 0,
                    Optional.empty(),
                    Map.of(), Map.of(),
                    java.time.Duration.ZERO
            );
        }
    }
}
