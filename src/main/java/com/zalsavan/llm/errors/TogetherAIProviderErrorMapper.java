package com.zalsavan.llm.errors;

/**
 * Mapper for Together.ai, using the OpenAI-compatible error handling.
 */
public class TogetherAIProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {
    /**
     * Public no-argument constructor, which ServiceLoader needs to instantiate this provider.
     */
    public TogetherAIProviderErrorMapper() { super("together", "Together.ai"); }
}
