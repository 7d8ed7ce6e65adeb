/*
 * Wraps another LLMClient and answers prompts from a SemanticCache when a similar prompt was seen
 * before. Plain chat bypasses the cache when tools or history are present. Otherwise it looks up
 * the cache at the high threshold, then at the low threshold, and only on a double miss calls the
 * delegate and stores the returned text. The two streaming methods look up at the high threshold
 * only. On a miss they wrap the delegate's stream so the text is gathered while the caller
 * consumes it and written to the cache when the stream is closed. Model and capability queries are
 * forwarded unchanged.
 */
package com.zalsavan.llm.cache;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.utils.StreamEnds;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorator that adds semantic caching to any LLMClient.
 *
 * Wraps a delegate client and checks the cache before making API calls.
 * On cache miss, delegates to the underlying client and stores the response.
 *
 * Three-tier caching strategy:
 * - >= highThreshold (default 0.95): Cache HIT, return cached response
 * - lowThreshold-highThreshold (0.7-0.95): Gray zone, also return cached response by default
 * - < lowThreshold (< 0.7): Cache MISS, call API and store response
 *
 * Example:
 * <pre>
 * LLMClient cachedClient = CachedLLMClient.wrap(delegateClient)
 *     .withCache(InMemorySemanticCache.builder().build())
 *     .highThreshold(0.95)
 *     .lowThreshold(0.7)
 *     .build();
 * </pre>
 */
public class CachedLLMClient implements LLMClient {

    private static final Logger logger = LoggerFactory.getLogger(CachedLLMClient.class);

    /**
     * Receives every bypassed call and every cache miss; the builder does not null-check it.
     */
    private final LLMClient delegate;
    private final SemanticCache cache;

    // Three-tier threshold configuration
    private final double highThreshold;  // >= this: cache hit
    /**
     * Both thresholds are passed as given to SemanticCache.findSimilar; the builder performs no
     * range or ordering check on them.
     */
    private final double lowThreshold;   // < this: cache miss
    /**
     * Affects only the two streaming methods; chat() consults the cache regardless.
     */
    private final boolean cacheStreaming;

    /**
     * Builder for CachedLLMClient.
     */
    public static class Builder {
        private final LLMClient delegate;
        private SemanticCache cache;
        /**
         * The defaults 0.95 and 0.7 apply when the matching builder method is never called.
         */
        private double highThreshold = 0.95;
        private double lowThreshold = 0.7;
        private boolean cacheStreaming = true;

        /**
         * Only wrap() creates a builder, so every builder carries a delegate reference from the
         * start.
         */
        private Builder(LLMClient delegate) {
            this.delegate = delegate;
        }

        public Builder withCache(SemanticCache cache) {
            this.cache = cache;
            return this;
        }

        public Builder highThreshold(double threshold) {
            this.highThreshold = threshold;
            return this;
        }

        public Builder lowThreshold(double threshold) {
            this.lowThreshold = threshold;
            return this;
        }

        public Builder cacheStreaming(boolean enabled) {
            this.cacheStreaming = enabled;
            return this;
        }

        public CachedLLMClient build() {
            // Falls back to a fresh in-memory cache, so a client built without withCache() still
            // caches, but its cache is private to this instance.
            if (cache == null) {
                cache = InMemorySemanticCache.builder().build();
            }
            return new CachedLLMClient(this);
        }
    }

    private CachedLLMClient(Builder builder) {
        this.delegate = builder.delegate;
        this.cache = builder.cache;
        this.highThreshold = builder.highThreshold;
        this.lowThreshold = builder.lowThreshold;
        this.cacheStreaming = builder.cacheStreaming;
    }

    /**
     * Creates a builder wrapping the given client.
     */
    public static Builder wrap(LLMClient client) {
        return new Builder(client);
    }

    /**
     * chat() with three-tier cache check.
     *
     * - >= highThreshold: Cache HIT, return cached response
     * - lowThreshold-highThreshold: Gray zone, also return cached response
     * - < lowThreshold: Cache MISS, call API and store response
     */
    @Override
    public ChatResponse chat(String userMessage, Optional<String> systemMessage,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        // Don't cache if tools are present or history is present
        if (tools.isPresent() && !tools.get().isEmpty()) {
            // The cache lookup and put use only userMessage and systemMessage, so tool and history
            // inputs could not be told apart in the cache; such calls go straight to the delegate.
            logger.debug("Skipping cache - tools present");
            return delegate.chat(userMessage, systemMessage, history, tools);
        }

        if (history.isPresent() && !history.get().isEmpty()) {
            logger.debug("Skipping cache - history present");
            return delegate.chat(userMessage, systemMessage, history, tools);
        }

        // Check cache for high-threshold hit
        Optional<CacheEntry> cached = cache.findSimilar(userMessage, systemMessage, highThreshold);
        // A hit at the high threshold avoids the second lookup.
        if (cached.isPresent()) {
            logger.info("Cache HIT (similarity >= {})", highThreshold);
            // Only the stored text is kept, so a cached response is rebuilt from that text, with
            // null passed as the second argument.
            return new ChatResponse(cached.get().response(), null);
        }

        // Gray zone: also check with low threshold
        cached = cache.findSimilar(userMessage, systemMessage, lowThreshold);
        if (cached.isPresent()) {
            logger.debug("Gray zone hit (similarity {}-{}), using cached response",
                lowThreshold, highThreshold);
            return new ChatResponse(cached.get().response(), null);
        }

        // Nothing is stored if the delegate throws, because the put comes after the delegate call
        // returns.
        logger.debug("Cache MISS");

        // Cache miss - call delegate
        ChatResponse response = delegate.chat(userMessage, systemMessage, history, tools);

        // Store in cache
        cache.put(userMessage, systemMessage, response.getContent());

        return response;
    }

