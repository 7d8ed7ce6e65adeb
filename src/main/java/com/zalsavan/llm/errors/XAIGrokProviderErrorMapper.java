package com.zalsavan.llm.errors;

/**
 * Mapper for xAI Grok, using the OpenAI-compatible error handling.
 */
public class XAIGrokProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {
    /**
     * Public no-argument constructor, which ServiceLoader needs to instantiate this provider.
     */
    public XAIGrokProviderErrorMapper() { super("xai", "xAI Grok"); }
}
