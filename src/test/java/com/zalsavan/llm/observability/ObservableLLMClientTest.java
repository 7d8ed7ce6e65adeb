/*
 * Wraps OpenAI clients in ObservableLLMClient, which reports to one shared LLMMetrics, and checks
 * the report totals and the counts kept under each "provider/model" key. Each call counts a
 * request, a success counts a response, and a failure counts an error. A stream that breaks off
 * while it is read counts as an error. The second test also calls onRequest and onResponse
 * directly from four threads, then checks that the per-key cost and the report total come out
 * equal.
 */
package com.zalsavan.llm.observability;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J29: LLMMetrics counting the calls of real clients per provider and model. */
class ObservableLLMClientTest {

    @Test
    void requestsResponsesErrorsAndChunksAreCountedPerProvider() {
        StandIn.point("OPENAI", "/openai/v1");
        LLMMetrics metrics = new LLMMetrics();
        // Both wrappers share one LLMMetrics, so the report sums their calls while the per-key
        // entries keep them apart.
        LLMClient ok = new ObservableLLMClient(LLMClientFactory.create("openai", "gpt-4o", 0f), metrics);
        LLMClient bad = new ObservableLLMClient(LLMClientFactory.create("openai", "gpt-4o-fail-400", 0f), metrics);

        ok.chat("hello there", Optional.empty(), Optional.empty(), Optional.empty());
        try (Stream<String> pieces = ok.streamChat("stream me", Optional.empty(), Optional.empty(), Optional.empty())) {
            // Four pieces, which the metrics also count as four stream chunks.
            assertEquals(4, pieces.count());
        }
        try (Stream<?> chunks = ok.streamChatWithSpec("spec me", Optional.empty(), Optional.empty(), Optional.empty())) {
            chunks.forEach(chunk -> {});
        }
        assertThrows(LLMException.class, () -> bad.chat("hello", Optional.empty(), Optional.empty(), Optional.empty()));
        assertThrows(LLMException.class, () -> bad.streamChat("hello", Optional.empty(), Optional.empty(), Optional.empty()));

        LLMMetrics.Report report = metrics.getReport();
        // Five requests: chat and two streams on ok, chat and streamChat on bad. Three responses
        // come from ok and two errors from bad, so the success rate is 3 / 5 = 60%.
        assertEquals(List.of(5L, 3L, 2L), List.of(report.totalRequests(), report.totalResponses(), report.totalErrors()));
        assertEquals(60.0, report.successRate(), 1e-9);
        // Input ~2 tokens ("hello there") and output ~5 ("You said: hello there") at gpt-4o's rates.
        assertEquals(2 * 0.0025 / 1000 + 5 * 0.01 / 1000, report.totalEstimatedCost(), 1e-12);

        LLMMetrics.ProviderMetrics good = metrics.getMetricsByProvider().get("openai/gpt-4o");
        // Eight chunks: four from each of the two streams.
        assertEquals(List.of(3L, 3L, 0L, 8L), List.of(good.requests(), good.responses(), good.errors(), good.streamChunks()));
        LLMMetrics.ProviderMetrics failing = metrics.getMetricsByProvider().get("openai/gpt-4o-fail-400");
        // streamChat on the failing model throws at the call, yet it still counted one request and
        // one error.
        assertEquals(List.of(2L, 0L, 2L), List.of(failing.requests(), failing.responses(), failing.errors()));
    }

    @Test
    void aStreamThatBreaksOffIsAnErrorAndConcurrentCostsAddUp() throws Exception {
        StandIn.point("OPENAI", "/openai/v1");
        LLMMetrics metrics = new LLMMetrics();
        LLMClient cut = new ObservableLLMClient(LLMClientFactory.create("openai", "gpt-4o-stream-cut", 0f), metrics);
        try (Stream<String> pieces = cut.streamChat("stream me a long reply", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertThrows(RuntimeException.class, pieces::toList);
        }
        try (Stream<ChatChunk> chunks = cut.streamChatWithSpec("spec me a long reply", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertThrows(RuntimeException.class, chunks::toList);
        }
        LLMMetrics.Report report = metrics.getReport();
        // Neither cut stream counts a response; each counts one request and one error.
        assertEquals(List.of(2L, 0L, 2L), List.of(report.totalRequests(), report.totalResponses(), report.totalErrors()));

        // An unwrapped client, used here only to name the "openai/gpt-4o" key that the direct
        // metric calls update.
        LLMClient gpt4o = LLMClientFactory.create("openai", "gpt-4o", 0f);
        ExecutorService pool = Executors.newFixedThreadPool(4);
        // Four threads each record 2000 request and response pairs, 8000 in all, against the same
        // key at once.
        for (int i = 0; i < 4; i++) {
            pool.submit(() -> {
                for (int n = 0; n < 2000; n++) {
                    metrics.onRequest(gpt4o, "hello there", Optional.empty(), Optional.empty(), Optional.empty());
                    metrics.onResponse(gpt4o, new ChatResponse("You said: hello there", null), 1);
                }
            });
        }
        pool.shutdown();
        // Waits for every update to finish before reading the sums; the assertion fails if the
        // pool is not done within 60 seconds.
        assertTrue(pool.awaitTermination(60, TimeUnit.SECONDS));
        assertEquals(metrics.getMetricsByProvider().get("openai/gpt-4o").estimatedCost(),
                metrics.getReport().totalEstimatedCost(), 1e-9);
    }
}
