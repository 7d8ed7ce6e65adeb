package com.zalsavan.llm.observability;

/**
 * Token-usage breakdown for a single LLM call. All counts must be non-negative.
 *
 * @param promptTokens tokens in the prompt / input
 * @param completionTokens tokens in the model's output
 * @param cachedTokens prompt tokens served from the provider cache
 * @param reasoningTokens reasoning / thinking tokens consumed
 * @param totalTokens total tokens for this call
 */
public record TokenUsage(
    long promptTokens,
    long completionTokens,
    long cachedTokens,
    long reasoningTokens,
    long totalTokens) {

  /**
   * totalTokens is not checked against the other counts and is stored as given.
   */
  public TokenUsage {
    if (promptTokens < 0 || completionTokens < 0
        || cachedTokens < 0 || reasoningTokens < 0 || totalTokens < 0) {
      throw new IllegalArgumentException(
          "token counts cannot be negative; got prompt=" + promptTokens
              + ", completion=" + completionTokens
              + ", cached=" + cachedTokens
              + ", reasoning=" + reasoningTokens
              + ", total=" + totalTokens);
    }
  }

  /** Convenience for the common "prompt + completion only" case. Sets cached/reasoning to 0 and totalTokens to the sum. */
  public static TokenUsage of(long promptTokens, long completionTokens) {
    // For example, of(120, 30) has totalTokens 150. A sum that overflows to a negative value is
    // rejected by the constructor.
    return new TokenUsage(
        promptTokens, completionTokens, 0L, 0L, promptTokens + completionTokens);
  }

  /** Convenience for the all-zero case. */
  public static TokenUsage zero() {
    return new TokenUsage(0L, 0L, 0L, 0L, 0L);
  }
}
