/*
 * Collects LLM call metrics as an observer, keeping global totals and per-"provider/model"
 * collectors in atomic counters, adders and copy-on-write latency lists. onRequest counts the call
 * and estimates input tokens at four characters per token. onResponse estimates output tokens and
 * re-prices the provider's cumulative token totals. The stream and error callbacks add counts and
 * latencies but no tokens or cost. getReport and getMetricsByProvider build snapshot records from
 * these counters, and reset clears them all.
 */
package com.zalsavan.llm.observability;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metrics collector observer for LLM operations.
 *
 * <p>Collects and aggregates metrics for monitoring and optimization:
 * <ul>
 *   <li>Request/response latency</li>
 *   <li>Token usage (input + output)</li>
 *   <li>Error rates by provider</li>
 *   <li>Cost estimation</li>
 *   <li>Stream metrics</li>
 * </ul>
 *
 * <h2>Usage</h2>
 * <pre>{@code
 * LLMMetrics metrics = new LLMMetrics();
 *
 * // Register metrics as an observer of an LLM client, then after some requests...
 * Report report = metrics.getReport();
 * System.out.println("Total requests: " + report.totalRequests());
 * System.out.println("Average latency: " + report.avgLatencyMs() + "ms");
 * System.out.println("Total cost: $" + report.totalEstimatedCost());
 * }</pre>
 *
 * <h2>Thread Safety</h2>
 * <p>Counters are accumulated using atomic operations and concurrent collections.
 *
 * @see LLMObserver
 */
public class LLMMetrics implements LLMObserver {

    private static final Logger logger = LoggerFactory.getLogger(LLMMetrics.class);

    /**
     * Global totals, each updated independently of the per-provider collectors; totalEstimatedCost
     * grows only by the cost deltas added in onResponse.
     */
    private final AtomicLong totalRequests = new AtomicLong();
    private final AtomicLong totalResponses = new AtomicLong();
    private final AtomicLong totalErrors = new AtomicLong();
    private final AtomicLong totalInputTokens = new AtomicLong();
    private final AtomicLong totalOutputTokens = new AtomicLong();
    private final DoubleAdder totalEstimatedCost = new DoubleAdder();

    /**
     * Keyed by getProviderKey's "provider/model" string; collectors are created lazily on the
     * first callback for a key.
     */
    private final Map<String, ProviderMetricsCollector> providerMetrics = new ConcurrentHashMap<>();

    /**
     * Holds one entry per response, error, stream completion or stream error, and feeds the
     * average and the percentiles; copy-on-write lets getReport sort and stream it while callbacks
     * keep appending.
     */
    private final List<Long> latencies = new CopyOnWriteArrayList<>();

    private final Map<String, LLMClient> clientsByKey = new ConcurrentHashMap<>();

    @Override
    public void onRequest(LLMClient client, String message, Optional<String> systemPrompt,
                         Optional<List<Map<String, Object>>> history,
                         Optional<List<Map<String, Object>>> tools) {
        // Counted before the outcome is known, so this is the denominator for the Report success
        // and error rates.
        totalRequests.incrementAndGet();

        String key = getProviderKey(client);
        clientsByKey.put(key, client);

        getOrCreateProviderMetrics(key).requests.incrementAndGet();

        // Estimate input tokens (rough: 4 chars per token)
        int inputTokens = estimateTokens(message, systemPrompt, history);
        // For example, a 10-char message, a 6-char system prompt and 4 chars of history content
        // give 20 / 4 = 5 input tokens, added both globally and to this key's collector.
        totalInputTokens.addAndGet(inputTokens);
        getOrCreateProviderMetrics(key).inputTokens.addAndGet(inputTokens);

        logger.debug("LLM Request to {} (~{} input tokens)", key, inputTokens);
    }

    @Override
    public void onResponse(LLMClient client, ChatResponse response, long latencyMs) {
        totalResponses.incrementAndGet();

        String key = getProviderKey(client);
        ProviderMetricsCollector metrics = getOrCreateProviderMetrics(key);
        metrics.responses.incrementAndGet();
        metrics.latencies.add(latencyMs);

        latencies.add(latencyMs);

        // Estimate output tokens
        int outputTokens = response.getContent().length() / 4;
        // Integer division of the reply length by 4, so a 3-character reply counts as 0 output
        // tokens.
        totalOutputTokens.addAndGet(outputTokens);
        metrics.outputTokens.addAndGet(outputTokens);

        // Recompute the provider's cumulative cost and add only the delta to the total; under the
        // collector's lock, so two responses never take their delta from the same old sum
        double estimatedCost;
        // Cost is priced from the collector's cumulative token totals, not from this call alone.
        // With prices of 0.01 and 0.03 per 1K tokens, 2000 input and 1000 output tokens cost 0.02
        // + 0.03 = 0.05; if the collector held 0.02, the global total grows by 0.03. Input tokens
        // counted by onRequest since the last response are priced at this point.
        synchronized (metrics) {
            estimatedCost = calculateCost(client, metrics.inputTokens.get(), metrics.outputTokens.get());
            totalEstimatedCost.add(estimatedCost - metrics.estimatedCost.sum());
            metrics.estimatedCost.reset();
            metrics.estimatedCost.add(estimatedCost);
        }

        logger.debug("LLM Response from {} ({}ms, ~{} output tokens, ~${} cost)",
                key, latencyMs, outputTokens, String.format("%.6f", estimatedCost));
    }

