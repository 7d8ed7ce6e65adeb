/*
 * Forwards chat calls to a fixed list of LLM clients in turn, picking each one from a single
 * shared atomic counter reduced modulo the list size. A call makes as many attempts as there are
 * clients, advancing the counter on every attempt, and returns the first result that does not
 * throw; if all throw it raises LLMException carrying the last exception. Request, success and
 * failure counts are kept overall and per provider name plus model. Model, temperature, token and
 * capability settings are read from the first client in the list rather than from the rotation.
 */
package com.zalsavan.llm.routing;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Distributes requests evenly across all providers.
 * <p>
 * Useful for load balancing and when all providers are equivalent
 * in quality and cost (e.g., multiple API keys for the same provider).
 * </p>
 * <p>
 * Features:
 * - Thread-safe round-robin rotation
 * - Per-provider statistics tracking
 * - Fallback to next provider on failure
 * - Capability filtering
 * </p>
 */
public class RoundRobinRouter implements LLMRouter {

    private static final Logger logger = LoggerFactory.getLogger(RoundRobinRouter.class);

    private final List<LLMClient> clients;
    /**
     * Only ever incremented, and shared by all threads and by getPrimaryClient, so every attempt,
     * successful or not, moves the rotation forward by one.
     */
    private final AtomicInteger currentIndex = new AtomicInteger(0);

    // Statistics
    private final AtomicLong totalRequests = new AtomicLong();
    private final AtomicLong successfulRequests = new AtomicLong();
    private final AtomicLong failedRequests = new AtomicLong();
    private final Map<String, AtomicLong> requestsPerProvider = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> failuresPerProvider = new ConcurrentHashMap<>();

    private RoundRobinRouter(List<LLMClient> clients) {
        if (clients == null || clients.isEmpty()) {
            throw new IllegalArgumentException("At least one LLM client is required");
        }
        // List.copyOf rejects null elements and the copy cannot change size, so the modulo in
        // getNextClient always uses the same size.
        this.clients = List.copyOf(clients);
    }

    public static RoundRobinRouter of(LLMClient... clients) {
        return new RoundRobinRouter(List.of(clients));
    }

    public static RoundRobinRouter of(List<LLMClient> clients) {
        return new RoundRobinRouter(clients);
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
        // Advances the rotation, so each call here consumes a turn that the next chat call would
        // otherwise have taken.
        return getNextClient();
    }

    @Override
    public Optional<LLMClient> selectByCapability(Predicate<LLMCapabilities> filter) {
        // Ignores the rotation and returns the first matching client in list order, or empty when
        // none matches.
        return clients.stream()
                .filter(c -> filter.test(c.getCapabilities()))
                .findFirst();
    }

    @Override
    public String getModel() {
        // Return model from first client (or primary client if you prefer)
        return clients.get(0).getModel();
    }

    @Override
    public float getTemperature() {
        // Return temperature from first client (or primary client if you prefer)
        return clients.get(0).getTemperature();
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        // Return maxTokens from first client (or primary client if you prefer)
        return clients.get(0).getMaxTokens();
    }

    @Override
    public LLMCapabilities getCapabilities() {
        // Return capabilities from first client (or primary client if you prefer)
        return clients.get(0).getCapabilities();
    }

    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        totalRequests.incrementAndGet();

        Exception lastException = null;
        var startIndex = currentIndex.get();

        // Try all providers in rotation order
        for (int i = 0; i < clients.size(); i++) {
            // With three clients and the counter at 4, attempts go to indexes 1, 2 and then 0, and
            // the counter ends at 7 if all three fail.
            var client = getNextClient();
            var providerKey = getProviderKey(client);

            try {
                logger.debug("Round-robin chat with provider: {}", providerKey);
                // Incremented before the call, so it counts attempts, including ones that then
                // throw.
                requestsPerProvider.computeIfAbsent(providerKey, k -> new AtomicLong()).incrementAndGet();

                var response = client.chat(message, systemPrompt, history, tools);

                successfulRequests.incrementAndGet();
                return response;

            } catch (Exception e) {
                failuresPerProvider.computeIfAbsent(providerKey, k -> new AtomicLong()).incrementAndGet();
                logger.warn("Provider {} failed, trying next in rotation: {}", providerKey, e.getMessage());
                lastException = e;
            }
        }

