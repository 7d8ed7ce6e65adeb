package com.zalsavan.llm;

import com.zalsavan.annotations.LLMSpec;

/**
 * A strategy that creates LLM clients, from a provider name or from an {@link LLMSpec}.
 */
public interface LLMClientProvider {

    /** A client for the provider's model; null maxTokens and topP mean the client's defaults. */
    LLMClient create(String provider, String model, float temperature, Integer maxTokens, Float topP);

    /** A client configured by the spec. */
    LLMClient create(LLMSpec spec);
}
