/*
 * Chooses among a fixed set of LLM clients by measured response time and forwards chat calls to
 * them. Every call sorts the eligible clients by their average recent latency, tries them fastest
 * first, and moves to the next client on any exception, raising LLMException only when every
 * client tried has thrown. Synchronous chat times each attempt and appends the result to a
 * per-provider history that feeds the next sort, adding a 5000 ms penalty on failure; the
 * streaming calls update only the counters. Per-provider state is keyed by provider name plus
 * model and is shared across threads through concurrent maps and atomic counters.
 */
package com.zalsavan.llm.routing;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes requests based on latency measurements.
 * <p>
 * Useful when you want to optimize for user experience by always
 * using the fastest available provider.
 * </p>
 * <p>
 * Features:
 * - Continuous latency tracking per provider
 * - Moving average calculation for stability
 * - Fallback to slower providers if fastest fails
 * - Capability filtering (e.g., require vision + function calling)
 * </p>
 */
public class LatencyBasedRouter implements LLMRouter {

    private static final Logger logger = LoggerFactory.getLogger(LatencyBasedRouter.class);
    /**
     * Up to MAX_LATENCY_HISTORY samples are kept, but averages use only the newest 20, so one slow
     * outlier stops affecting the ranking once 20 newer samples exist.
     */
    private static final int LATENCY_WINDOW_SIZE = 20; // Average over last 20 requests per provider

    private final List<LLMClient> clients;
    private final Predicate<LLMCapabilities> capabilityFilter;
    /**
     * Null disables the threshold; when set, clients whose average exceeds it are left out of
     * routing unless that would leave out all of them.
     */
    private final Long maxLatencyMs; // Optional max latency threshold

    // Latency tracking: provider -> list of recent latencies (ms)
    private final Map<String, List<Long>> latencyHistory = new ConcurrentHashMap<>();

    // Statistics
    private final AtomicLong totalRequests = new AtomicLong();
    private final AtomicLong successfulRequests = new AtomicLong();
    private final AtomicLong failedRequests = new AtomicLong();
    /**
     * Keyed by getProviderKey, so two clients with the same provider name and model share one
     * counter and one latency history.
     */
    private final Map<String, AtomicLong> requestsPerProvider = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> failuresPerProvider = new ConcurrentHashMap<>();

    /**
     * Bound on samples kept per key; recordLatency removes the oldest entries beyond it.
     */
    private static final int MAX_LATENCY_HISTORY = 100;

    private LatencyBasedRouter(
            List<LLMClient> clients,
            Predicate<LLMCapabilities> capabilityFilter,
            Long maxLatencyMs
    ) {
        if (clients == null || clients.isEmpty()) {
            throw new IllegalArgumentException("At least one LLM client is required");
        }
        // List.copyOf rejects null elements with NullPointerException and yields an unmodifiable
        // list, so callers of getClients cannot change the set of routed clients.
        this.clients = List.copyOf(clients);
        this.capabilityFilter = capabilityFilter;
        this.maxLatencyMs = maxLatencyMs;
    }

    public static LatencyBasedRouter of(LLMClient... clients) {
        return new LatencyBasedRouter(List.of(clients), null, null);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<LLMClient> getClients() {
        return clients;
    }

    @Override
    public LLMClient getPrimaryClient() {
        // Primary means the current fastest eligible client, so the answer can change between
        // calls as samples arrive; getModel, getTemperature, getMaxTokens and getCapabilities all
        // delegate through it.
        return getFastestClient();
    }

    @Override
    public Optional<LLMClient> selectByCapability(Predicate<LLMCapabilities> filter) {
        // Narrows the eligible set, which already has the router's filter and latency threshold
        // applied, by the caller's filter and takes the lowest average latency; the result is
        // empty when no eligible client passes.
        var eligible = getEligibleClients();

        return eligible.stream()
                .filter(c -> filter.test(c.getCapabilities()))
                .min(Comparator.comparingDouble(this::getAverageLatency));
    }

    @Override
    public String getModel() {
        return getPrimaryClient().getModel();
    }

    @Override
    public float getTemperature() {
        return getPrimaryClient().getTemperature();
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        return getPrimaryClient().getMaxTokens();
    }

    @Override
    public LLMCapabilities getCapabilities() {
        return getPrimaryClient().getCapabilities();
    }

    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        // Counted once per call however many clients are attempted; the call then adds one to
        // successfulRequests on return or one to failedRequests when every client has thrown.
        totalRequests.incrementAndGet();

        Exception lastException = null;

        // Try all providers in latency order (fastest first)
        var sortedClients = getSortedByLatency();

        for (var client : sortedClients) {
            var providerKey = getProviderKey(client);
            // Wall-clock start per attempt, so each recorded sample covers only this client's call
            // and not earlier failed attempts.
            var startTime = System.currentTimeMillis();

            try {
                logger.debug("Attempting chat with fastest provider: {} (avg {}ms)",
                        providerKey, (int) getAverageLatency(client));

                // Counted before the call, so this tally includes attempts that then fail.
                requestsPerProvider.computeIfAbsent(providerKey, k -> new AtomicLong()).incrementAndGet();

                var response = client.chat(message, systemPrompt, history, tools);

                // Record successful latency
                var latency = System.currentTimeMillis() - startTime;
                recordLatency(providerKey, latency);
                successfulRequests.incrementAndGet();

                logger.debug("Chat successful with provider: {} ({}ms)", providerKey, latency);
                return response;

            } catch (Exception e) {
                // Record high latency for failed providers (penalize them)
                var latency = System.currentTimeMillis() - startTime;
                // The penalty pushes a failing provider down the ranking: a failure after 300 ms
                // records 5300, so with earlier samples 200 and 400 its average becomes (200 + 400
                // + 5300) / 3, about 1967 ms.
                recordLatency(providerKey, latency + 5000); // Add 5s penalty for failures

                failuresPerProvider.computeIfAbsent(providerKey, k -> new AtomicLong()).incrementAndGet();

                logger.warn("Fast provider {} failed ({}ms), trying next fastest: {}",
                        providerKey, latency, e.getMessage());
                lastException = e;
            }
        }

        failedRequests.incrementAndGet();
        // Wraps the exception from the last client tried; earlier ones appear only in the warning
        // log.
        throw new LLMException("All LLM providers failed", lastException, "router", LLMException.ErrorType.SERVER_ERROR);
    }

    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        // Uses the same ordering and fallback as chat, but success means only that the client
        // returned a stream; exceptions raised later while the stream is read are not caught here,
        // and no latency sample is recorded.
        totalRequests.incrementAndGet();

