package com.zalsavan.llm.cache;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Represents a cached LLM response with its embedding.
 *
 * @param id              Unique identifier
 * @param promptHash      Hash of the original prompt for exact matching
 * @param embedding       Vector embedding for semantic similarity search
 * @param originalPrompt  The original prompt text
 * @param systemPrompt    Optional system prompt
 * @param response        The cached LLM response
 * @param createdAt       When this entry was created
 * @param lastAccessedAt  When this entry was last accessed
 * @param hitCount        Number of times this entry was used
 * @param metadata        Additional metadata
 */
public record CacheEntry(
        String id,
        String promptHash,
        float[] embedding,
        String originalPrompt,
        Optional<String> systemPrompt,
        String response,
        Instant createdAt,
        Instant lastAccessedAt,
        long hitCount,
        Map<String, Object> metadata
) {
    /**
     * A new entry starts with createdAt equal to lastAccessedAt, zero hits and an empty immutable
     * metadata map.
     */
    public static CacheEntry create(
            String id,
            String promptHash,
            float[] embedding,
            String originalPrompt,
            Optional<String> systemPrompt,
            String response) {
        Instant now = Instant.now();
        return new CacheEntry(
                id,
                promptHash,
                embedding,
                originalPrompt,
                systemPrompt,
                response,
                now,
                now,
                0,
                Map.of()
        );
    }

    /**
     * Records are immutable, so callers must store the returned copy for the new hit count and
     * access time to take effect.
     */
    public CacheEntry withAccess() {
        return new CacheEntry(
                id, promptHash, embedding, originalPrompt, systemPrompt, response,
                createdAt, Instant.now(), hitCount + 1, metadata
        );
    }

    /**
     * Expiry counts from createdAt, not lastAccessedAt, so hits never extend an entry's life.
     * Example: with ttl 3600, an entry created at t expires once now passes t + 3600s.
     */
    public boolean isExpired(long ttlSeconds) {
        return Instant.now().isAfter(createdAt.plusSeconds(ttlSeconds));
    }

    public long getAgeSeconds() {
        return Duration.between(createdAt, Instant.now()).getSeconds();
    }

    /**
     * Copies metadata, adds or replaces one key, then freezes it again; Map.copyOf rejects null
     * keys and values.
     */
    public CacheEntry withSpec(String key, Object value) {
        Map<String, Object> newMetadata = new HashMap<>(metadata);
        newMetadata.put(key, value);
        return new CacheEntry(
                id, promptHash, embedding, originalPrompt, systemPrompt, response,
                createdAt, lastAccessedAt, hitCount,
                Map.copyOf(newMetadata)
        );
    }
}
