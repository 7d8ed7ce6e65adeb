/*
 * Keeps usage records in a copy-on-write list, optionally capped so that the oldest entry is
 * dropped once the cap is passed, and answers every query by streaming over that list. Time, model
 * and provider queries build new filtered lists, and cost totals add BigDecimal values starting
 * from zero. Both statistics methods pass a list to one helper that sums tokens, costs and latency
 * in a single pass. Instances are made only through the nested Builder, and maxRecords is fixed at
 * construction.
 */
package com.zalsavan.llm.cost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * In-memory implementation of CostTracker.
 * <p>
 * Stores usage records in memory. Suitable for development, testing,
 * and short-lived applications. Not suitable for long-running production
 * systems with high traffic (use a persistent implementation instead).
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
 * // Get statistics
 * CostTracker.CostStatistics stats = tracker.getStatistics();
 * System.out.println("Total cost: $" + stats.totalCost());
 * }</pre>
 */
public class InMemoryCostTracker implements CostTracker {

    /**
     * CopyOnWriteArrayList lets readers stream over a stable snapshot while another thread
     * records, but each add or remove copies the backing array.
     */
    private final List<UsageRecord> records = new CopyOnWriteArrayList<>();
    /**
     * Zero or a negative value means no cap, because record trims only when this is greater than
     * zero.
     */
    private final int maxRecords;

    private InMemoryCostTracker(Builder builder) {
        this.maxRecords = builder.maxRecords;
    }

    /**
     * Create a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Create a tracker with default settings.
     */
    public static InMemoryCostTracker create() {
        return builder().build();
    }

    @Override
    public void record(UsageRecord record) {
        // A null record is ignored instead of being stored.
        if (record == null) return;

        records.add(record);

        // Trim if exceeding max records
        if (maxRecords > 0 && records.size() > maxRecords) {
            // With maxRecords 3, the fourth add makes the size 4, so index 0 (the earliest added
            // record) is removed and 3 remain. At most one record is dropped per call.
            records.remove(0);
        }
    }

    @Override
    public List<UsageRecord> getRecords() {
        // Returns a copy, so callers can change the result without touching the tracker's list.
        return new ArrayList<>(records);
    }

    @Override
    public List<UsageRecord> getRecords(Instant from, Instant to) {
        // The range is half-open: a timestamp equal to from is kept and one equal to to is
        // excluded, so from equal to to gives an empty list.
        return records.stream()
                .filter(r -> !r.getTimestamp().isBefore(from) && r.getTimestamp().isBefore(to))
                .collect(Collectors.toList());
    }

    @Override
    public List<UsageRecord> getRecordsByModel(String modelId) {
        // Matching ignores case, and a null id returns an empty list instead of matching records
        // whose model id is null.
        if (modelId == null) return List.of();
        return records.stream()
                .filter(r -> modelId.equalsIgnoreCase(r.getModelId()))
                .collect(Collectors.toList());
    }

    @Override
    public List<UsageRecord> getRecordsByProvider(String provider) {
        if (provider == null) return List.of();
        return records.stream()
                .filter(r -> provider.equalsIgnoreCase(r.getProvider()))
                .collect(Collectors.toList());
    }