    @Override
    public void onError(LLMClient client, Exception error, long latencyMs) {
        // Errors touch no token or cost counter, but their latency still enters the average and
        // the percentiles.
        totalErrors.incrementAndGet();

        String key = getProviderKey(client);
        ProviderMetricsCollector metrics = getOrCreateProviderMetrics(key);
        metrics.errors.incrementAndGet();
        metrics.latencies.add(latencyMs);

        latencies.add(latencyMs);

        logger.debug("LLM Error from {} ({}ms): {}", key, latencyMs, error.getClass().getName());
    }

    @Override
    public void onStreamChunk(LLMClient client, String chunk, int chunkIndex) {
        // Track chunks but minimal metrics
        String key = getProviderKey(client);
        // Chunks are counted only per provider; their text adds no output tokens and no cost.
        getOrCreateProviderMetrics(key).streamChunks.incrementAndGet();
    }

    @Override
    public void onStreamComplete(LLMClient client, int totalChunks, long latencyMs) {
        // Stream completed - count as a response
        totalResponses.incrementAndGet();

        // A finished stream counts as a response but adds no output tokens and triggers no cost
        // recomputation.
        String key = getProviderKey(client);
        ProviderMetricsCollector metrics = getOrCreateProviderMetrics(key);
        metrics.responses.incrementAndGet();
        metrics.latencies.add(latencyMs);

        latencies.add(latencyMs);
    }

    @Override
    public void onStreamError(LLMClient client, Exception error, int chunksReceived, long latencyMs) {
        totalErrors.incrementAndGet();

        String key = getProviderKey(client);
        ProviderMetricsCollector metrics = getOrCreateProviderMetrics(key);
        metrics.errors.incrementAndGet();
        metrics.latencies.add(latencyMs);

        latencies.add(latencyMs);
    }

    /**
     * Gets a report of all collected metrics.
     *
     * @return the metrics report
     */
    public Report getReport() {
        // Each counter is read separately without a lock, so during concurrent callbacks the
        // values may come from slightly different moments.
        return new Report(
                totalRequests.get(),
                totalResponses.get(),
                totalErrors.get(),
                totalInputTokens.get(),
                totalOutputTokens.get(),
                totalEstimatedCost.sum(),
                calculateAvgLatency(latencies),
                calculatePercentile(latencies, 50),
                calculatePercentile(latencies, 95),
                calculatePercentile(latencies, 99),
                Instant.now()
        );
    }

    /**
     * Gets metrics broken down by provider.
     *
     * @return map of provider metrics
     */
    public Map<String, ProviderMetrics> getMetricsByProvider() {
        // Builds a new map on every call; each ProviderMetrics is a snapshot of one collector,
        // with the average taken over that collector's latencies.
        Map<String, ProviderMetrics> result = new ConcurrentHashMap<>();

        for (Map.Entry<String, ProviderMetricsCollector> entry : providerMetrics.entrySet()) {
            ProviderMetricsCollector collector = entry.getValue();
            result.put(entry.getKey(), new ProviderMetrics(
                    collector.requests.get(),
                    collector.responses.get(),
                    collector.errors.get(),
                    collector.inputTokens.get(),
                    collector.outputTokens.get(),
                    collector.estimatedCost.sum(),
                    calculateAvgLatency(collector.latencies),
                    collector.streamChunks.get()
            ));
        }

        return result;
    }

    /**
     * Resets all collected metrics.
     */
    public void reset() {
        // Collectors are dropped rather than zeroed, so the next callback for a key creates a
        // fresh one through computeIfAbsent.
        totalRequests.set(0);
        totalResponses.set(0);
        totalErrors.set(0);
        totalInputTokens.set(0);
        totalOutputTokens.set(0);
        totalEstimatedCost.reset();
        providerMetrics.clear();
        latencies.clear();
        clientsByKey.clear();
    }

