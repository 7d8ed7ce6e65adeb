package com.zalsavan.llm.errors;

/**
 * Mapper for Google Vertex AI, using the shared Google error handling.
 */
public class VertexAIProviderErrorMapper extends AbstractGoogleErrorMapper {
    /**
     * Public no-argument constructor, which ServiceLoader needs to instantiate this provider.
     */
    public VertexAIProviderErrorMapper() { super("vertexai", "Vertex AI"); }
}
