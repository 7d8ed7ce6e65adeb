package com.zalsavan.llm.errors;

/**
 * Maps Google Gemini API errors to {@link LLMException} + {@link ProviderDetails}.
 *
 * <p>The implementation lives in {@link AbstractGoogleErrorMapper}.</p>
 */
public class GeminiProviderErrorMapper extends AbstractGoogleErrorMapper {

    public GeminiProviderErrorMapper() {
        // Passes a lowercase id and the capitalised name used in messages.
        super("gemini", "Gemini");
    }
}
