/*
 * Adapts LLMClientFactory to the LLMClientProvider interface so callers can obtain clients through
 * that strategy type.
 */
package com.zalsavan.llm;

import com.zalsavan.annotations.LLMSpec;

import java.util.Objects;

/**
 * {@link LLMClientProvider} strategy backed by {@link LLMClientFactory}.
 */
public final class LLMClientFactoryProvider implements LLMClientProvider {

    @Override
    public LLMClient create(String provider, String model, float temperature,
                            Integer maxTokens, Float topP) {
        // Uses the five-argument overload, so only default settings are ever applied.
        return LLMClientFactory.create(provider, model, temperature, maxTokens, topP);
    }

    @Override
    public LLMClient create(LLMSpec spec) {
        // A null spec fails right here with the message "spec" rather than inside the factory.
        Objects.requireNonNull(spec, "spec");
        return LLMClientFactory.fromLLMSpec(spec);
    }
}
