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
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM router that selects providers based on required capabilities.
 *
 * <p>Requests are routed to the providers whose capabilities match the
 * configured default requirement, in the order the clients were added.
 * If no provider matches, all providers are tried.</p>
 *
 * <p>Usage:
 * <pre>{@code
 * CapabilityRouter router = CapabilityRouter.builder()
 *     .addClient(new OpenAIClient("gpt-4o", config))
 *     .addClient(new AnthropicClient("claude-3-5-sonnet", config))
 *     .addClient(new OpenRouterClient("llama-3.1-70b", config))
 *     .defaultRequirement(LLMCapabilities::supportsVision)
 *     .build();
 *
 * // Routes to a vision-capable provider
 * ChatResponse response = router.chat("What's in this image?", Optional.empty(), ...);
 * }</pre>
 * </p>
 *
 * <p><strong>Thread safety:</strong> This class is thread-safe.</p>
 */
public class CapabilityRouter implements LLMRouter {

    private static final Logger logger = LoggerFactory.getLogger(CapabilityRouter.class);

    /**
     * Insertion order of this list is the order in which providers are tried and selected.
     */
    private final List<LLMClient> clients;
    private final Predicate<LLMCapabilities> defaultRequirement;

    private final AtomicLong totalRequests = new AtomicLong();
    private final AtomicLong successfulRequests = new AtomicLong();
    private final AtomicLong failedRequests = new AtomicLong();
    private final Map<String, AtomicLong> requestsPerProvider = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> failuresPerProvider = new ConcurrentHashMap<>();

    /**
     * Creates a new capability router.
     *
     * @param clients the list of clients to choose from
     * @param defaultRequirement default capability requirement for filtering
     */
    private CapabilityRouter(List<LLMClient> clients,
                             Predicate<LLMCapabilities> defaultRequirement) {
        if (clients == null || clients.isEmpty()) {
            throw new IllegalArgumentException("At least one LLM client is required");
        }
        // List.copyOf throws NullPointerException on a null element, so a null added through the
        // Builder fails here. The copy also detaches the router from later Builder changes.
        this.clients = List.copyOf(clients);
        this.defaultRequirement = defaultRequirement;
    }

    /**
     * Creates a router with the given clients (no default requirement).
     *
     * @param clients the LLM clients to route between
     * @return a new CapabilityRouter
     */
    public static CapabilityRouter of(LLMClient... clients) {
        // With no arguments, this throws IllegalArgumentException from the constructor.
        return new CapabilityRouter(List.of(clients), null);
    }

    /**
     * Gets a fluent builder.
     *
     * @return a new CapabilityRouter.Builder
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<LLMClient> getClients() {
        return clients;
    }

    @Override
    public LLMClient getPrimaryClient() {
        // The predicate is evaluated on every call, including from getModel and the other
        // accessors. With no match, the first client is used.
        if (defaultRequirement != null) {
            // Use the default requirement to select primary
            return selectByCapability(defaultRequirement).orElse(clients.get(0));
        }
        return clients.get(0);
    }

    /**
     * Selects the first provider matching the given capability requirement.
     *
     * @param requirement predicate to match provider capabilities
     * @return Optional containing the matching client, or empty if none match
     */
    @Override
    public Optional<LLMClient> selectByCapability(Predicate<LLMCapabilities> requirement) {
        // First match in insertion order. Unlike getPrimaryClient, this returns empty when none
        // match and has no fallback.
        return clients.stream()
            .filter(client -> requirement.test(client.getCapabilities()))
            .findFirst();
    }

    /**
     * Selects a provider with vision capability.
     *
     * @return first vision-capable client
     */
    public Optional<LLMClient> selectVisionCapable() {
        return selectByCapability(LLMCapabilities::supportsVision);
    }

    /**
     * Selects a provider with function calling capability.
     *
     * @return first tool-capable client
     */
    public Optional<LLMClient> selectToolCapable() {
        return selectByCapability(LLMCapabilities::supportsFunctionCalling);
    }

    /**
     * Selects a provider with structured output capability.
     *
     * @return first structured-output client
     */
    public Optional<LLMClient> selectStructuredOutputCapable() {
        return selectByCapability(LLMCapabilities::supportsStructuredOutput);
    }