        Exception lastException = null;
        var sortedClients = getSortedByLatency();

        for (var client : sortedClients) {
            var providerKey = getProviderKey(client);

            try {
                requestsPerProvider.computeIfAbsent(providerKey, k -> new AtomicLong()).incrementAndGet();

                var stream = client.streamChat(message, systemPrompt, history, tools);

                successfulRequests.incrementAndGet();

                return stream;

            } catch (Exception e) {
                failuresPerProvider.computeIfAbsent(providerKey, k -> new AtomicLong()).incrementAndGet();
                lastException = e;
            }
        }

        failedRequests.incrementAndGet();
        throw new LLMException("All LLM providers failed for streaming", lastException, "router", LLMException.ErrorType.SERVER_ERROR);
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message, Optional<String> systemPrompt,
                                                 Optional<List<Map<String, Object>>> history,
                                                 Optional<List<Map<String, Object>>> tools) {
        // Mirrors streamChat for chunk-typed streams, again without a latency sample.
        totalRequests.incrementAndGet();

        Exception lastException = null;
        var sortedClients = getSortedByLatency();

        for (var client : sortedClients) {
            var providerKey = getProviderKey(client);

            try {
                requestsPerProvider.computeIfAbsent(providerKey, k -> new AtomicLong()).incrementAndGet();

                var stream = client.streamChatWithSpec(message, systemPrompt, history, tools);

                successfulRequests.incrementAndGet();

                return stream;

            } catch (Exception e) {
                failuresPerProvider.computeIfAbsent(providerKey, k -> new AtomicLong()).incrementAndGet();
                lastException = e;
            }
        }

        failedRequests.incrementAndGet();
        throw new LLMException("All LLM providers failed for streaming", lastException, "router", LLMException.ErrorType.SERVER_ERROR);
    }

    /**
     * Get current latency statistics for all providers.
     */
    public LatencyStats getLatencyStats() {
        // Ranks every configured client, ignoring the capability and latency filters; the strict
        // comparison keeps the earlier client on ties.
        var avgLatencies = new ConcurrentHashMap<String, Double>();
        String fastestProvider = null;
        var fastestLatency = Double.MAX_VALUE;

        for (var client : clients) {
            var key = getProviderKey(client);
            var avgLatency = getAverageLatency(client);
            avgLatencies.put(key, avgLatency);

            if (avgLatency < fastestLatency) {
                fastestLatency = avgLatency;
                fastestProvider = key;
            }
        }

        return new LatencyStats(avgLatencies, fastestProvider, fastestLatency);
    }

    @Override
    public RoutingStats getStats() {
        Map<String, Long> requests = new ConcurrentHashMap<>();
        // Copies the counter values into new maps so the returned stats do not move as later
        // requests update the counters.
        requestsPerProvider.forEach((k, v) -> requests.put(k, v.get()));

        Map<String, Long> failures = new ConcurrentHashMap<>();
        failuresPerProvider.forEach((k, v) -> failures.put(k, v.get()));

        Map<String, Double> avgLatencies = new ConcurrentHashMap<>();
        // Covers every configured client, including ones without samples, which report their
        // estimated or default latency.
        for (var client : clients) {
            var key = getProviderKey(client);
            avgLatencies.put(key, getAverageLatency(client));
        }

        return new RoutingStats(
                totalRequests.get(),
                successfulRequests.get(),
                failedRequests.get(),
                requests,
                failures,
                avgLatencies
        );
    }

    @Override
    public void resetStats() {
        totalRequests.set(0);
        successfulRequests.set(0);
        failedRequests.set(0);
        requestsPerProvider.clear();
        failuresPerProvider.clear();
        // Clearing history makes every client fall back to its estimated latency, so the ranking
        // returns to its starting order.
        latencyHistory.clear();
    }

    // ================= Private Helpers =================

    private LLMClient getFastestClient() {
        return getSortedByLatency().stream()
                .findFirst()
                .orElse(clients.get(0)); // Fallback to first client
    }

    /**
     * Stream sorting is stable, so clients with equal averages keep their configured order; two
     * providers with no estimate, both at the 1000 ms default, are tried in list order.
     */
    private List<LLMClient> getSortedByLatency() {
        var eligible = getEligibleClients();
        return eligible.stream()
                .sorted(Comparator.comparingDouble(this::getAverageLatency))
                .toList();
    }

    /**
     * Applies the capability filter, then the latency threshold; if nothing survives, the full
     * client list is returned, so routing still has candidates, including clients that fail the
     * filter.
     */
    private List<LLMClient> getEligibleClients() {
        var stream = clients.stream();

        // Apply capability filter
        if (capabilityFilter != null) {
            stream = stream.filter(c -> capabilityFilter.test(c.getCapabilities()));
        }

        // Apply max latency filter (consider providers under threshold)
        if (maxLatencyMs != null) {
            stream = stream.filter(c -> getAverageLatency(c) <= maxLatencyMs);
        }

        var result = stream.toList();
        return result.isEmpty() ? clients : result;
    }

    /**
     * Without samples for the key, the provider's estimated latency is used, else 1000 ms; this is
     * what orders clients before any request has been made.
     */
    private double getAverageLatency(LLMClient client) {
        var key = getProviderKey(client);
        var history = latencyHistory.get(key);

        if (history == null || history.isEmpty()) {
            // No history - use provider's estimated latency or default
            return client.getCapabilities()
                    .getEstimatedLatencyMs()
                    .orElse(1000L); // Default 1s for unknown providers
        }

        // Calculate moving average of recent latencies, over a copy that other threads' samples
        // cannot change while it is read
        var samples = List.copyOf(history);
        // With 25 samples the window covers indexes 5 to 24, the newest 20; with 3 samples it
        // covers all three.
        var recent = samples.subList(
                Math.max(0, samples.size() - LATENCY_WINDOW_SIZE),
                samples.size()
        );

        return recent.stream()
                .mapToLong(Long::longValue)
                .average()
                .orElse(1000.0);
    }

    /**
     * computeIfAbsent creates the list once per key atomically, and the copy-on-write list lets
     * getAverageLatency copy it while other threads append.
     */
    private void recordLatency(String providerKey, long latency) {
        var history = latencyHistory.computeIfAbsent(
                providerKey,
                k -> new CopyOnWriteArrayList<>()
        );

        history.add(latency);

        // Trim old history
        while (history.size() > MAX_LATENCY_HISTORY) {
            history.remove(0);
        }
    }

    /**
     * Built as provider name, a slash, then model, so a provider named p with model m gives p/m;
     * the same key indexes history and both counter maps.
     */
    private String getProviderKey(LLMClient client) {
        return client.getCapabilities().getProviderName() + "/" + client.getModel();
    }

    /**
     * Latency statistics snapshot.
     */
    public record LatencyStats(
            Map<String, Double> avgLatencyPerProvider,
            String fastestProvider,
            double fastestLatencyMs
    ) {}

    /**
     * Builder for LatencyBasedRouter with advanced options.
     */
    public static class Builder {
        /**
         * Insertion order becomes the tie-break order among clients with equal average latency.
         */
        private final List<LLMClient> clients = new ArrayList<>();
        private Predicate<LLMCapabilities> capabilityFilter;
        private Long maxLatencyMs;

        /**
         * Null clients are accepted here but make build fail, since List.copyOf rejects null
         * elements.
         */
        public Builder addClient(LLMClient client) {
            this.clients.add(client);
            return this;
        }

        /**
         * Replaces any earlier filter rather than combining with it, so requireVision followed by
         * requireFunctionCalling keeps only the function-calling requirement.
         */
        public Builder requireCapability(Predicate<LLMCapabilities> filter) {
            this.capabilityFilter = filter;
            return this;
        }

        /**
         * Only consider providers with average latency under this threshold.
         * Useful to exclude slow providers even if they don't fail.
         */
        public Builder maxLatencyMs(long maxLatencyMs) {
            // Stored boxed; leaving it unset keeps the field null, which disables the threshold.
            this.maxLatencyMs = maxLatencyMs;
            return this;
        }

        public Builder requireVision() {
            return requireCapability(LLMCapabilities::supportsVision);
        }

        public Builder requireFunctionCalling() {
            return requireCapability(LLMCapabilities::supportsFunctionCalling);
        }

        /**
         * Throws IllegalArgumentException if no client was added.
         */
        public LatencyBasedRouter build() {
            return new LatencyBasedRouter(clients, capabilityFilter, maxLatencyMs);
        }
    }
}
