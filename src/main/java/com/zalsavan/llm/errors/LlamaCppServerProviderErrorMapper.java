package com.zalsavan.llm.errors;

/**
 * Maps llama.cpp HTTP server errors to {@link LLMException} +
 * {@link ProviderDetails}.
 *
 * <p>See {@link AbstractOpenAICompatibleErrorMapper} for the shared
 * parsing logic and the HTTP-status fallback.
 */
public class LlamaCppServerProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {

    /**
     * The id "llamacpp" drops the dot in the display name "llama.cpp".
     */
    public LlamaCppServerProviderErrorMapper() {
        super("llamacpp", "llama.cpp");
    }
}