    @Override
    public BigDecimal getTotalCost() {
        // Reducing from BigDecimal.ZERO makes an empty tracker report zero.
        return records.stream()
                .map(UsageRecord::getTotalCost)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Override
    public BigDecimal getTotalCost(Instant from, Instant to) {
        // Reuses the half-open filter, so this total covers exactly the records getRecords(from,
        // to) returns.
        return getRecords(from, to).stream()
                .map(UsageRecord::getTotalCost)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Override
    public CostStatistics getStatistics() {
        // A snapshot, so the count and the totals come from the same records.
        return calculateStatistics(List.copyOf(records));
    }

    @Override
    public CostStatistics getStatistics(Instant from, Instant to) {
        // The filtered list is already a fresh list, so no extra snapshot is taken here.
        return calculateStatistics(getRecords(from, to));
    }

    @Override
    public Map<String, BigDecimal> getCostByModel() {
        // Grouping uses the exact model id, so ids that differ only in case get separate entries,
        // unlike the case-insensitive getRecordsByModel.
        return records.stream()
                .collect(Collectors.groupingBy(
                        UsageRecord::getModelId,
                        Collectors.reducing(BigDecimal.ZERO, UsageRecord::getTotalCost, BigDecimal::add)
                ));
    }

    @Override
    public Map<String, BigDecimal> getCostByProvider() {
        // Records with no provider are left out, so these totals can add up to less than
        // getTotalCost.
        return records.stream()
                .filter(r -> r.getProvider() != null)
                .collect(Collectors.groupingBy(
                        UsageRecord::getProvider,
                        Collectors.reducing(BigDecimal.ZERO, UsageRecord::getTotalCost, BigDecimal::add)
                ));
    }

    @Override
    public void clear() {
        records.clear();
    }

    @Override
    public int getRecordCount() {
        return records.size();
    }

    // ========== Internal Helper Methods ==========

    private CostStatistics calculateStatistics(List<UsageRecord> recordList) {
        // An empty list gives zero totals, no most expensive request and a zero time span.
        if (recordList.isEmpty()) {
            return CostStatistics.empty();
        }

        long totalInputTokens = 0;
        long totalOutputTokens = 0;
        long totalCachedTokens = 0;
        BigDecimal totalInputCost = BigDecimal.ZERO;
        BigDecimal totalOutputCost = BigDecimal.ZERO;
        BigDecimal totalCost = BigDecimal.ZERO;
        long totalLatency = 0;
        UsageRecord mostExpensive = null;
        Map<String, BigDecimal> costByModel = new HashMap<>();
        Map<String, BigDecimal> costByProvider = new HashMap<>();
        // Starting at Instant.MAX and Instant.MIN makes the first record's timestamp replace both
        // bounds.
        Instant earliest = Instant.MAX;
        Instant latest = Instant.MIN;

        for (UsageRecord r : recordList) {
            totalInputTokens += r.getInputTokens();
            totalOutputTokens += r.getOutputTokens();
            totalCachedTokens += r.getCachedInputTokens();
            totalInputCost = totalInputCost.add(r.getInputCost());
            totalOutputCost = totalOutputCost.add(r.getOutputCost());
            totalCost = totalCost.add(r.getTotalCost());
            totalLatency += r.getLatencyMs();

            // The comparison is strict, so among equally costly records the first one in list
            // order is kept.
            if (mostExpensive == null || r.getTotalCost().compareTo(mostExpensive.getTotalCost()) > 0) {
                mostExpensive = r;
            }

            // merge inserts the cost for a new model id or adds it to that model's running sum.
            costByModel.merge(r.getModelId(), r.getTotalCost(), BigDecimal::add);
            if (r.getProvider() != null) {
                costByProvider.merge(r.getProvider(), r.getTotalCost(), BigDecimal::add);
            }

            if (r.getTimestamp().isBefore(earliest)) {
                earliest = r.getTimestamp();
            }
            if (r.getTimestamp().isAfter(latest)) {
                latest = r.getTimestamp();
            }
        }

        int count = recordList.size();
        // Division keeps 10 decimal places with HALF_UP, so a total of 1.00 over 3 records gives
        // 0.3333333333.
        BigDecimal averageCost = count > 0
                ? totalCost.divide(BigDecimal.valueOf(count), 10, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        // Integer division truncates: latencies 1000 and 1001 give an average of 1000.
        long averageLatency = count > 0 ? totalLatency / count : 0;
        // The span runs from the earliest to the latest timestamp, so a single record or identical
        // timestamps give zero.
        Duration timeSpan = earliest.isBefore(latest)
                ? Duration.between(earliest, latest)
                : Duration.ZERO;

        return new CostStatistics(
                count,
                totalInputTokens,
                totalOutputTokens,
                totalCachedTokens,
                totalInputCost,
                totalOutputCost,
                totalCost,
                averageCost,
                averageLatency,
                Optional.ofNullable(mostExpensive),
                Map.copyOf(costByModel),
                Map.copyOf(costByProvider),
                timeSpan
        );
    }
    // ========== Builder ==========

    public static class Builder {
        private int maxRecords = 0; // 0 = unlimited

        /**
         * Set maximum number of records to keep.
         * Oldest records are evicted when limit is exceeded.
         * Set to 0 for unlimited (default).
         */
        public Builder maxRecords(int maxRecords) {
            this.maxRecords = maxRecords;
            return this;
        }

        public InMemoryCostTracker build() {
            return new InMemoryCostTracker(this);
        }
    }
}
