/*
 * Holds a case-insensitive table of per-million-token USD prices and context windows, filled by
 * the static block through register, and turns token counts into costs. forModel resolves an id by
 * exact lowercase key, or else by the longest registered key that prefixes it. contextWindow
 * reuses that resolution and then reads CONTEXT_WINDOWS. registerPricing adds or replaces entries
 * at runtime in the same shared concurrent map, so later lookups see them. Each instance is
 * immutable and prices input, output and cached-input tokens by scaling its rate to the token
 * count.
 */
package com.zalsavan.llm.cost;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pricing information for LLM models.
 *
 * <p>Prices are in USD per 1 million tokens. Includes pricing for both
 * input/output and cached (prompt caching) scenarios where applicable.
 */
public class ModelPricing {

    /**
     * The id as registered, in its original case; the map key is its lowercase form, and
     * contextWindow lowercases this field again to find the window.
     */
    private final String modelId;
    private final String provider;
    private final BigDecimal inputPricePerMillion;
    private final BigDecimal outputPricePerMillion;
    /**
     * Null when the model has no separate rate for cached input; calculateCachedInputCost then
     * falls back to the full input rate.
     */
    private final BigDecimal cachedInputPricePerMillion;

    /**
     * Shared by all lookups and registrations. It must be declared above the static block, because
     * static initializers run in textual order and register would otherwise put into a null map.
     */
    private static final Map<String, ModelPricing> PRICING_CACHE = new ConcurrentHashMap<>();
    /**
     * Divisor that turns a per-million rate times a token count into dollars.
     */
    private static final BigDecimal MILLION = new BigDecimal("1000000");

    // =========================================================================
    // OpenAI Models
    // =========================================================================
    static {
        // GPT-4o family
        register("gpt-4o", "OpenAI", "2.50", "10.00", "1.25");
        register("gpt-4o-mini", "OpenAI", "0.15", "0.60", "0.075");

        // GPT-4.1 family
        register("gpt-4.1", "OpenAI", "2.00", "8.00", "0.50");
        register("gpt-4.1-mini", "OpenAI", "0.40", "1.60", "0.10");
        register("gpt-4.1-nano", "OpenAI", "0.10", "0.40", "0.025");

        // GPT-4 Turbo, GPT-4 and GPT-3.5
        register("gpt-4-turbo", "OpenAI", "10.00", "30.00", "5.00");
        // A null cached price means cached tokens for this entry are charged at the input rate.
        register("gpt-4", "OpenAI", "30.00", "60.00", null);
        register("gpt-3.5-turbo", "OpenAI", "0.50", "1.50", "0.25");

        // o1 family
        register("o1", "OpenAI", "15.00", "60.00", "7.50");
        register("o1-mini", "OpenAI", "3.00", "12.00", "1.50");
        register("o1-preview", "OpenAI", "15.00", "60.00", "7.50");

        // o3 family
        register("o3", "OpenAI", "10.00", "40.00", "2.50");
        register("o3-mini", "OpenAI", "1.10", "4.40", "0.55");

        // o4-mini
        register("o4-mini", "OpenAI", "1.10", "4.40", "0.55");

        // =========================================================================
        // Anthropic Models
        // =========================================================================
        register("claude-3-5-sonnet-20241022", "Anthropic", "3.00", "15.00", "0.30");
        register("claude-sonnet-4-20250514", "Anthropic", "3.00", "15.00", "0.30");
        register("claude-opus-4-20250514", "Anthropic", "15.00", "75.00", "1.50");
        register("claude-3-opus-20240229", "Anthropic", "15.00", "75.00", "1.50");
        register("claude-3-5-haiku-20241022", "Anthropic", "0.80", "4.00", "0.08");
        register("claude-haiku-4-5-20251001", "Anthropic", "0.80", "4.00", "0.08");

        // =========================================================================
        // Google Gemini Models
        // =========================================================================
        register("gemini-2.5-pro", "Google", "1.25", "10.00", "0.3125");
        register("gemini-2.5-flash", "Google", "0.15", "0.60", "0.0375");
        register("gemini-2.0-flash", "Google", "0.075", "0.30", null);
        register("gemini-2.0-flash-thinking", "Google", "0.075", "0.30", null);
        register("gemini-1.5-pro", "Google", "1.25", "5.00", "0.3125");
        register("gemini-1.5-flash", "Google", "0.075", "0.30", "0.01875");

        // =========================================================================
        // Groq Models
        // =========================================================================
        register("llama-3.3-70b-versatile", "Groq", "0.59", "0.79", null);
        register("llama-3.1-8b-instant", "Groq", "0.05", "0.08", null);
        register("mixtral-8x7b-32768", "Groq", "0.24", "0.24", null);

        // =========================================================================
        // Mistral Models
        // =========================================================================
        register("mistral-large-latest", "Mistral", "2.00", "6.00", null);
        register("mistral-medium-latest", "Mistral", "2.70", "8.10", null);
        register("mistral-small-latest", "Mistral", "0.20", "0.60", null);
        register("codestral-latest", "Mistral", "0.20", "0.60", null);

        // =========================================================================
        // OpenRouter
        // =========================================================================
        register("openrouter/auto", "OpenRouter", "1.00", "3.00", null);

        // =========================================================================
        // Ollama (no cost)
        // =========================================================================
        register("llama3.2", "Ollama", "0", "0", null);
        // Zero rates make every cost for these entries a zero with scale 10, whatever the token
        // count.
        register("qwen2.5", "Ollama", "0", "0", null);
        register("mistral", "Ollama", "0", "0", null);

        // =========================================================================
        // ZhipuAI (GLM) Models
        // =========================================================================
        register("glm-4-plus", "ZhipuAI", "7.14", "7.14", null);
        register("glm-4-air", "ZhipuAI", "0.14", "0.14", null);
        register("glm-4-airx", "ZhipuAI", "1.43", "1.43", null);
        register("glm-4-flash", "ZhipuAI", "0.014", "0.014", null);
        register("glm-4-long", "ZhipuAI", "0.14", "0.14", null);
        register("glm-4v-plus", "ZhipuAI", "1.43", "1.43", null);
        register("glm-4v-flash", "ZhipuAI", "0.014", "0.014", null);
        register("codegeex-4", "ZhipuAI", "0.014", "0.014", null);

        // =========================================================================
        // MiniMax Models
        // =========================================================================
        register("minimax-m2", "MiniMax", "1.43", "5.71", null);
        register("minimax-m2.1", "MiniMax", "1.43", "5.71", null);
        register("minimax-text-01", "MiniMax", "0.57", "1.14", null);
        register("abab6.5s-chat", "MiniMax", "0.43", "0.43", null);
        register("abab6.5t-chat", "MiniMax", "0.14", "0.14", null);
        register("abab5.5s-chat", "MiniMax", "0.21", "0.21", null);
    }

