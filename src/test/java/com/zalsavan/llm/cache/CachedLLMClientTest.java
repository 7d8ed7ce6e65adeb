/*
 * Exercises CachedLLMClient in front of a real OpenAI client aimed at the StandIn server, which
 * replies "You said: " plus the prompt. An ObservableLLMClient sits between the cache and that
 * client, so LLMMetrics counts only requests that get past the cache. Those counts and the cache
 * size are what each test checks: hits on repeated and similar prompts, calls that skip the cache,
 * and when a streamed reply is stored.
 */
package com.zalsavan.llm.cache;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import com.zalsavan.llm.observability.LLMMetrics;
import com.zalsavan.llm.observability.ObservableLLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J18: the semantic cache in front of a real client; provider calls are counted by LLMMetrics. */
class CachedLLMClientTest {

    static final String CAPITAL = "what is the capital of France";

    /**
     * An instance field, not static: by default JUnit makes a fresh test instance per method, so
     * each test's request count starts at zero.
     */
    final LLMMetrics metrics = new LLMMetrics();

    CachedLLMClient cachedOpenAI() {
        StandIn.point("OPENAI", "/openai/v1");
        // Each call builds a new cache, so no entries carry over between tests.
        return CachedLLMClient.wrap(new ObservableLLMClient(LLMClientFactory.create("openai", "gpt-4o", 0f), metrics)).build();
    }

    static String chat(CachedLLMClient client, String message) {
        return client.chat(message, Optional.empty(), Optional.empty(), Optional.empty()).getContent();
    }

    long providerCalls() {
        return metrics.getReport().totalRequests();
    }

    @Test
    void repeatedAndSimilarPromptsAreAnsweredFromTheCache() {
        CachedLLMClient client = cachedOpenAI();
        assertEquals("You said: " + CAPITAL, chat(client, CAPITAL));
        assertEquals("You said: " + CAPITAL, chat(client, CAPITAL));
        // A near-identical prompt is a hit. It returns the reply stored for the original prompt,
        // not an echo of its own words, and the request count stays at one.
        assertEquals("You said: " + CAPITAL, chat(client, CAPITAL + " please"));
        assertEquals(1, providerCalls());
        // An unrelated prompt misses and reaches the provider.
        assertEquals("You said: tell me a joke", chat(client, "tell me a joke"));
        assertEquals(2, providerCalls());
    }

    @Test
    void toolsOrHistoryBypassTheCache() {
        CachedLLMClient client = cachedOpenAI();
        // Only this plain call is stored. The four calls after it carry history or tools, and each
        // one reaches the provider even with the same prompt, giving 1 + 4 = 5 requests and a
        // single entry.
        chat(client, CAPITAL);
        Optional<List<Map<String, Object>>> history = Optional.of(List.of(Map.of("role", "user", "content", "hi")));
        client.chat(CAPITAL, Optional.empty(), history, Optional.empty());
        client.chat(CAPITAL, Optional.empty(), Optional.empty(), Optional.of(List.of(Map.of("type", "function",
                "function", Map.of("name", "lookup", "parameters", Map.of("type", "object"))))));
        try (Stream<String> pieces = client.streamChat(CAPITAL, Optional.empty(), history, Optional.empty())) {
            assertEquals("You said: " + CAPITAL, pieces.collect(Collectors.joining()));
        }
        try (Stream<ChatChunk> chunks = client.streamChatWithSpec(CAPITAL, Optional.empty(), history, Optional.empty())) {
            chunks.forEach(chunk -> {});
        }
        assertEquals(5, providerCalls());
        assertEquals(1, client.getCache().size());
    }

    @Test
    void aStreamedReplyIsStoredWhenTheStreamIsClosed() {
        CachedLLMClient client = cachedOpenAI();
        // Inside the try the stream has been read in full but not closed, and the cache is still
        // empty.
        try (Stream<String> pieces = client.streamChat("stream the weather report", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals("You said: stream the weather report", pieces.collect(Collectors.joining()));
            assertEquals(0, client.getCache().size());
        }
        // Once the stream is closed, the same prompt is served from the cache without a new
        // request.
        assertEquals("You said: stream the weather report", chat(client, "stream the weather report"));

        // This chunk stream is read to its end and closed, so the second one below is served from
        // the cache. Together with the streamChat above, that makes two provider requests.
        try (Stream<ChatChunk> chunks = client.streamChatWithSpec("spec stream of news", Optional.empty(), Optional.empty(), Optional.empty())) {
            chunks.forEach(chunk -> {});
        }
        try (Stream<ChatChunk> chunks = client.streamChatWithSpec("spec stream of news", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals("You said: spec stream of news", chunks.filter(ChatChunk::isContent)
                    .map(ChatChunk::getContent).collect(Collectors.joining()));
        }
        assertEquals(2, providerCalls());

        // A stream left after its first pieces stores nothing.
        try (Stream<String> pieces = client.streamChat("stream only the start", Optional.empty(), Optional.empty(), Optional.empty())) {
            // limit(2) stops after the first two pieces, which join to "You said: ". The cache
            // still holds only the two earlier entries.
            assertEquals("You said: ", pieces.limit(2).collect(Collectors.joining()));
        }
        assertEquals(2, client.getCache().size());
    }
}
