package com.zalsavan.llm.cache;

/**
 * Turns text into an embedding vector; texts of similar meaning get vectors with a high
 * cosine similarity.
 */
public interface EmbeddingProvider {

    float[] embed(String text, EmbeddingTask task);

    /**
     * The cosine of the angle between two vectors of the same length, in [-1, 1]; 0 when either
     * is all zeros.
     *
     * @throws IllegalArgumentException when the lengths differ
     */
    static double cosineSimilarity(float[] a, float[] b) {
        if (a.length != b.length) {
            throw new IllegalArgumentException("Embedding lengths differ: " + a.length + " vs " + b.length);
        }
        double dot = 0;
        double normA = 0;
        double normB = 0;
        for (int i = 0; i < a.length; i++) {
            dot += (double) a[i] * b[i];
            normA += (double) a[i] * a[i];
            normB += (double) b[i] * b[i];
        }
        return normA == 0 || normB == 0 ? 0 : dot / (Math.sqrt(normA) * Math.sqrt(normB));
    }
}
