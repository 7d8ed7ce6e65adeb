/*
 * Caches LLM responses against prompts and finds them again either by exact hash or by embedding
 * similarity. put evicts the least recently accessed entry when full, sometimes sweeps expired
 * entries, then stores a new entry keyed by a random id with a SHA-256 hash and an embedding of
 * the combined prompt text. findSimilar first scans for a live entry with the same hash and only
 * on failure embeds the query and picks the entry with the highest cosine similarity. Each hit
 * replaces the stored entry with an access-updated copy, which feeds eviction order, and atomic
 * counters back getStats.
 */
package com.zalsavan.llm.cache;

import com.zalsavan.exceptions.LLMException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe in-memory implementation of SemanticCache.
 * 
 * <p>Uses a concurrent HashMap for storage with embeddings stored alongside entries.
 * Similarity search is O(n) over all entries.</p>
 */
public class InMemorySemanticCache implements SemanticCache {

    private static final Logger logger = LoggerFactory.getLogger(InMemorySemanticCache.class);

    /**
     * Keyed by entry id, not by hash, so every hash lookup scans all values.
     */
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();
    private final EmbeddingProvider embeddingProvider;
    /**
     * An entry counts as expired once now passes createdAt plus this many seconds; lookups skip it
     * and cleanExpired deletes it.
     */
    private final long ttlSeconds;
    /**
     * Checked before each insert, and at most one entry is evicted per put.
     */
    private final int maxEntries;
    /**
     * When true, hashing and embedding both include the system prompt, so the same prompt under
     * two system prompts gives two distinct entries.
     */
    private final boolean includeSystemPrompt;
    
    // Statistics
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    private final AtomicLong puts = new AtomicLong();
    private final AtomicLong evictions = new AtomicLong();