        failedRequests.incrementAndGet();
        // Only the last exception is attached; earlier failures are seen only in the warning log.
        throw new LLMException("All LLM providers failed", lastException, "router", LLMException.ErrorType.SERVER_ERROR);
    }

    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        // Success means only that the client returned a stream; exceptions thrown later while the
        // caller reads it are not caught or counted here.
        totalRequests.incrementAndGet();

        Exception lastException = null;

        for (int i = 0; i < clients.size(); i++) {
            var client = getNextClient();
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
        throw new LLMException("All LLM providers failed", lastException, "router", LLMException.ErrorType.SERVER_ERROR);
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message, Optional<String> systemPrompt,
                                                 Optional<List<Map<String, Object>>> history,
                                                 Optional<List<Map<String, Object>>> tools) {
        // Same rotation and fallback as streamChat, for chunk-typed streams.
        totalRequests.incrementAndGet();

        Exception lastException = null;

        for (int i = 0; i < clients.size(); i++) {
            var client = getNextClient();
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
        throw new LLMException("All LLM providers failed", lastException, "router", LLMException.ErrorType.SERVER_ERROR);
    }

    @Override
    public RoutingStats getStats() {
        Map<String, Long> requests = new ConcurrentHashMap<>();
        // Values are read out of the atomic counters so the returned stats are a snapshot.
        requestsPerProvider.forEach((k, v) -> requests.put(k, v.get()));

        Map<String, Long> failures = new ConcurrentHashMap<>();
        failuresPerProvider.forEach((k, v) -> failures.put(k, v.get()));

        return new RoutingStats(
                totalRequests.get(),
                successfulRequests.get(),
                failedRequests.get(),
                requests,
                failures,
                Map.of() // No latency tracking in round-robin
        );
    }

    @Override
    public void resetStats() {
        totalRequests.set(0);
        successfulRequests.set(0);
        failedRequests.set(0);
        requestsPerProvider.clear();
        failuresPerProvider.clear();
        // Resetting the counter makes the next call start again at the first client.
        currentIndex.set(0);
    }

    /**
     * Get the current rotation index (for testing/debugging).
     */
    public int getCurrentIndex() {
        // Uses the same floorMod as getNextClient, giving the index the next call will use if no
        // other thread advances the counter first.
        return Math.floorMod(currentIndex.get(), clients.size());
    }

    /**
     * Get the next client in round-robin rotation.
     */
    private LLMClient getNextClient() {
        // floorMod keeps the index valid after the counter overflows
        int index = Math.floorMod(currentIndex.getAndIncrement(), clients.size());
        // After the counter wraps to negative values, -1 % 3 would be -1, but floorMod(-1, 3) is
        // 2, still a valid index.
        return clients.get(index);
    }

    private String getProviderKey(LLMClient client) {
        // Clients sharing a provider name and model share one set of per-provider counters.
        return client.getCapabilities().getProviderName() + "/" + client.getModel();
    }

    /**
     * Builder for RoundRobinRouter.
     */
    public static class Builder {
        /**
         * Insertion order is the rotation order and decides which client supplies the model and
         * settings.
         */
        private final List<LLMClient> clients = new ArrayList<>();

        public Builder addClient(LLMClient client) {
            this.clients.add(client);
            return this;
        }

        /**
         * Throws IllegalArgumentException when no client was added, and List.copyOf rejects any
         * null entry.
         */
        public RoundRobinRouter build() {
            return new RoundRobinRouter(clients);
        }
    }
}
