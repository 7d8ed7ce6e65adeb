package com.zalsavan.llm.observability;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Immutable representation of what the caller sent to the provider: the prompt
 * messages, the optional system prompt, the request-time parameters, and
 * prompt-cache metadata.
 *
 * <p>Invariants enforced by the compact constructor:</p>
 * <ul>
 *   <li>{@code messages} is non-null and immutable (defensive copy).</li>
 *   <li>{@code systemPrompt} is non-null ({@link Optional#empty()} by default).</li>
 *   <li>{@code parameters} is immutable via {@link Map#copyOf(Map)}; null becomes empty.</li>
 *   <li>{@code cacheInfo} defaults to {@link PromptCacheInfo#disabled()}.</li>
 * </ul>
 */
public record LLMPrompt(
        List<Map<String, Object>> messages,
        Optional<String> systemPrompt,
        Map<String, Object> parameters,
        PromptCacheInfo cacheInfo
) {

    /**
     * Compact constructor: defensive-copy + null-default.
     *
     * @throws NullPointerException if {@code messages} is null
     */
    public LLMPrompt {
        // This check runs before List.copyOf, which also throws NullPointerException on any null
        // message element.
        Objects.requireNonNull(messages, "messages cannot be null");
        systemPrompt = Objects.requireNonNullElse(systemPrompt, Optional.empty());
        // Map.copyOf throws NullPointerException on null keys or values. A null map becomes an
        // empty one.
        parameters = parameters != null ? Map.copyOf(parameters) : Map.of();
        cacheInfo = Objects.requireNonNullElse(cacheInfo, PromptCacheInfo.disabled());
        // The copy means later changes to the caller's list are not visible in this record.
        messages = List.copyOf(messages);
    }

    /**
     * Prompt-cache metadata.
     *
     * @param enabled             whether prompt caching was on for this call
     * @param cacheControlMarkers the cache-control marker strings the caller injected
     */
    public record PromptCacheInfo(boolean enabled, List<String> cacheControlMarkers) {

        /**
         * Compact constructor: defensive copy.
         *
         * @throws NullPointerException if {@code cacheControlMarkers} is null
         */
        public PromptCacheInfo {
            // Checked explicitly so the exception names the field; List.copyOf also rejects null
            // elements.
            Objects.requireNonNull(cacheControlMarkers, "cacheControlMarkers cannot be null");
            cacheControlMarkers = List.copyOf(cacheControlMarkers);
        }

        /**
         * Convenience factory for the common "no caching" shape.
         *
         * @return a disabled {@link PromptCacheInfo}
         */
        public static PromptCacheInfo disabled() {
            return new PromptCacheInfo(false, List.of());
        }
    }
}
