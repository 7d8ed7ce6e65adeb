package com.zalsavan.llm.errors;

/**
 * Maps LM Studio local-server errors to {@link LLMException} +
 * {@link ProviderDetails}.
 *
 * <p>See {@link AbstractOpenAICompatibleErrorMapper} for the shared
 * parsing logic and the HTTP-status fallback.
 */
public class LMStudioProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {

    /**
     * The id "lmstudio" drops the space in the display name "LM Studio".
     */
    public LMStudioProviderErrorMapper() {
        super("lmstudio", "LM Studio");
    }
}
