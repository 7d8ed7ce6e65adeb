package com.zalsavan.llm.cache;

/**
 * Task types for embedding generation.
 * Used to optimize embeddings for specific use cases.
 */
public enum EmbeddingTask {
    /** Generate embeddings optimized for search queries */
    QUERY,
    /** Generate embeddings optimized for document indexing */
    DOCUMENT,
    /** Generate embeddings for clustering/similarity comparison */
    CLUSTERING,
    /** Generate embeddings for classification tasks */
    CLASSIFICATION
}
