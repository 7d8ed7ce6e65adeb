package com.zalsavan.llm.providers;

import com.zalsavan.llm.ChatUsage;

import java.util.Map;

/**
 * Reads the token usage each provider reports, in its own JSON shape (parsed into maps), into a
 * {@link ChatUsage}. Every reader returns null when the value is not a usage object or carries
 * no count, so callers can treat null as "no usage reported".
 */
final class ProviderUsage {

    private ProviderUsage() {}

    /**
     * OpenAI-shaped {@code usage}: {@code prompt_tokens}, {@code completion_tokens} and
     * {@code prompt_tokens_details.cached_tokens}.
     */
    static ChatUsage openAI(Object usage) {
        if (!(usage instanceof Map<?, ?> map)) {
            return null;
        }
        Integer cached = map.get("prompt_tokens_details") instanceof Map<?, ?> details
                ? count(details, "cached_tokens") : null;
        return reported(new ChatUsage(count(map, "prompt_tokens"), count(map, "completion_tokens"), null, cached));
    }

    /**
     * Anthropic {@code usage}: {@code input_tokens}, {@code output_tokens},
     * {@code cache_creation_input_tokens} and {@code cache_read_input_tokens}. Anthropic's
     * {@code input_tokens} leaves the cached tokens out, so the input count is the sum of the
     * three that are present.
     */
    static ChatUsage anthropic(Object usage) {
        if (!(usage instanceof Map<?, ?> map)) {
            return null;
        }
        Integer creation = count(map, "cache_creation_input_tokens");
        Integer read = count(map, "cache_read_input_tokens");
        Integer input = null;
        for (Integer part : new Integer[] {count(map, "input_tokens"), creation, read}) {
            if (part != null) {
                input = (input == null ? 0 : input) + part;
            }
        }
        return reported(new ChatUsage(input, count(map, "output_tokens"), creation, read));
    }

    /**
     * Gemini {@code usageMetadata}: {@code promptTokenCount}, {@code candidatesTokenCount} and
     * {@code cachedContentTokenCount}.
     */
    static ChatUsage gemini(Object usageMetadata) {
        if (!(usageMetadata instanceof Map<?, ?> map)) {
            return null;
        }
        return reported(new ChatUsage(count(map, "promptTokenCount"), count(map, "candidatesTokenCount"),
                null, count(map, "cachedContentTokenCount")));
    }

    /**
     * Cohere {@code meta}: {@code billed_units} with {@code input_tokens} and
     * {@code output_tokens}, or {@code tokens} with the same fields when nothing is billed.
     */
    static ChatUsage cohere(Object meta) {
        if (!(meta instanceof Map<?, ?> map)) {
            return null;
        }
        for (String key : new String[] {"billed_units", "tokens"}) {
            if (map.get(key) instanceof Map<?, ?> counts) {
                ChatUsage usage = reported(new ChatUsage(
                        count(counts, "input_tokens"), count(counts, "output_tokens"), null, null));
                if (usage != null) {
                    return usage;
                }
            }
        }
        return null;
    }

    /** The usage itself, or null when it is null or carries no count at all. */
    static ChatUsage reported(ChatUsage usage) {
        if (usage == null || (usage.inputTokens() == null && usage.outputTokens() == null
                && usage.cacheCreationInputTokens() == null && usage.cacheReadInputTokens() == null)) {
            return null;
        }
        return usage;
    }

    /** The number under {@code key}, or null when it is absent or not a number. */
    static Integer count(Map<?, ?> map, String key) {
        return map.get(key) instanceof Number number ? number.intValue() : null;
    }
}
