package com.zalsavan.llm.observability;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * {@link LLMPricingRegistry} that loads its rate card from a JSON classpath
 * resource and delegates to an {@link InMemoryLLMPricingRegistry}:
 *
 * <ul>
 *   <li>{@link #DEFAULT_RESOURCE} — the bundled rate card
 *       ({@code 2026-05}).</li>
 *   <li>Any other classpath resource via
 *       {@link #fromClasspath(String)}.</li>
 * </ul>
 *
 * <h2>Wildcard entries</h2>
 *
 * <p>The JSON file supports a {@code "*"} model key to cover providers
 * where a model-pin would be wrong (e.g., Ollama where the user brings
 * their own local weights). Wildcard entries are kept per lowercased
 * provider, separate from the model-specific rates.
 *
 * <p>Lookup is a strict {@code (provider, model)} match first. If that
 * yields a zero estimate and the provider has a wildcard entry, the
 * wildcard rates are applied; otherwise the zero estimate is returned.
 */
public final class JsonLLMPricingRegistry implements LLMPricingRegistry {

    /** Default classpath location of the bundled rate card. */
    public static final String DEFAULT_RESOURCE = "/pricing/2026-05.json";

    /**
     * A single shared mapper is used only for reading trees, which ObjectMapper supports across
     * threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final InMemoryLLMPricingRegistry delegate;
    /** Wildcard entries keyed by lowercased provider. */
    private final Map<String, ProviderWildcard> wildcards;

    private JsonLLMPricingRegistry(InMemoryLLMPricingRegistry delegate,
                                   Map<String, ProviderWildcard> wildcards) {
        this.delegate = delegate;
        this.wildcards = wildcards;
    }

    // -----------------------------------------------------------------------
    // Factories
    // -----------------------------------------------------------------------

    /** Load the bundled rate card from {@link #DEFAULT_RESOURCE}. */
    public static JsonLLMPricingRegistry defaultRegistry() {
        return fromClasspath(DEFAULT_RESOURCE);
    }

    /**
     * Load a rate card from a classpath resource. Throws
     * {@link IllegalStateException} on missing resource or malformed JSON.
     */
    public static JsonLLMPricingRegistry fromClasspath(String resourcePath) {
        Objects.requireNonNull(resourcePath, "resourcePath cannot be null");
        // A leading "/" resolves from the classpath root; a path without one resolves relative to
        // this class's package.
        try (InputStream in = JsonLLMPricingRegistry.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                throw new IllegalStateException(
                        "Pricing rate card not found on classpath: " + resourcePath);
            }
            JsonNode root = MAPPER.readTree(in);
            return parse(root);
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Failed to load pricing rate card from " + resourcePath, e);
        }
    }

    private static JsonLLMPricingRegistry parse(JsonNode root) {
        JsonNode versionNode = root.get("version");
        // "version" may be any scalar; asText turns a number like 5 into "5".
        if (versionNode == null || versionNode.asText().isBlank()) {
            throw new IllegalStateException(
                    "Pricing JSON must declare a non-blank \"version\"");
        }
        String version = versionNode.asText();
        InMemoryLLMPricingRegistry.Builder b = InMemoryLLMPricingRegistry.builder(version);
        Map<String, ProviderWildcard> wildcardMap = new HashMap<>();

        JsonNode providers = root.get("providers");
        // A missing or non-object "providers" yields a registry that always estimates zero.
        if (providers == null || !providers.isObject()) {
            // Empty rate card — return a registry with no entries (always
            // zero).
            return new JsonLLMPricingRegistry(b.build(), Map.copyOf(wildcardMap));
        }

        Iterator<Map.Entry<String, JsonNode>> providerIt = providers.properties().iterator();
        while (providerIt.hasNext()) {
            Map.Entry<String, JsonNode> providerEntry = providerIt.next();
            String provider = providerEntry.getKey();
            JsonNode models = providerEntry.getValue();
            // Non-object provider values are skipped silently rather than failing the load.
            if (!models.isObject()) continue;

            Iterator<Map.Entry<String, JsonNode>> modelIt = models.properties().iterator();
            while (modelIt.hasNext()) {
                Map.Entry<String, JsonNode> modelEntry = modelIt.next();
                String model = modelEntry.getKey();
                JsonNode rates = modelEntry.getValue();

                // A missing prompt or completion rate means 0. A missing cached rate defaults to
                // the prompt rate, so that model reports no cache discount. An absent or null
                // reasoning rate prices reasoning at zero.
                double prompt = rates.path("prompt_per_1k").asDouble(0.0);
                double cached = rates.path("cached_per_1k").asDouble(prompt);
                double completion = rates.path("completion_per_1k").asDouble(0.0);
                Double reasoning = rates.has("reasoning_per_1k")
                        && !rates.get("reasoning_per_1k").isNull()
                        ? rates.get("reasoning_per_1k").asDouble()
                        : null;

                // The "*" entry is keyed by lowercased provider to match the lookup in estimate.
                // Providers differing only by case overwrite each other, last one wins.
                if ("*".equals(model)) {
                    wildcardMap.put(provider.toLowerCase(java.util.Locale.ROOT),
                            new ProviderWildcard(prompt, cached, completion, reasoning));
                } else {
                    // Negative rates throw IllegalArgumentException here, which escapes
                    // fromClasspath without being wrapped.
                    b.put(provider, model, prompt, cached, completion, reasoning);
                }
            }
        }

        return new JsonLLMPricingRegistry(b.build(), Map.copyOf(wildcardMap));
    }

    // -----------------------------------------------------------------------
    // LLMPricingRegistry
    // -----------------------------------------------------------------------

    @Override
    public CostEstimate estimate(String provider, String model, TokenUsage usage) {
        // Strict match first.
        CostEstimate primary = delegate.estimate(provider, model, usage);
        // cachedDiscountUSD is ignored here. A strict entry whose rates price this usage at zero
        // is treated like no entry, so the wildcard rates apply if present.
        if (!isZero(primary)) {
            return primary;
        }

        // Wildcard fallback (e.g., Ollama with user-brought model tags).
        ProviderWildcard wc = wildcards.get(provider == null ? null
                : provider.toLowerCase(java.util.Locale.ROOT));
        if (wc != null) {
            // The ad hoc registry reuses the card's version, so wildcard estimates carry the same
            // pricingTableVersion as strict ones.
            InMemoryLLMPricingRegistry adhoc = InMemoryLLMPricingRegistry.builder(delegate.tableVersion())
                    .put(provider, model, wc.prompt, wc.cached, wc.completion, wc.reasoning)
                    .build();
            return adhoc.estimate(provider, model, usage);
        }

        return primary;
    }

    @Override
    public String tableVersion() {
        return delegate.tableVersion();
    }

    private static boolean isZero(CostEstimate e) {
        return e.totalUSD().signum() == 0
                && e.promptUSD().signum() == 0
                && e.completionUSD().signum() == 0
                && e.reasoningUSD().signum() == 0;
    }

    /** Internal record for the per-provider wildcard rate card. */
    private record ProviderWildcard(
            double prompt, double cached, double completion, Double reasoning) {}
}
