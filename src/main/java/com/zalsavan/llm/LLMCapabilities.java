package com.zalsavan.llm;

import com.zalsavan.llm.cost.ModelPricing;
import com.zalsavan.llm.format.JsonCapableLLMClient;
import com.zalsavan.llm.format.ResponseFormat;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * What the project knows of a client: its provider, its prices per 1K tokens, its context
 * window (0 when unknown), an estimated latency, and the features its code has.
 */
public final class LLMCapabilities {

    private static final BigDecimal THOUSAND = BigDecimal.valueOf(1000);

    private final String providerName;
    private final Double inputCostPer1KTokens;
    private final Double outputCostPer1KTokens;
    private final int maxInputTokens;
    private final Long estimatedLatencyMs;
    private final boolean vision;
    private final boolean functionCalling;
    private final boolean structuredOutput;

    public LLMCapabilities(String providerName, Double inputCostPer1KTokens, Double outputCostPer1KTokens,
                           int maxInputTokens, Long estimatedLatencyMs,
                           boolean vision, boolean functionCalling, boolean structuredOutput) {
        this.providerName = providerName;
        this.inputCostPer1KTokens = inputCostPer1KTokens;
        this.outputCostPer1KTokens = outputCostPer1KTokens;
        this.maxInputTokens = maxInputTokens;
        this.estimatedLatencyMs = estimatedLatencyMs;
        this.vision = vision;
        this.functionCalling = functionCalling;
        this.structuredOutput = structuredOutput;
    }

    /**
     * The capabilities of a provider client: its provider name, the prices and context window
     * {@link ModelPricing} lists for its model, vision when its class implements multimodal
     * chat, structured output when it is a {@link JsonCapableLLMClient} that supports a JSON
     * format, and function calling as the caller says (whether the client sends tools).
     */
    public static LLMCapabilities forClient(LLMClient client, boolean sendsTools) {
        Optional<ModelPricing> pricing = ModelPricing.forModel(client.getModel());
        boolean vision;
        try {
            vision = client.getClass().getMethod("chat", List.class, Optional.class, Optional.class,
                    Optional.class).getDeclaringClass() != LLMClient.class;
        } catch (NoSuchMethodException unreachable) {
            vision = false;
        }
        boolean structured = client instanceof JsonCapableLLMClient json
                && json.supportsFormat(ResponseFormat.jsonObject());
        return new LLMCapabilities(providerNameOf(client),
                pricing.map(p -> per1K(p.getInputPricePerMillion())).orElse(null),
                pricing.map(p -> per1K(p.getOutputPricePerMillion())).orElse(null),
                ModelPricing.contextWindow(client.getModel()), null,
                vision, sendsTools, structured);
    }

    /**
     * The client's own provider name when its class declares {@code getProviderName}, else
     * {@link #nameOf its class's name}.
     */
    private static String providerNameOf(LLMClient client) {
        try {
            if (client.getClass().getMethod("getProviderName").getDeclaringClass() != LLMClient.class) {
                return client.getProviderName();
            }
        } catch (NoSuchMethodException unreachable) {
            // every LLMClient has the method
        }
        return nameOf(client.getClass());
    }

    /** A provider name from a class: its simple name, lower-cased, without a trailing "Client". */
    public static String nameOf(Class<?> type) {
        String name = type.getSimpleName();
        if (name.endsWith("Client") && name.length() > "Client".length()) {
            name = name.substring(0, name.length() - "Client".length());
        }
        return name.isEmpty() ? type.getName() : name.toLowerCase(Locale.ROOT);
    }

    private static double per1K(BigDecimal perMillion) {
        return perMillion.divide(THOUSAND).doubleValue();
    }

    public String getProviderName() {
        return providerName;
    }

    /** Empty when the price is unknown. */
    public Optional<Double> getInputCostPer1KTokens() {
        return Optional.ofNullable(inputCostPer1KTokens);
    }

    /** Empty when the price is unknown. */
    public Optional<Double> getOutputCostPer1KTokens() {
        return Optional.ofNullable(outputCostPer1KTokens);
    }

    /** The context window in tokens, 0 when unknown. */
    public int getMaxInputTokens() {
        return maxInputTokens;
    }

    public Optional<Long> getEstimatedLatencyMs() {
        return Optional.ofNullable(estimatedLatencyMs);
    }

    public boolean supportsVision() {
        return vision;
    }

    public boolean supportsFunctionCalling() {
        return functionCalling;
    }

    public boolean supportsStructuredOutput() {
        return structuredOutput;
    }

    @Override
    public String toString() {
        return "LLMCapabilities{provider=" + providerName + ", input/1K=" + inputCostPer1KTokens
                + ", output/1K=" + outputCostPer1KTokens + ", maxInputTokens=" + maxInputTokens
                + ", vision=" + vision + ", functionCalling=" + functionCalling
                + ", structuredOutput=" + structuredOutput + "}";
    }
}
