package com.zalsavan.llm.errors;

/**
 * Maps Fireworks.ai errors to {@link LLMException} + {@link ProviderDetails}.
 *
 * <p>See {@link AbstractOpenAICompatibleErrorMapper} for the shared parsing
 * logic and HTTP-status fallback.
 */
public class FireworksAIProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {

    /**
     * The id "fireworks" differs from the display name "Fireworks.ai".
     */
    public FireworksAIProviderErrorMapper() {
        super("fireworks", "Fireworks.ai");
    }
}
