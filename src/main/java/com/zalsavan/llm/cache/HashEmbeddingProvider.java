package com.zalsavan.llm.cache;

import java.util.Locale;

/**
 * A local embedding with no model: each lower-cased word of the text is hashed into one of
 * {@value #DIMENSIONS} dimensions and counted there, so texts that share words point the same
 * way and texts with no word in common are close to orthogonal. The task is ignored.
 */
public class HashEmbeddingProvider implements EmbeddingProvider {

    static final int DIMENSIONS = 512;

    @Override
    public float[] embed(String text, EmbeddingTask task) {
        float[] vector = new float[DIMENSIONS];
        if (text == null) {
            return vector;
        }
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                vector[Math.floorMod(word.hashCode(), DIMENSIONS)] += 1f;
            }
        }
        return vector;
    }
}
