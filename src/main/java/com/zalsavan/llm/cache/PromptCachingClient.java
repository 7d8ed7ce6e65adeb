/*
 * Wraps another LLMClient and adds cache-control markers to the request before forwarding it. The
 * last tool definition gets a cache_control entry. History messages get _cache_control entries at
 * evenly spaced positions, and tools plus history together never exceed MAX_CACHE_BREAKPOINTS
 * markers. Tools and messages are copied into new maps, so the caller's lists are never modified.
 * The two non-streaming chat methods also read the cache read and creation token counts from each
 * response into running counters. The statistics getters derive the hit rate and estimated savings
 * from those counters.
 */
package com.zalsavan.llm.cache;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.models.chat.ContentPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * LLMClient wrapper that automatically inserts cache control markers for prompt caching.
 *
 * Cache markers are inserted at strategic points:
 * - Tool definitions (if present) - the last tool is marked
 * - Conversation history breakpoints - configurable
 *
 * Usage:
 * <pre>
 * LLMClient cached = PromptCachingClient.builder()
 *     .client(baseClient)
 *     .cacheSystemPrompt(true)
 *     .cacheTools(true)
 *     .cacheHistoryBreakpoints(4)
 *     .build();
 * </pre>
 */
public class PromptCachingClient implements LLMClient {

    /**
     * Every call, streaming or not, ends in this client with the transformed inputs.
     */
    private final LLMClient delegate;
    private final boolean cacheSystemPrompt;
    private final boolean cacheTools;
    private final int cacheHistoryBreakpoints;
    private final int minTokensForCaching;

    // Cache usage tracking
    private long totalCacheReadTokens = 0;
    private long totalCacheCreationTokens = 0;
    private long requestCount = 0;
    private long requestsWithCacheHit = 0;

