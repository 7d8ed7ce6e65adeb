package com.zalsavan.llm.errors;

/**
 * Maps NVIDIA NIM error responses to LLMException (OpenAI-compatible format).
 */
public class NvidiaNIMProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {

    /**
     * The provider id and display name are fixed here; all parsing is done by the superclass.
     */
    public NvidiaNIMProviderErrorMapper() {
        super("nvidia", "NVIDIA NIM");
    }
}
