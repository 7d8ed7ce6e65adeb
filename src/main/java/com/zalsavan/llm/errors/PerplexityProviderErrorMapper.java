package com.zalsavan.llm.errors;

/**
 * Mapper for Perplexity AI, using the OpenAI-compatible error handling.
 */
public class PerplexityProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {
    /**
     * Public no-argument constructor, which ServiceLoader needs to instantiate this provider.
     */
    public PerplexityProviderErrorMapper() { super("perplexity", "Perplexity"); }
}