    /**
     * Selects a provider with a sufficiently large context window.
     *
     * @param minContextTokens minimum required context window
     * @return first client with sufficient context
     */
    public Optional<LLMClient> selectWithMinContext(int minContextTokens) {
        // Inclusive: a client whose getMaxInputTokens is 128000 matches minContextTokens 128000.
        return selectByCapability(caps -> caps.getMaxInputTokens() >= minContextTokens);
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
    public ChatResponse chat(String message,
                             Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> conversationHistory,
                             Optional<List<Map<String, Object>>> tools) {
        totalRequests.incrementAndGet();

        Exception lastException = null;

        // Try all clients that match the default capability requirement
        List<LLMClient> eligibleClients = getEligibleClients();

        // Providers are tried in order and the first success returns. Each attempt is counted for
        // its provider before the call, so for chat the requests minus failures of a key are its
        // successes.
        for (LLMClient client : eligibleClients) {
            String providerKey = getProviderKey(client);

            try {
                logger.debug("Attempting chat with capability-matched provider: {}", providerKey);
                requestsPerProvider.computeIfAbsent(providerKey,
                    k -> new AtomicLong()).incrementAndGet();

                ChatResponse response = client.chat(
                    message, systemPrompt, conversationHistory, tools);

                successfulRequests.incrementAndGet();
                return response;

            } catch (Exception e) {
                // Only Exception subclasses trigger failover. An Error propagates at once without
                // counting failedRequests.
                failuresPerProvider.computeIfAbsent(providerKey,
                    k -> new AtomicLong()).incrementAndGet();
                logger.warn("Provider {} failed, trying next: {}", providerKey, e.getMessage());
                lastException = e;
            }
        }

        failedRequests.incrementAndGet();
        // The eligible list is never empty, so lastException always holds the last provider's
        // failure.
        throw new LLMException("All capability-matching LLM providers failed", lastException);
    }

    @Override
    public Stream<String> streamChat(String message,
                                     Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> conversationHistory,
                                     Optional<List<Map<String, Object>>> tools) {
        totalRequests.incrementAndGet();

        Exception lastException = null;

        for (LLMClient client : getEligibleClients()) {
            String providerKey = getProviderKey(client);

            try {
                requestsPerProvider.computeIfAbsent(providerKey,
                    k -> new AtomicLong()).incrementAndGet();

                Stream<String> stream = client.streamChat(
                    message, systemPrompt, conversationHistory, tools);

                // A stream counts as successful once obtained. Errors raised while it is consumed
                // do not fail over to the next provider.
                successfulRequests.incrementAndGet();
                return stream;

            } catch (Exception e) {
                failuresPerProvider.computeIfAbsent(providerKey,
                    k -> new AtomicLong()).incrementAndGet();
                lastException = e;
            }
        }

        failedRequests.incrementAndGet();
        // Unlike chat, the stream variants pass "router" and SERVER_ERROR to LLMException.
        throw new LLMException("All LLM providers failed", lastException,
            "router", LLMException.ErrorType.SERVER_ERROR);
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message,
                                                Optional<String> systemPrompt,
                                                Optional<List<Map<String, Object>>> conversationHistory,
                                                Optional<List<Map<String, Object>>> tools) {
        totalRequests.incrementAndGet();

        Exception lastException = null;

        for (LLMClient client : getEligibleClients()) {
            String providerKey = getProviderKey(client);

            try {
                requestsPerProvider.computeIfAbsent(providerKey,
                    k -> new AtomicLong()).incrementAndGet();

                Stream<ChatChunk> stream = client.streamChatWithSpec(
                    message, systemPrompt, conversationHistory, tools);

                successfulRequests.incrementAndGet();
                return stream;

            } catch (Exception e) {
                failuresPerProvider.computeIfAbsent(providerKey,
                    k -> new AtomicLong()).incrementAndGet();
                lastException = e;
            }
        }

        failedRequests.incrementAndGet();
        throw new LLMException("All LLM providers failed", lastException,
            "router", LLMException.ErrorType.SERVER_ERROR);
    }

    @Override
    public RoutingStats getStats() {
        // Copies the current values, so the returned maps do not change with later traffic. The
        // totals are read separately from the maps.
        Map<String, Long> requests = new ConcurrentHashMap<>();
        requestsPerProvider.forEach((k, v) -> requests.put(k, v.get()));

        Map<String, Long> failures = new ConcurrentHashMap<>();
        failuresPerProvider.forEach((k, v) -> failures.put(k, v.get()));

        return new RoutingStats(
            totalRequests.get(),
            successfulRequests.get(),
            failedRequests.get(),
            requests,
            failures,
            Map.of()
        );
    }

    @Override
    public void resetStats() {
        // Not atomic with in-flight requests. A call that finishes after the clear recreates its
        // provider key with a count of 1 and can leave successfulRequests above totalRequests.
        totalRequests.set(0);
        successfulRequests.set(0);
        failedRequests.set(0);
        requestsPerProvider.clear();
        failuresPerProvider.clear();
    }

    private List<LLMClient> getEligibleClients() {
        if (defaultRequirement == null) {
            return clients;
        }
        // If there are eligible clients, return them. Otherwise, return all clients
        // as a last resort
        List<LLMClient> eligible = clients.stream()
            .filter(client -> defaultRequirement.test(client.getCapabilities()))
            .toList();
        // With the fallback to all clients, a request can still reach a provider that fails the
        // requirement.
        return eligible.isEmpty() ? clients : eligible;
    }

    private String getProviderKey(LLMClient client) {
        // Clients with the same provider name and model share one key, shaped providerName/model,
        // and so share counters.
        return client.getCapabilities().getProviderName() + "/" + client.getModel();
    }

    // ==================== BUILDER ====================

    public static class Builder {
        private final List<LLMClient> clients = new ArrayList<>();
        private Predicate<LLMCapabilities> defaultRequirement;

        public Builder addClient(LLMClient client) {
            // Null is accepted here and rejected at build by List.copyOf.
            clients.add(client);
            return this;
        }

        public Builder defaultRequirement(Predicate<LLMCapabilities> requirement) {
            // Replaces any earlier requirement: requireVision() followed by
            // requireFunctionCalling() keeps only function calling.
            this.defaultRequirement = requirement;
            return this;
        }

        /**
         * Sets the requirement that providers support vision.
         *
         * @return this builder
         */
        public Builder requireVision() {
            return defaultRequirement(LLMCapabilities::supportsVision);
        }

        /**
         * Sets the requirement that providers support function calling.
         *
         * @return this builder
         */
        public Builder requireFunctionCalling() {
            return defaultRequirement(LLMCapabilities::supportsFunctionCalling);
        }

        /**
         * Sets the requirement that providers support structured output.
         *
         * @return this builder
         */
        public Builder requireStructuredOutput() {
            return defaultRequirement(LLMCapabilities::supportsStructuredOutput);
        }

        public CapabilityRouter build() {
            return new CapabilityRouter(clients, defaultRequirement);
        }
    }
}
