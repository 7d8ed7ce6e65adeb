package com.zalsavan.llm.errors;

/**
 * Maps DeepInfra errors to {@link LLMException} + {@link ProviderDetails}.
 *
 * <p>See {@link AbstractOpenAICompatibleErrorMapper} for the shared parsing
 * logic and HTTP-status fallback.
 */
public class DeepInfraProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {

    /**
     * Passes a lowercase id and the capitalised name used in messages.
     */
    public DeepInfraProviderErrorMapper() {
        super("deepinfra", "DeepInfra");
    }
}