    private InMemorySemanticCache(Builder builder) {
        this.embeddingProvider = builder.embeddingProvider;
        this.ttlSeconds = builder.ttlSeconds;
        this.maxEntries = builder.maxEntries;
        this.includeSystemPrompt = builder.includeSystemPrompt;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public CacheEntry put(String prompt, String response) {
        return put(prompt, Optional.empty(), response);
    }

    @Override
    public CacheEntry put(String prompt, Optional<String> systemPrompt, String response) {
        // Eviction runs before the insert, so with maxEntries 2 and two stored entries one is
        // removed and the size returns to 2.
        evictIfNecessary();
        
        // puts is read before its increment below, so the sweep runs on the first put and then
        // whenever 100, 200 and so on puts have completed; after resetStats it runs again on the
        // next put.
        if(puts.get() % 100 == 0) { // Periodically clean expired entries
    		cleanExpired();
        }
        
        String promptHash = hash(prompt, systemPrompt);
        float[] embedding = embeddingProvider.embed(
            combinePrompts(prompt, systemPrompt), 
            EmbeddingTask.CLUSTERING
        );
        
        CacheEntry entry = CacheEntry.create(
            UUID.randomUUID().toString(),
            promptHash,
            embedding,
            prompt,
            systemPrompt,
            response
        );
        
        // No lookup by hash happens first, so putting the same prompt twice stores two entries
        // with different ids.
        cache.put(entry.id(), entry);
        puts.incrementAndGet();
        
        // Logs only the first 8 of the 64 hex characters.
        logger.debug("Cached response for prompt hash: {} (cache size: {})", 
            promptHash.substring(0, 8), cache.size());
        
        return entry;
    }

    @Override
    public Optional<CacheEntry> findSimilar(String prompt, double minSimilarity) {
        return findSimilar(prompt, Optional.empty(), minSimilarity);
    }

    @Override
    public Optional<CacheEntry> findSimilar(String prompt, Optional<String> systemPrompt, double minSimilarity) {
        // First check exact hash match
        String promptHash = hash(prompt, systemPrompt);
        // The exact scan comes first so a repeated prompt is answered without calling the
        // embedding provider.
        for (CacheEntry entry : cache.values()) {
            // Expired entries are skipped even when the hash matches, so the search falls through
            // to the similarity stage.
            if (entry.promptHash().equals(promptHash) && !entry.isExpired(ttlSeconds)) {
                hits.incrementAndGet();
                // The updated copy replaces the stored entry under the same id, unless another
                // thread removed it meanwhile; concurrent hits each count on the current entry.
                CacheEntry updated = cache.computeIfPresent(entry.id(), (id, current) -> current.withAccess());
                logger.debug("Exact cache hit for prompt hash: {}", promptHash.substring(0, 8));
                return Optional.of(updated != null ? updated : entry);
            }
        }
        
        // Generate embedding for query
        float[] queryEmbedding = embeddingProvider.embed(
            combinePrompts(prompt, systemPrompt),
            EmbeddingTask.CLUSTERING
        );
        
        // Find most similar entry
        CacheEntry bestMatch = null;
        // Starting at minSimilarity with a strict comparison means a candidate must exceed the
        // threshold: with 0.9, a score of 0.9 misses and 0.91 hits; on equal scores the first
        // entry iterated is kept.
        double bestSimilarity = minSimilarity;
        
        for (CacheEntry entry : cache.values()) {
            if (entry.isExpired(ttlSeconds)) {
                continue;
            }
            
            double similarity = EmbeddingProvider.cosineSimilarity(queryEmbedding, entry.embedding());
            if (similarity > bestSimilarity) {
                bestSimilarity = similarity;
                bestMatch = entry;
            }
        }
        
        if (bestMatch != null) {
            hits.incrementAndGet();
            // Same access update as the exact path; if the entry was removed meanwhile, the
            // unchanged match found by the scan is returned.
            CacheEntry updated = cache.computeIfPresent(bestMatch.id(), (id, current) -> current.withAccess());
            logger.debug("Semantic cache hit with similarity {}", bestSimilarity);
            return Optional.of(updated != null ? updated : bestMatch);
        }
        
        // A miss is counted only after both the exact and the similarity stage fail.
        misses.incrementAndGet();
        return Optional.empty();
    }

    @Override
    public List<SimilarityResult> findAllSimilar(String prompt, double minSimilarity, int maxResults) {
        // Embeds the bare prompt without any system prompt, and neither changes the counters nor
        // marks entries as accessed.
        float[] queryEmbedding = embeddingProvider.embed(prompt, EmbeddingTask.CLUSTERING);
        
        List<SimilarityResult> results = new ArrayList<>();
        
        for (CacheEntry entry : cache.values()) {
            if (entry.isExpired(ttlSeconds)) {
                continue;
            }
            
            double similarity = EmbeddingProvider.cosineSimilarity(queryEmbedding, entry.embedding());
            // Uses >=, so here a score equal to minSimilarity is included.
            if (similarity >= minSimilarity) {
                results.add(new SimilarityResult(entry, similarity));
            }
        }
        
        // Sort by similarity (descending)
        results.sort((a, b) -> Double.compare(b.similarity(), a.similarity()));
        
        // Limit results
        if (results.size() > maxResults) {
            // subList returns a view of the sorted list trimmed to the top maxResults scores.
            results = results.subList(0, maxResults);
        }
        
        return results;
    }

    @Override
    public Optional<CacheEntry> getByHash(String promptHash) {
        // Returns the first live match in iteration order without counting a hit or updating
        // access time.
        for (CacheEntry entry : cache.values()) {
            if (entry.promptHash().equals(promptHash) && !entry.isExpired(ttlSeconds)) {
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }

    @Override
    public boolean remove(String id) {
        // Removes by entry id; the result is true only if an entry with that id was present.
        return cache.remove(id) != null;
    }

    @Override
    public void clear() {
        cache.clear();
        logger.info("Cache cleared");
    }

    @Override
    public int size() {
        return cache.size();
    }

    @Override
    public CacheStats getStats() {
        long totalRequests = hits.get() + misses.get();
        // Example: 3 hits and 1 miss give 0.75; with no requests the rate is 0.0 instead of
        // dividing by zero.
        double hitRate = totalRequests > 0 ? (double) hits.get() / totalRequests : 0.0;
        
        return new CacheStats(
            hits.get(),
            misses.get(),
            puts.get(),
            evictions.get(),
            cache.size(),
            hitRate
        );
    }

    @Override
    public void resetStats() {
        // Only counters are reset; stored entries remain.
        hits.set(0);
        misses.set(0);
        puts.set(0);
        evictions.set(0);
    }

    private String hash(String prompt, Optional<String> systemPrompt) {
        String combined = combinePrompts(prompt, systemPrompt);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest of the UTF-8 bytes of the combined text is 32 bytes, written as 64
            // lowercase hex characters.
            byte[] hashBytes = digest.digest(combined.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // %02x on a byte prints its unsigned value, so -1 becomes "ff" and every byte adds
                // exactly two characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required JDK algorithm; the checked exception is rethrown unchecked.
            throw new LLMException("SHA-256 not available", e);
        }
    }

    private String combinePrompts(String prompt, Optional<String> systemPrompt) {
        if (includeSystemPrompt && systemPrompt.isPresent()) {
            // Example: system "Be brief" and prompt "Hi" combine to "Be brief\n---\nHi".
            return systemPrompt.get() + "\n---\n" + prompt;
        }
        return prompt;
    }

    private void evictIfNecessary() {
        // With maxEntries 0 the map is empty here, no oldest entry is found and nothing is
        // removed.
        if (cache.size() >= maxEntries) {
            // Find oldest entry by lastAccessedAt
            CacheEntry oldest = null;
            for (CacheEntry entry : cache.values()) {
                // Least recently accessed goes first; since hits refresh lastAccessedAt, recently
                // hit entries survive, and on a tie the first one iterated is kept.
                if (oldest == null || entry.lastAccessedAt().isBefore(oldest.lastAccessedAt())) {
                    oldest = entry;
                }
            }
            if (oldest != null) {
                cache.remove(oldest.id());
                evictions.incrementAndGet();
                logger.debug("Evicted oldest entry: {}", oldest.id());
            }
        }
    }
    
    private void cleanExpired() {
        // The ConcurrentHashMap iterator tolerates concurrent changes and supports remove, so puts
        // from other threads can proceed during the sweep.
        Iterator<Map.Entry<String, CacheEntry>> iterator = cache.entrySet().iterator();
        int removed = 0;
        while (iterator.hasNext()) {
            CacheEntry entry = iterator.next().getValue();
            if (entry.isExpired(ttlSeconds)) {
                iterator.remove();
                removed++;
            }
        }
        if (removed > 0) {
            logger.debug("Cleaned {} expired entries", removed);
        }
    }

    public static class Builder {
        /**
         * Defaults: hash-based embeddings, one hour TTL, 10000 entries, system prompt included.
         */
        private EmbeddingProvider embeddingProvider = new HashEmbeddingProvider();
        private long ttlSeconds = 3600; // 1 hour default TTL
        private int maxEntries = 10000; // Default max entries
        private boolean includeSystemPrompt = true;

        public Builder embeddingProvider(EmbeddingProvider provider) {
            this.embeddingProvider = provider;
            return this;
        }

        public Builder ttlSeconds(long ttl) {
            this.ttlSeconds = ttl;
            return this;
        }

        public Builder maxEntries(int max) {
            this.maxEntries = max;
            return this;
        }

        public Builder includeSystemPrompt(boolean include) {
            this.includeSystemPrompt = include;
            return this;
        }

        public InMemorySemanticCache build() {
            return new InMemorySemanticCache(this);
        }
    }
}