    /**
     * Context window in tokens of each model in the table above, keyed like PRICING_CACHE. A
     * model missing here, or not in the table, has an unknown window.
     */
    private static final Map<String, Integer> CONTEXT_WINDOWS = Map.ofEntries(
        Map.entry("gpt-4o", 128_000), Map.entry("gpt-4o-mini", 128_000),
        Map.entry("gpt-4.1", 1_047_576), Map.entry("gpt-4.1-mini", 1_047_576), Map.entry("gpt-4.1-nano", 1_047_576),
        Map.entry("gpt-4-turbo", 128_000), Map.entry("gpt-4", 8_192), Map.entry("gpt-3.5-turbo", 16_385),
        Map.entry("o1", 200_000), Map.entry("o1-mini", 128_000), Map.entry("o1-preview", 128_000),
        Map.entry("o3", 200_000), Map.entry("o3-mini", 200_000), Map.entry("o4-mini", 200_000),
        Map.entry("claude-3-5-sonnet-20241022", 200_000), Map.entry("claude-sonnet-4-20250514", 200_000),
        Map.entry("claude-opus-4-20250514", 200_000), Map.entry("claude-3-opus-20240229", 200_000),
        Map.entry("claude-3-5-haiku-20241022", 200_000), Map.entry("claude-haiku-4-5-20251001", 200_000),
        Map.entry("gemini-2.5-pro", 1_048_576), Map.entry("gemini-2.5-flash", 1_048_576),
        Map.entry("gemini-2.0-flash", 1_048_576), Map.entry("gemini-2.0-flash-thinking", 32_768),
        Map.entry("gemini-1.5-pro", 2_097_152), Map.entry("gemini-1.5-flash", 1_048_576),
        Map.entry("llama-3.3-70b-versatile", 131_072), Map.entry("llama-3.1-8b-instant", 131_072),
        Map.entry("mixtral-8x7b-32768", 32_768),
        Map.entry("mistral-large-latest", 131_072), Map.entry("mistral-medium-latest", 131_072),
        Map.entry("mistral-small-latest", 32_768), Map.entry("codestral-latest", 256_000),
        Map.entry("llama3.2", 131_072), Map.entry("qwen2.5", 32_768), Map.entry("mistral", 32_768),
        Map.entry("glm-4-plus", 128_000), Map.entry("glm-4-air", 128_000), Map.entry("glm-4-airx", 8_192),
        Map.entry("glm-4-flash", 128_000), Map.entry("glm-4-long", 1_000_000), Map.entry("glm-4v-plus", 8_192),
        Map.entry("glm-4v-flash", 8_192), Map.entry("codegeex-4", 128_000),
        Map.entry("minimax-m2", 204_800), Map.entry("minimax-m2.1", 204_800), Map.entry("minimax-text-01", 1_000_000),
        Map.entry("abab6.5s-chat", 245_760), Map.entry("abab6.5t-chat", 8_192), Map.entry("abab5.5s-chat", 16_384)
    );

