package com.zalsavan.llm.cache;

import java.util.List;
import java.util.Optional;

/**
 * SPI interface for semantic prompt caching.
 * Implementations can use different backends (in-memory, Redis, etc.).
 *
 * Semantic caching matches semantically similar prompts rather than
 * requiring exact string matches, enabling cache hits for reworded
 * queries like "What time is it?" vs "Tell me the current time".
 */
public interface SemanticCache {

    /**
     * Stores a prompt and its response in the cache.
     *
     * @param prompt The prompt to cache
     * @param response The response to cache
     * @return The created cache entry
     */
    CacheEntry put(String prompt, String response);

    /**
     * Stores a prompt and its response in the cache with context.
     *
     * @param prompt The prompt to cache
     * @param contextHash Optional hash of the context (documents, tools, memory)
     * @param response The response to cache
     * @return The created cache entry
     */
    CacheEntry put(String prompt, Optional<String> contextHash, String response);

    /**
     * Finds a semantically similar entry in the cache.
     *
     * @param prompt The prompt to look for
     * @param similarityThreshold Minimum similarity score (0.0-1.0)
     * @return The best matching entry if found above threshold
     */
    Optional<CacheEntry> findSimilar(String prompt, double similarityThreshold);

    /**
     * Finds a semantically similar entry in the cache, considering context.
     *
     * @param prompt The prompt to look for
     * @param contextHash Optional hash of the context
     * @param similarityThreshold Minimum similarity score (0.0-1.0)
     * @return The best matching entry if found above threshold
     */
    Optional<CacheEntry> findSimilar(String prompt, Optional<String> contextHash,
                                     double similarityThreshold);

    /**
     * Finds all similar entries above a threshold.
     *
     * @param prompt The prompt to look for
     * @param similarityThreshold Minimum similarity score
     * @param maxResults Maximum number of results to return
     * @return List of similar entries with scores
     */
    List<SimilarityResult> findAllSimilar(String prompt, double similarityThreshold,
                                          int maxResults);

    /**
     * Retrieves an entry by its exact hash.
     *
     * @param promptHash The hash of the prompt
     * @return The cache entry if found
     */
    Optional<CacheEntry> getByHash(String promptHash);

    /**
     * Removes a specific entry from the cache.
     *
     * @param promptHash The hash of the prompt to remove
     * @return true if an entry was removed
     */
    boolean remove(String promptHash);

    /**
     * Clears all entries from the cache.
     */
    void clear();

    /**
     * Returns the number of entries in the cache.
     *
     * @return The cache size
     */
    int size();

    /**
     * Returns cache statistics.
     *
     * @return Cache statistics
     */
    CacheStats getStats();

    /**
     * Resets cache statistics.
     */
    void resetStats();

    /**
     * Result of a similarity search.
     *
     * @param entry The matched cache entry
     * @param similarity The similarity score (0.0-1.0)
     */
    record SimilarityResult(
        CacheEntry entry,
        double similarity
    ) {}

    /**
     * Cache statistics.
     *
     * @param hits Total cache hits
     * @param misses Total cache misses
     * @param puts Total put operations
     * @param evictions Total evictions
     * @param currentSize Current number of entries
     * @param hitRate Hit rate (hits / (hits + misses))
     */
    record CacheStats(
        long hits,
        long misses,
        long puts,
        long evictions,
        int currentSize,
        double hitRate
    ) {
        /**
         * Creates an empty stats object.
         *
         * @return Empty stats with zero values
         */
        public static CacheStats empty() {
            // All counters start at zero, and hitRate is given as 0.0 directly. Computing hits /
            // (hits + misses) with no lookups would be 0/0 and yield NaN in a double, so an empty
            // stats object always reports a plain zero rate.
            return new CacheStats(0, 0, 0, 0, 0, 0.0);
        }
    }
}
