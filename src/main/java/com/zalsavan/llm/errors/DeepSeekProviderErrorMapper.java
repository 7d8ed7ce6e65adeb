package com.zalsavan.llm.errors;

/**
 * Maps DeepSeek API errors to {@link LLMException} + {@link ProviderDetails}.
 *
 * <p>The parsing logic is shared with the other OpenAI-compatible providers
 * via {@link AbstractOpenAICompatibleErrorMapper}.
 */
public class DeepSeekProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {

    /**
     * Passes a lowercase id and the capitalised name used in messages.
     */
    public DeepSeekProviderErrorMapper() {
        super("deepseek", "DeepSeek");
    }
}