    /**
     * The context window of a model, matched like {@link #forModel}; 0 when unknown.
     */
    public static int contextWindow(String modelId) {
        // Resolving through forModel first means an id that only prefix-matches, such as a dated
        // variant of a registered id, gets the window of the entry it resolved to. A null or
        // unmatched id yields 0. So does an entry added by registerPricing whose lowercase id has
        // no window in CONTEXT_WINDOWS.
        return forModel(modelId)
            .map(pricing -> CONTEXT_WINDOWS.getOrDefault(pricing.modelId.toLowerCase(Locale.ROOT), 0))
            .orElse(0);
    }

    private ModelPricing(String modelId, String provider,
                          BigDecimal inputPrice, BigDecimal outputPrice,
                          BigDecimal cachedInputPrice) {
        this.modelId = modelId;
        this.provider = provider;
        this.inputPricePerMillion = inputPrice;
        this.outputPricePerMillion = outputPrice;
        this.cachedInputPricePerMillion = cachedInputPrice;
    }

    private static void register(String modelId, String provider,
                                  String inputPrice, String outputPrice,
                                  String cachedInputPrice) {
        // Keys are lowercased so lookups ignore case, and a repeated id replaces the earlier
        // entry. A malformed price string makes BigDecimal throw, which would fail class
        // initialization.
        PRICING_CACHE.put(modelId.toLowerCase(Locale.ROOT), new ModelPricing(
            modelId,
            provider,
            new BigDecimal(inputPrice),
            new BigDecimal(outputPrice),
            cachedInputPrice != null ? new BigDecimal(cachedInputPrice) : null
        ));
    }

    /**
     * Retrieves pricing information for a model.
     *
     * @param modelId The model identifier
     * @return Optional containing the pricing, or empty if not found
     */
    public static Optional<ModelPricing> forModel(String modelId) {
        // A null id resolves to nothing rather than throwing, which also lets contextWindow return
        // 0 for null.
        if (modelId == null) {
            return Optional.empty();
        }

        // Exact match (lowercase)
        String lowerModelId = modelId.toLowerCase(Locale.ROOT);
        ModelPricing pricing = PRICING_CACHE.get(lowerModelId);
        if (pricing != null) {
            return Optional.of(pricing);
        }

        // Prefix matching: prefer the longest matching key so that e.g.
        // "gpt-4o-mini-2024-07-18" resolves to "gpt-4o-mini" rather than "gpt-4".
        String longestMatchKey = null;
        ModelPricing longestMatchValue = null;
        // The map has no ordering, so every entry is scanned. A key counts when it is a plain
        // string prefix of the id, with no separator check, so an id "abc" also matches a key
        // "ab". Two distinct keys of equal length cannot both prefix the same id, so the longest
        // match is unique and does not depend on iteration order. A registration running
        // concurrently may or may not be seen by a scan in progress.
        for (var entry : PRICING_CACHE.entrySet()) {
            String key = entry.getKey();
            if (lowerModelId.startsWith(key) && (longestMatchKey == null || key.length() > longestMatchKey.length())) {
                longestMatchKey = key;
                longestMatchValue = entry.getValue();
            }
        }
        // Empty when no registered key is a prefix of the id.
        return Optional.ofNullable(longestMatchValue);
    }