    /**
     * For example, provider name "p" and model "m" give the key "p/m", so two models of one
     * provider are tracked separately.
     */
    private String getProviderKey(LLMClient client) {
        LLMCapabilities caps = client.getCapabilities();
        return caps.getProviderName() + "/" + client.getModel();
    }

    private ProviderMetricsCollector getOrCreateProviderMetrics(String key) {
        // computeIfAbsent makes concurrent first callbacks for the same key share one collector
        // instead of overwriting each other's.
        return providerMetrics.computeIfAbsent(key, k -> new ProviderMetricsCollector());
    }

    private int estimateTokens(String message, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history) {
        int chars = message.length();
        // A history entry with no "content" key or a null value adds 0; a non-string value adds
        // the length of its toString.
        chars += systemPrompt.map(String::length).orElse(0);
        chars += history.map(h -> h.stream()
            .mapToInt(m -> Objects.toString(m.get("content"), "").length())
            .sum()
        ).orElse(0);

        // Rough estimate: 4 chars per token
        return chars / 4;
    }

    /**
     * A missing per-1K price counts as 0.0, so a client without prices always costs 0.
     */
    private double calculateCost(LLMClient client, long inputTokens, long outputTokens) {
        LLMCapabilities caps = client.getCapabilities();
        double inputCost = caps.getInputCostPer1KTokens().orElse(0.0) * inputTokens / 1000.0;
        double outputCost = caps.getOutputCostPer1KTokens().orElse(0.0) * outputTokens / 1000.0;
        return inputCost + outputCost;
    }

    private double calculateAvgLatency(List<Long> latencies) {
        if (latencies.isEmpty()) {
            return 0;
        }
        // Mean over every recorded latency; the empty check keeps the result at 0 when nothing has
        // been recorded.
        return latencies.stream().mapToLong(Long::longValue).average().orElse(0);
    }

    private double calculatePercentile(List<Long> latencies, int percentile) {
        if (latencies.isEmpty()) {
            return 0;
        }
        // Nearest-rank percentile over a sorted copy. With 10 latencies, p50 gives ceil(5) - 1 =
        // 4, the fifth smallest, and p95 gives ceil(9.5) - 1 = 9, the largest; the clamp keeps the
        // index between 0 and size - 1.
        List<Long> sorted = latencies.stream().sorted().toList();
        int index = (int) Math.ceil(percentile / 100.0 * sorted.size()) - 1;
        return sorted.get(Math.max(0, Math.min(index, sorted.size() - 1)));
    }

    /**
     * Internal collector for per-provider metrics.
     */
    private static class ProviderMetricsCollector {
        final AtomicLong requests = new AtomicLong();
        final AtomicLong responses = new AtomicLong();
        final AtomicLong errors = new AtomicLong();
        final AtomicLong inputTokens = new AtomicLong();
        final AtomicLong outputTokens = new AtomicLong();
        /**
         * Holds only the latest cumulative cost; onResponse resets it and re-adds the new value
         * under the collector's lock.
         */
        final DoubleAdder estimatedCost = new DoubleAdder();
        final AtomicLong streamChunks = new AtomicLong();
        final List<Long> latencies = new CopyOnWriteArrayList<>();
    }

    /**
     * Metrics report.
     */
    public record Report(
            long totalRequests,
            long totalResponses,
            long totalErrors,
            long totalInputTokens,
            long totalOutputTokens,
            double totalEstimatedCost,
            double avgLatencyMs,
            double p50LatencyMs,
            double p95LatencyMs,
            double p99LatencyMs,
            Instant timestamp
    ) {
        /**
         * Gets the success rate as a percentage.
         */
        public double successRate() {
            // With no requests the rate reads 100%; otherwise 8 responses out of 10 requests gives
            // 80.0.
            if (totalRequests == 0) {
                return 100.0;
            }
            return (double) totalResponses / totalRequests * 100.0;
        }

        /**
         * Gets the error rate as a percentage.
         */
        public double errorRate() {
            if (totalRequests == 0) {
                return 0.0;
            }
            return (double) totalErrors / totalRequests * 100.0;
        }
    }

    /**
     * Per-provider metrics.
     */
    public record ProviderMetrics(
            long requests,
            long responses,
            long errors,
            long inputTokens,
            long outputTokens,
            double estimatedCost,
            double avgLatencyMs,
            long streamChunks
    ) {
        /**
         * Gets the success rate as a percentage.
         */
        public double successRate() {
            // Same rule per provider: zero requests reads 100%, otherwise responses / requests *
            // 100.
            if (requests == 0) {
                return 100.0;
            }
            return (double) responses / requests * 100.0;
        }

        /**
         * Gets the error rate as a percentage.
         */
        public double errorRate() {
            if (requests == 0) {
                return 0.0;
            }
            return (double) errors / requests * 100.0;
        }
    }
}
