package com.zalsavan.llm.observability;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Observer interface for LLM client operations.
 *
 * <p>Implement this interface to capture logging, metrics, or debugging information
 * about LLM requests and responses. All methods default to no-ops.
 *
 * <p><strong>Thread Safety:</strong> All observer methods should be thread-safe
 * as they may be called concurrently from multiple threads.
 *
 * <h2>Example Implementation</h2>
 * <pre>{@code
 * public class MyLLMMetrics implements LLMObserver {
 *     private final AtomicLong requestCount = new AtomicLong();
 *
 *     @Override
 *     public void onRequest(LLMClient client, String message, ...) {
 *         requestCount.incrementAndGet();
 *     }
 *
 *     @Override
 *     public void onResponse(LLMClient client, ChatResponse response, long latencyMs) {
 *         System.out.println("Request took " + latencyMs + "ms");
 *     }
 * }
 * }</pre>
 */
public interface LLMObserver {

    /**
     * Called before a chat request is sent to the LLM.
     *
     * @param client the client making the request
     * @param message the user message
     * @param systemPrompt the optional system prompt
     * @param history the optional conversation history
     * @param tools the optional tool definitions
     */
    default void onRequest(
            LLMClient client,
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools
    ) {
        // Default no-op implementation
    }

    /**
     * Called after a successful chat response is received.
     *
     * @param client the client that made the request
     * @param response the LLM response
     * @param latencyMs the request duration in milliseconds
     */
    default void onResponse(LLMClient client, ChatResponse response, long latencyMs) {
        // Default no-op implementation
    }

    /**
     * Called when a request fails with an error.
     *
     * @param client the client that made the request
     * @param error the error that occurred
     * @param latencyMs the time elapsed before the error
     */
    default void onError(LLMClient client, Exception error, long latencyMs) {
        // Default no-op implementation
    }

    /**
     * Called when a streaming chunk is received.
     *
     * <p>This is invoked for each partial response during streaming.
     *
     * @param client the client that is streaming
     * @param chunk the content chunk (delta)
     * @param chunkIndex the index of this chunk
     */
    default void onStreamChunk(LLMClient client, String chunk, int chunkIndex) {
        // Default no-op implementation
    }

    /**
     * Called when a stream completes successfully.
     *
     * @param client the client that made the request
     * @param totalChunks the total number of chunks received
     * @param latencyMs the total streaming duration in milliseconds
     */
    default void onStreamComplete(LLMClient client, int totalChunks, long latencyMs) {
        // Default no-op implementation
    }

    /**
     * Called when a stream fails with an error.
     *
     * @param client the client that made the request
     * @param error the error that occurred
     * @param chunksReceived the number of chunks received before the error
     * @param latencyMs the time elapsed before the error
     */
    default void onStreamError(LLMClient client, Exception error, int chunksReceived, long latencyMs) {
        // Default no-op implementation
    }

    /**
     * Observer that does nothing; useful as a default when observation is not needed.
     */
    LLMObserver NOOP = new LLMObserver() {};
}