    private PromptCachingClient(Builder builder) {
        this.delegate = builder.client;
        this.cacheSystemPrompt = builder.cacheSystemPrompt;
        this.cacheTools = builder.cacheTools;
        this.cacheHistoryBreakpoints = builder.cacheHistoryBreakpoints;
        this.minTokensForCaching = builder.minTokensForCaching;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getModel() {
        return delegate.getModel();
    }

    @Override
    public float getTemperature() {
        return delegate.getTemperature();
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        return delegate.getMaxTokens();
    }

    @Override
    public LLMCapabilities getCapabilities() {
        return delegate.getCapabilities();
    }

    @Override
    public boolean supportsToolMessages() {
        return delegate.supportsToolMessages();
    }

    @Override
    public ChatResponse chat(String userMessage, Optional<String> systemMessage,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        // Transform inputs with cache markers
        Optional<String> cachedSystemPrompt = transformSystemPrompt(systemMessage);
        // The budget is computed from the caller's tools before transformTools runs, so a marked
        // last tool is counted exactly once.
        Optional<List<Map<String, Object>>> cachedHistory = transformHistory(history, historyBreakpointBudget(tools));
        Optional<List<Map<String, Object>>> cachedTools = transformTools(tools);

        // The delegate receives copies, so the caller's history and tool maps stay unmarked.
        ChatResponse response = delegate.chat(userMessage, cachedSystemPrompt, cachedHistory, cachedTools);

        // Track cache usage
        trackCacheUsage(response);

        return response;
    }

    /**
     * Multipart messages follow the same transform-then-track steps as the text overload.
     */
    @Override
    public ChatResponse chat(List<ContentPart> messageParts, Optional<String> systemMessage,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        Optional<String> cachedSystemPrompt = transformSystemPrompt(systemMessage);
        Optional<List<Map<String, Object>>> cachedHistory = transformHistory(history, historyBreakpointBudget(tools));
        Optional<List<Map<String, Object>>> cachedTools = transformTools(tools);

        ChatResponse response = delegate.chat(messageParts, cachedSystemPrompt, cachedHistory, cachedTools);
        trackCacheUsage(response);
        return response;
    }

    @Override
    public Stream<String> streamChat(String userMessage, Optional<String> systemMessage,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        // Transform inputs with cache markers
        Optional<String> cachedSystemPrompt = transformSystemPrompt(systemMessage);
        Optional<List<Map<String, Object>>> cachedHistory = transformHistory(history, historyBreakpointBudget(tools));
        Optional<List<Map<String, Object>>> cachedTools = transformTools(tools);

        // Streaming calls return no ChatResponse, so their cache token counts never reach the
        // statistics.
        return delegate.streamChat(userMessage, cachedSystemPrompt, cachedHistory, cachedTools);
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String userMessage, Optional<String> systemMessage,
                                                 Optional<List<Map<String, Object>>> history,
                                                 Optional<List<Map<String, Object>>> tools) {
        Optional<String> cachedSystemPrompt = transformSystemPrompt(systemMessage);
        Optional<List<Map<String, Object>>> cachedHistory = transformHistory(history, historyBreakpointBudget(tools));
        Optional<List<Map<String, Object>>> cachedTools = transformTools(tools);

        return delegate.streamChatWithSpec(userMessage, cachedSystemPrompt, cachedHistory, cachedTools);
    }

    /**
     * Passes the system prompt through unchanged.
     */
    private Optional<String> transformSystemPrompt(Optional<String> systemMessage) {
        // Returns the same Optional it was given, whatever cacheSystemPrompt is set to.
        return systemMessage;
    }

    /**
     * Number of breakpoints left for the history: a cache marker on the tools uses one
     * of the {@link #MAX_CACHE_BREAKPOINTS} slots.
     */
    private int historyBreakpointBudget(Optional<List<Map<String, Object>>> tools) {
        // For example, with 4 history breakpoints configured and a non-empty tool list: min(4, 4 -
        // 1) = 3. Without tools the budget is 4. A negative configured value becomes 0, which
        // leaves the history untouched.
        int toolBreakpoints = cacheTools && tools.isPresent() && !tools.get().isEmpty() ? 1 : 0;
        return Math.max(0, Math.min(cacheHistoryBreakpoints, MAX_CACHE_BREAKPOINTS - toolBreakpoints));
    }

    /**
     * Transforms conversation history with cache control markers.
     *
     * Marks certain messages in history as cache breakpoints.
     */
    private Optional<List<Map<String, Object>>> transformHistory(
            Optional<List<Map<String, Object>>> history, int breakpointBudget) {
        // Returns the caller's own Optional, not a copy, when there is nothing to mark.
        if (history.isEmpty() || history.get().isEmpty() || breakpointBudget == 0) {
            return history;
        }

        List<Map<String, Object>> messages = history.get();
        List<Map<String, Object>> transformed = new ArrayList<>();

        int totalMessages = messages.size();
        // Distribute breakpoints across the history; never mark more breakpoints than the
        // budget allows, which may be less than the requested count once tools consume slots.
        int breakpointInterval = Math.max(1, totalMessages / Math.max(1, breakpointBudget));

        int breakpointsPlaced = 0;
        for (int i = 0; i < totalMessages; i++) {
            // This is a shallow copy; the new key lands in the copy, while nested values stay
            // shared with the caller's map.
            Map<String, Object> msg = new HashMap<>(messages.get(i));

            // Mark breakpoints at intervals (but not the last message)
            if (i > 0 && i % breakpointInterval == 0 && i < totalMessages - 1
                    && breakpointsPlaced < breakpointBudget) {
                // History markers use the key _cache_control, unlike the cache_control key added
                // to tools.
                msg.put("_cache_control", Map.of("type", "ephemeral"));
                breakpointsPlaced++;
            }

            transformed.add(msg);
        }

        return Optional.of(transformed);
    }

    /**
     * Transforms tool definitions with cache control markers.
     *
     * Tools are typically static, so caching them saves tokens
     * on repeated calls.
     */
    private Optional<List<Map<String, Object>>> transformTools(
            Optional<List<Map<String, Object>>> tools) {
        if (!cacheTools || tools.isEmpty() || tools.get().isEmpty()) {
            return tools;
        }

        List<Map<String, Object>> toolList = tools.get();
        List<Map<String, Object>> transformed = new ArrayList<>();

        for (int i = 0; i < toolList.size(); i++) {
            // Each tool is shallow-copied so the marker lands only in the forwarded list.
            Map<String, Object> tool = new HashMap<>(toolList.get(i));

            // Add cache_control to last tool (marks entire tools section as cached)
            if (i == toolList.size() - 1) {
                tool.put("cache_control", Map.of("type", "ephemeral"));
            }

            transformed.add(tool);
        }

        return Optional.of(transformed);
    }

    /**
     * Tracks cache usage from response.
     */
    private void trackCacheUsage(ChatResponse response) {
        // Counts every tracked request, including responses that carry no cache token counts.
        requestCount++;
        // A hit is counted only for a positive read count; a present value of 0 adds nothing and
        // counts as no hit.
        response.getCacheReadInputTokens().ifPresent(t -> {
            totalCacheReadTokens += t;
            if (t > 0) {
                requestsWithCacheHit++;
            }
        });
        response.getCacheCreationInputTokens().ifPresent(t -> totalCacheCreationTokens += t);
    }

    // ==================== Statistics ====================

    /**
     * Returns total cache read tokens.
     */
    public long getTotalCacheReadTokens() {
        return totalCacheReadTokens;
    }

    /**
     * Returns total cache creation tokens.
     */
    public long getTotalCacheCreationTokens() {
        return totalCacheCreationTokens;
    }

    /**
     * Returns request count.
     */
    public long getRequestCount() {
        return requestCount;
    }

    /**
     * Returns cache hit rate (requests with cache read / total requests).
     */
    public double getCacheHitRate() {
        // With no requests the rate is 0.0 rather than a division by zero.
        if (requestCount == 0) return 0.0;
        return (double) requestsWithCacheHit / requestCount;
    }

    /**
     * Returns estimated cost savings (cache reads vs creation).
     * Cache reads cost 10% of normal, creation costs 125%.
     */
    public double getEstimatedSavings() {
        long totalCachedTokens = totalCacheReadTokens + totalCacheCreationTokens;
        if (totalCachedTokens == 0) return 0.0;

        // Savings = (tokens read at 90% discount) - (tokens created at 25% markup)
        double readSavings = totalCacheReadTokens * 0.9;
        double creationCost = totalCacheCreationTokens * 0.25;

        // The result is a fraction of all cached tokens. For example, 1000 read and 200 created
        // give (900 - 50) / 1200 ≈ 0.708. Creation alone, such as 400 created and 0 read, gives
        // -100 / 400 = -0.25.
        return (readSavings - creationCost) / totalCachedTokens;
    }

    /**
     * Resets statistics.
     */
    public void resetStats() {
        // Clears only the counters; configuration and the delegate are kept.
        totalCacheReadTokens = 0;
        totalCacheCreationTokens = 0;
        requestCount = 0;
        requestsWithCacheHit = 0;
    }

    // ==================== Accessors ====================

    /**
     * Returns the underlying delegate client.
     */
    public LLMClient getDelegate() {
        return delegate;
    }

    /**
     * Returns whether system prompt caching is enabled.
     */
    public boolean isCacheSystemPromptEnabled() {
        return cacheSystemPrompt;
    }

    /**
     * Returns whether tool caching is enabled.
     */
    public boolean isCacheToolsEnabled() {
        return cacheTools;
    }

    /**
     * Returns configured history breakpoints.
     */
    public int getCacheHistoryBreakpoints() {
        return cacheHistoryBreakpoints;
    }

    // ==================== Builder ====================

    /** Most cache breakpoints placed in one request. */
    private static final int MAX_CACHE_BREAKPOINTS = 4;

    /**
     * Builder for PromptCachingClient.
     */
    public static class Builder {
        private LLMClient client;
        private boolean cacheSystemPrompt = true;
        private boolean cacheTools = true;
        /**
         * The default asks for the full limit; historyBreakpointBudget lowers it when tools take a
         * slot.
         */
        private int cacheHistoryBreakpoints = MAX_CACHE_BREAKPOINTS;
        private int minTokensForCaching = 1024;

        public Builder client(LLMClient client) {
            this.client = client;
            return this;
        }

        public Builder cacheSystemPrompt(boolean enabled) {
            this.cacheSystemPrompt = enabled;
            return this;
        }

        public Builder cacheTools(boolean enabled) {
            this.cacheTools = enabled;
            return this;
        }

        public Builder cacheHistoryBreakpoints(int breakpoints) {
            // Caps values only from above, so 10 becomes 4. A negative value is stored as given
            // and later treated as 0 by historyBreakpointBudget.
            this.cacheHistoryBreakpoints = Math.min(breakpoints, MAX_CACHE_BREAKPOINTS);
            return this;
        }

        public Builder minTokensForCaching(int tokens) {
            // Any value below 1024 is raised to 1024.
            this.minTokensForCaching = Math.max(tokens, 1024);
            return this;
        }

        public PromptCachingClient build() {
            // The delegate is the only required setting; every other option keeps its builder
            // default.
            if (client == null) {
                throw new IllegalStateException("LLMClient is required");
            }
            return new PromptCachingClient(this);
        }
    }
}
