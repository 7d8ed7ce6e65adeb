package com.zalsavan.llm.errors;

/**
 * Mapper for vLLM, using the OpenAI-compatible error handling.
 */
public class VLLMProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {
    /**
     * Public no-argument constructor, which ServiceLoader needs to instantiate this provider.
     */
    public VLLMProviderErrorMapper() { super("vllm", "vLLM"); }
}
