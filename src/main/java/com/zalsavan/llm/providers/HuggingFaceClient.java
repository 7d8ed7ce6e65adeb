/*
 * HuggingFace client that reuses the OpenAI-compatible base class. It only chooses the endpoint,
 * with an explicit value first, then HUGGINGFACE_ENDPOINT, then the router default, and it
 * requires a HUGGINGFACE_API_KEY key.
 */
package com.zalsavan.llm.providers;

import com.zalsavan.config.EnvLoader;

/**
 * HuggingFace Inference Providers client.
 *
 * Talks to HuggingFace's OpenAI-compatible router endpoint, or to an endpoint
 * given explicitly or through the HUGGINGFACE_ENDPOINT environment variable.
 */
public class HuggingFaceClient extends AbstractOpenAICompatibleClient {
  private static final String DEFAULT_BASE_URL = "https://router.huggingface.co/v1";

  /**
   * The shorter constructors delegate with temperature 0.7 and null for whatever they omit.
   */
  public HuggingFaceClient(String model) {
    this(null, model, 0.7f, null, null, null);
  }

  public HuggingFaceClient(String model, float temperature) {
    this(null, model, temperature, null, null, null);
  }

  public HuggingFaceClient(String model, float temperature, Integer maxTokens) {
    this(null, model, temperature, null, maxTokens, null);
  }

  public HuggingFaceClient(String model, float temperature, Float topP, Integer maxTokens) {
    this(null, model, temperature, topP, maxTokens, null);
  }

  public HuggingFaceClient(
      String baseUrl, String model, float temperature, Integer maxTokens, String apiKey) {
    this(baseUrl, model, temperature, null, maxTokens, apiKey);
  }

  public HuggingFaceClient(
      String baseUrl,
      String model,
      float temperature,
      Float topP,
      Integer maxTokens,
      String apiKey) {
    // resolveEndpoint is static, so it can run inside the super arguments, before the object
    // exists.
    super(
        "HuggingFace",
        model,
        temperature,
        topP,
        maxTokens,
        apiKey,
        "HUGGINGFACE_API_KEY",
        DEFAULT_BASE_URL,
        resolveEndpoint(baseUrl));
    requireApiKey("HuggingFace", "HUGGINGFACE_API_KEY");
    // this.baseUrl is logged because it is the value the superclass settled on, which may be the
    // default.
    logInitialization("endpoint=" + this.baseUrl);
  }

  @Override
  protected String providerId() {
    return "huggingface";
  }

  /**
   * Resolve the chat endpoint: explicit constructor baseUrl wins, then the
   * HUGGINGFACE_ENDPOINT env var, then null so the default router URL applies.
   */
  private static String resolveEndpoint(String endpoint) {
    // Blank values such as "  " count as unset. With a null baseUrl and HUGGINGFACE_ENDPOINT set,
    // the environment value wins.
    if (endpoint != null && !endpoint.isBlank()) {
      return endpoint;
    }
    String envEndpoint = EnvLoader.get("HUGGINGFACE_ENDPOINT");
    if (envEndpoint != null && !envEndpoint.isBlank()) {
      return envEndpoint;
    }
    // Null here lets the superclass fall back on the DEFAULT_BASE_URL it is given.
    return null;
  }
}