    /**
     * Like chat(), tools or history bypass the cache.
     */
    @Override
    public Stream<String> streamChat(String userMessage, Optional<String> systemMessage,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        // If streaming caching disabled, tools present or history present, pass through
        if (!cacheStreaming || (tools.isPresent() && !tools.get().isEmpty())
                || (history.isPresent() && !history.get().isEmpty())) {
            return delegate.streamChat(userMessage, systemMessage, history, tools);
        }

        // Check cache
        Optional<CacheEntry> cached = cache.findSimilar(userMessage, systemMessage, highThreshold);
        if (cached.isPresent()) {
            logger.info("Cache HIT (streaming)");
            // A hit yields the whole stored text as a single element instead of token-sized
            // pieces.
            return Stream.of(cached.get().response());
        }

        // Cache miss - stream and capture
        StringBuilder captured = new StringBuilder();
        Stream<String> stream = delegate.streamChat(userMessage, systemMessage, history, tools);

        // peek appends each element as the caller pulls it, and onClose writes the cache entry
        // only when the caller closes the stream, for example with try-with-resources. A stream
        // that is consumed but never closed, left before its end or failed stores nothing.
        boolean[] isComplete = {false};
        return StreamEnds.watch(stream.peek(captured::append), () -> isComplete[0] = true, e -> { })
            .onClose(() -> {
                if (isComplete[0] && captured.length() > 0) {
                    cache.put(userMessage, systemMessage, captured.toString());
                }
            });
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String userMessage, Optional<String> systemMessage,
                                                 Optional<List<Map<String, Object>>> history,
                                                 Optional<List<Map<String, Object>>> tools) {
        // If streaming caching disabled, tools present or history present, pass through
        if (!cacheStreaming || (tools.isPresent() && !tools.get().isEmpty())
                || (history.isPresent() && !history.get().isEmpty())) {
            return delegate.streamChatWithSpec(userMessage, systemMessage, history, tools);
        }

        // Check cache
        Optional<CacheEntry> cached = cache.findSimilar(userMessage, systemMessage, highThreshold);
        if (cached.isPresent()) {
            logger.info("Cache HIT (streaming)");
            // The hit is returned as a synthesized start, content and done sequence with STOP and
            // no usage, so consumers see the usual chunk shape.
            return Stream.of(
                ChatChunk.start(getModel(), null),
                ChatChunk.content(cached.get().response(), 0, 0),
                ChatChunk.done(ChatChunk.FinishReason.STOP, null)
            );
        }

        // Cache miss - stream and capture
        StringBuilder captured = new StringBuilder();
        // Single-element arrays let the lambdas below set flags, since lambdas can only capture
        // effectively final locals.
        boolean[] isComplete = {false};
        boolean[] hasError = {false};

        Stream<ChatChunk> stream = delegate.streamChatWithSpec(userMessage, systemMessage, history, tools);

        return stream
            .peek(chunk -> {
                // Only the content, done and error chunk kinds affect caching; any other chunk is
                // passed through unrecorded.
                if (chunk.isContent() && chunk.getContent() != null) {
                    captured.append(chunk.getContent());
                } else if (chunk.isDone()) {
                    isComplete[0] = true;
                } else if (chunk.isError()) {
                    hasError[0] = true;
                }
            })
            .onClose(() -> {
                // Only cache if stream completed without error
                if (isComplete[0] && !hasError[0] && captured.length() > 0) {
                    cache.put(userMessage, systemMessage, captured.toString());
                }
            });
    }

    /**
     * The metadata getters forward to the delegate unchanged, so the wrapper reports the
     * delegate's model and limits.
     */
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

    // ==================== Cache Accessors ====================

    /**
     * Returns the underlying delegate client.
     */
    public LLMClient getDelegate() {
        return delegate;
    }

    /**
     * Returns cache statistics.
     */
    public SemanticCache.CacheStats getCacheStats() {
        return cache.getStats();
    }

    /**
     * Returns the underlying cache.
     */
    public SemanticCache getCache() {
        return cache;
    }

    /**
     * Clears all cache entries.
     */
    public void clearCache() {
        cache.clear();
    }

    /**
     * Warms the cache with known prompt-response pairs.
     */
    public void warmCache(Map<String, String> promptResponses) {
        // Uses the put overload without a system message, so warmed entries are added without one;
        // the count logged is the size of the map.
        promptResponses.forEach((prompt, response) -> cache.put(prompt, response));
        logger.info("Warmed cache with {} entries", promptResponses.size());
    }
}
