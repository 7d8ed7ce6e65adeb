package com.zalsavan.llm;

import com.zalsavan.annotations.LLMSpec;

/**
 * A source of LLM settings, such as a configuration record, that
 * {@link LLMClientFactory#fromSpecSource} turns into a client.
 */
public interface LLMSpecSource {

    /** The model; null means no LLM is configured. */
    String model();

    /** The temperature; null means 0.7. */
    Float temperature();

    LLMSpec.Reasoning reasoning();

    /** -1 means unset. */
    int reasoningBudgetTokens();
}
