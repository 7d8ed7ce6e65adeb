package com.zalsavan.llm.errors;

/**
 * Maps Cerebras errors to {@link LLMException} + {@link ProviderDetails}.
 *
 * <p>Uses the OpenAI-style parsing shared in
 * {@link AbstractOpenAICompatibleErrorMapper}.
 */
public class CerebrasProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {

    /**
     * Passes a lowercase id and the capitalised name used in messages.
     */
    public CerebrasProviderErrorMapper() {
        super("cerebras", "Cerebras");
    }
}
