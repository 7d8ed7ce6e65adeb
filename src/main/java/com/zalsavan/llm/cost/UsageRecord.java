/*
 * Captures one model call's token counts, latency and metadata, and fixes its costs at
 * construction by resolving the model through ModelPricing.forModel and pricing each count.
 * Instances are made only through Builder.build, which requires a model id. The id and timestamp
 * default to a random UUID and the current instant. Costs reflect the pricing table at build time,
 * so a later registerPricing does not change records that already exist.
 */
package com.zalsavan.llm.cost;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Record of LLM API usage for cost tracking.
 */
public class UsageRecord {

    private final String id;
    private final Instant timestamp;
    private final String modelId;
    private final String provider;
    private final long inputTokens;
    private final long outputTokens;
    private final long cachedInputTokens;
    private final BigDecimal inputCost;
    private final BigDecimal outputCost;
    private final BigDecimal cachedInputCost;
    private final BigDecimal totalCost;
    private final long latencyMs;
    private final Map<String, Object> metadata;

    private UsageRecord(Builder builder) {
        this.id = builder.id != null ? builder.id : UUID.randomUUID().toString();
        this.timestamp = builder.timestamp != null ? builder.timestamp : Instant.now();
        this.modelId = builder.modelId;
        this.inputTokens = builder.inputTokens;
        this.outputTokens = builder.outputTokens;
        this.cachedInputTokens = builder.cachedInputTokens;
        this.latencyMs = builder.latencyMs;
        // Map.copyOf gives an unmodifiable snapshot, so later changes to the builder's map do not
        // reach the record. It throws NullPointerException on any null key or value.
        this.metadata = builder.metadata != null ? Map.copyOf(builder.metadata) : Map.of();

        // Calculate costs
        Optional<ModelPricing> pricing = ModelPricing.forModel(modelId);
        if (pricing.isPresent()) {
            ModelPricing p = pricing.get();
            this.inputCost = p.calculateInputCost(inputTokens);
            this.outputCost = p.calculateOutputCost(outputTokens);
            this.cachedInputCost = p.calculateCachedInputCost(cachedInputTokens);
            // ModelPricing has already rounded each part to 10 places before they are summed.
            this.totalCost = inputCost.add(outputCost).add(cachedInputCost);
            // An explicit builder provider wins over the table's. For an unknown model, the
            // provider is whatever the builder gave, possibly null.
            this.provider = builder.provider != null ? builder.provider : p.getProvider();
        } else {
            this.inputCost = BigDecimal.ZERO;
            this.outputCost = BigDecimal.ZERO;
            this.cachedInputCost = BigDecimal.ZERO;
            this.totalCost = BigDecimal.ZERO;
            this.provider = builder.provider;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public String getModelId() {
        return modelId;
    }

    public String getProvider() {
        return provider;
    }

    public long getInputTokens() {
        return inputTokens;
    }

    public long getOutputTokens() {
        return outputTokens;
    }

    public long getCachedInputTokens() {
        return cachedInputTokens;
    }

    /**
     * Sums all three counts, with cached tokens kept apart from inputTokens. For example, 1,000
     * input, 200 output and 500 cached tokens give 1,700.
     */
    public long getTotalTokens() {
        return inputTokens + outputTokens + cachedInputTokens;
    }

    public BigDecimal getInputCost() {
        return inputCost;
    }

    public BigDecimal getOutputCost() {
        return outputCost;
    }

    public BigDecimal getCachedInputCost() {
        return cachedInputCost;
    }

    public BigDecimal getTotalCost() {
        return totalCost;
    }

    public long getLatencyMs() {
        return latencyMs;
    }

    /**
     * Returns the unmodifiable metadata map, which is empty when none was set.
     */
    public Map<String, Object> getSpec() {
        return metadata;
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getSpec(String key, Class<T> type) {
        // Returns empty both when the key is absent and when its value is not an instance of the
        // type, so a mismatch never throws.
        Object value = metadata.get(key);
        if (value != null && type.isInstance(value)) {
            return Optional.of((T) value);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        // Shows at most the first 8 characters of the id and only the input and output counts. The
        // cost is rounded to 6 places.
        return String.format("UsageRecord{id=%s, model=%s, tokens=%d/%d, cost=$%.6f, latency=%dms}",
            id.substring(0, Math.min(8, id.length())), modelId, inputTokens, outputTokens, totalCost, latencyMs);
    }

    public static class Builder {
        private String id;
        private Instant timestamp;
        private String modelId;
        private String provider;
        private long inputTokens;
        private long outputTokens;
        private long cachedInputTokens;
        private long latencyMs;
        private Map<String, Object> metadata;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder modelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public Builder provider(String provider) {
            this.provider = provider;
            return this;
        }

        public Builder inputTokens(long inputTokens) {
            this.inputTokens = inputTokens;
            return this;
        }

        public Builder outputTokens(long outputTokens) {
            this.outputTokens = outputTokens;
            return this;
        }

        public Builder cachedInputTokens(long cachedInputTokens) {
            this.cachedInputTokens = cachedInputTokens;
            return this;
        }

        public Builder latencyMs(long latencyMs) {
            this.latencyMs = latencyMs;
            return this;
        }

        public Builder metadata(Map<String, Object> metadata) {
            this.metadata = metadata;
            return this;
        }

        public UsageRecord build() {
            // Only the model id is checked; unset counts and latency stay 0.
            if (modelId == null) {
                throw new IllegalStateException("modelId is required");
            }
            return new UsageRecord(this);
        }
    }
}
