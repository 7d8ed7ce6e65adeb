package com.zalsavan.llm.errors;

/**
 * Mapper for Yi, using the OpenAI-compatible error handling.
 */
public class YiProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {
    /**
     * Public no-argument constructor, which ServiceLoader needs to instantiate this provider.
     */
    public YiProviderErrorMapper() { super("yi", "Yi"); }
}