    /**
     * Registers custom pricing for a model.
     *
     * @param modelId             The model identifier
     * @param provider            The provider name
     * @param inputPricePerMillion Input price per 1M tokens
     * @param outputPricePerMillion Output price per 1M tokens
     */
    public static void registerPricing(String modelId, String provider,
                                        BigDecimal inputPricePerMillion,
                                        BigDecimal outputPricePerMillion) {
        // Replaces any entry with the same lowercase id, built-in ones included, and stores no
        // cached rate, so cached tokens for it are billed at the input rate. No context window is
        // set here, so contextWindow gives 0 unless the lowercase id already appears in
        // CONTEXT_WINDOWS.
        PRICING_CACHE.put(modelId.toLowerCase(Locale.ROOT), new ModelPricing(
            modelId,
            provider,
            inputPricePerMillion,
            outputPricePerMillion,
            null
        ));
    }

    /**
     * Calculates the cost for input tokens.
     *
     * @param inputTokens Number of input tokens
     * @return Cost in USD
     */
    public BigDecimal calculateInputCost(long inputTokens) {
        // Multiplies exactly, then divides to 10 decimal places with half-up rounding. For
        // example, a rate of 2.50 and 1,000 tokens gives 2500.00 / 1000000 = 0.0025000000.
        return inputPricePerMillion.multiply(BigDecimal.valueOf(inputTokens))
            .divide(MILLION, 10, RoundingMode.HALF_UP);
    }

    /**
     * Calculates the cost for output tokens.
     *
     * @param outputTokens Number of output tokens
     * @return Cost in USD
     */
    public BigDecimal calculateOutputCost(long outputTokens) {
        // Uses the same scaling as the input cost; a rate of 10.00 and 1,500 tokens gives 15000.00
        // / 1000000 = 0.0150000000.
        return outputPricePerMillion.multiply(BigDecimal.valueOf(outputTokens))
            .divide(MILLION, 10, RoundingMode.HALF_UP);
    }

    /**
     * Calculates the cost for cached input tokens.
     *
     * @param cachedTokens Number of cached input tokens
     * @return Cost in USD
     */
    public BigDecimal calculateCachedInputCost(long cachedTokens) {
        // Without a cached rate, cached tokens cost as much as ordinary input. With a rate of
        // 0.30, 100,000 cached tokens cost 0.0300000000.
        BigDecimal price = cachedInputPricePerMillion != null
            ? cachedInputPricePerMillion
            : inputPricePerMillion;
        return price.multiply(BigDecimal.valueOf(cachedTokens))
            .divide(MILLION, 10, RoundingMode.HALF_UP);
    }

    /**
     * Calculates the total cost for both input and output tokens.
     *
     * @param inputTokens  Number of input tokens
     * @param outputTokens Number of output tokens
     * @return Total cost in USD
     */
    public BigDecimal calculateTotalCost(long inputTokens, long outputTokens) {
        // Each part is rounded to 10 places before adding, so the sum can differ in the last place
        // from rounding the combined amount once.
        return calculateInputCost(inputTokens).add(calculateOutputCost(outputTokens));
    }

    /**
     * Calculates the total cost including cached input tokens.
     */
    public BigDecimal calculateTotalCost(long inputTokens, long cachedInputTokens, long outputTokens) {
        // Here inputTokens are the non-cached ones. The three counts are priced separately and
        // then summed, which matches the total UsageRecord computes.
        return calculateInputCost(inputTokens)
            .add(calculateCachedInputCost(cachedInputTokens))
            .add(calculateOutputCost(outputTokens));
    }

    public String getModelId() { return modelId; }
    public String getProvider() { return provider; }
    public BigDecimal getInputPricePerMillion() { return inputPricePerMillion; }
    public BigDecimal getOutputPricePerMillion() { return outputPricePerMillion; }
    /**
     * Exposes the nullable cached rate as an Optional so callers can tell a missing cached rate
     * from a real zero.
     */
    public Optional<BigDecimal> getCachedInputPricePerMillion() {
        return Optional.ofNullable(cachedInputPricePerMillion);
    }

    /**
     * True exactly when a cached rate is set. When it is false, cached tokens are still priced, at
     * the input rate.
     */
    public boolean supportsCachedPricing() {
        return cachedInputPricePerMillion != null;
    }

    @Override
    public String toString() {
        // BigDecimal values formatted with %.2f round half-up to two places, so a rate of 0.075
        // prints as 0.08 and 0.014 as 0.01. The decimal separator follows the default locale.
        return String.format("ModelPricing{model=%s, provider=%s, input=$%.2f/1M, output=$%.2f/1M}",
            modelId, provider, inputPricePerMillion, outputPricePerMillion);
    }
}
