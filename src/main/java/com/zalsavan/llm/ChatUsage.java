package com.zalsavan.llm;

/**
 * Token counts a provider reported for one call. A null count was not reported.
 *
 * @param inputTokens              prompt tokens, including the cached ones (as OpenAI and Gemini
 *                                 report them)
 * @param outputTokens             completion tokens
 * @param cacheCreationInputTokens prompt tokens written to the provider's prompt cache
 * @param cacheReadInputTokens     prompt tokens read from the provider's prompt cache
 */
public record ChatUsage(Integer inputTokens, Integer outputTokens,
                        Integer cacheCreationInputTokens, Integer cacheReadInputTokens) {
}
