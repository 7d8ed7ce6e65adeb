/*
 * Wraps an OpenAI client in CapturingLLMClient. The wrapper prices each call with the default JSON
 * rate card and gives one LLMCallLog per call or stream to a consumer. Here the consumer both
 * appends to the logs list and forwards to an Slf4j publisher. The first test checks what a chat
 * log holds, and that a stream's log appears only when the stream is closed. The second checks
 * that a failed call, a failed stream setup and a stream cut while read each give a failure log.
 * The third checks that the rate card prices one model per provider like ModelPricing.
 */
package com.zalsavan.llm.observability;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import com.zalsavan.llm.cost.ModelPricing;
import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.observability.events.EventContext;
import org.junit.jupiter.api.Test;

import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J30: one call log per call or stream of a real client, priced by the bundled rate card. */
class CapturingLLMClientTest {

    /**
     * One function tool; hashing it must match ToolSurfaceHasher over the same list and differ
     * from the empty surface's hash.
     */
    static final List<Map<String, Object>> TOOLS = List.of(Map.of("type", "function", "function",
            Map.of("name", "lookup", "parameters", Map.of("type", "object"))));

    /**
     * JUnit's default lifecycle makes a new instance for each test, so each test starts with an
     * empty list.
     */
    final List<LLMCallLog> logs = new ArrayList<>();
    final Slf4jLLMCallPublisher slf4j = new Slf4jLLMCallPublisher();

    /**
     * Points OpenAI at StandIn before each client is built; the consumer both keeps the log in
     * memory and publishes it through Slf4j.
     */
    CapturingLLMClient capturing(String model) {
        StandIn.point("OPENAI", "/openai/v1");
        return new CapturingLLMClient(LLMClientFactory.create("openai", model, 0f),
                JsonLLMPricingRegistry.defaultRegistry(), call -> { logs.add(call); slf4j.publish(call); });
    }

    @Test
    void eachCallAndStreamIsLoggedWithItsContext() {
        CapturingLLMClient client = capturing("gpt-4o");
        // A call made inside AgentContext.run logs that context; the later stream calls run
        // outside it and log EventContext.empty().
        AgentContext.run(new EventContext("agent-7", "session-1"),
                () -> client.chat("what is lookup here", Optional.of("be brief"), Optional.empty(), Optional.of(TOOLS)));
        LLMCallLog call = logs.get(0);
        assertEquals(new EventContext("agent-7", "session-1"), call.context());
        assertEquals("openai/gpt-4o", call.providerModel());
        assertEquals("what is lookup here", call.prompt().messages().get(0).get("content"));
        assertEquals(Optional.of("be brief"), call.prompt().systemPrompt());
        assertEquals(ToolSurfaceHasher.from(TOOLS), call.tools());
        assertNotEquals(ToolSurface.empty().surfaceHash(), call.tools().surfaceHash());
        assertEquals("lookup", call.response().toolCalls().get(0).name());
        assertEquals(ChatChunk.FinishReason.TOOL_CALLS, call.finishReason());
        // The last field is the total, 6 input plus 5 output gives 11.
        assertEquals(new TokenUsage(6, 5, 0, 0, 11), call.usage());
        // compareTo ignores scale; the figure equals 6 × 0.0025/1000 + 5 × 0.01/1000 = 0.000015 +
        // 0.00005.
        assertEquals(0, new BigDecimal("0.000065").compareTo(call.cost().totalUSD()));
        assertEquals("2026-05", call.cost().pricingTableVersion());
        assertFalse(call.isStreamed() || call.isFailure());

        try (Stream<String> pieces = client.streamChat("stream me", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals("You said: stream me", pieces.collect(Collectors.joining()));
            // The stream has been drained, yet there is still only one log, so a stream's log is
            // written when the stream is closed.
            assertEquals(1, logs.size());
        }
        try (Stream<ChatChunk> chunks = client.streamChatWithSpec("spec me", Optional.empty(), Optional.empty(), Optional.empty())) {
            chunks.forEach(chunk -> {});
        }
        // Entries 1 and 2 are the two stream logs, for text pieces and for chunks, and each
        // counted 4 chunks.
        for (LLMCallLog streamed : logs.subList(1, 3)) {
            assertEquals(EventContext.empty(), streamed.context());
            assertEquals(4, streamed.streamMetrics().orElseThrow().chunkCount());
        }
        assertEquals("You said: spec me", logs.get(2).response().content());
    }

    @Test
    void failuresAreLoggedToo() {
        CapturingLLMClient client = capturing("gpt-4o-fail-400");
        assertThrows(LLMException.class, () -> client.chat("hello", Optional.empty(), Optional.empty(), Optional.empty()));
        assertThrows(LLMException.class, () -> client.streamChat("hello", Optional.empty(), Optional.empty(), Optional.empty()));
        try (Stream<String> pieces = capturing("gpt-4o-stream-cut").streamChat("stream me a long reply",
                Optional.empty(), Optional.empty(), Optional.empty())) {
            // The cut only shows while the stream is read, as a RuntimeException from the terminal
            // operation.
            assertThrows(RuntimeException.class, pieces::toList);
        }
        // Three failures: chat and streamChat fail at the request, and the cut stream fails while
        // being read.
        assertEquals(3, logs.size());
        for (LLMCallLog failed : logs) {
            assertTrue(failed.isFailure());
            assertEquals(ChatChunk.FinishReason.ERROR, failed.finishReason());
            // The cut stream failed while it was read, on the connection.
            assertEquals((failed == logs.get(2) ? UncheckedIOException.class : LLMException.class).getName(),
                    failed.error().orElseThrow().errorClass());
        }
    }

    @Test
    void theRateCardPricesEachClientLikeModelPricing() {
        // Maps each provider to the prefix of its API key property (zhipu uses ZHIPUAI), and each
        // key property is set before the clients are created.
        Map<String, String> keys = Map.of("openai", "OPENAI", "anthropic", "ANTHROPIC", "gemini", "GEMINI",
                "groq", "GROQ", "mistral", "MISTRAL", "openrouter", "OPENROUTER", "zhipu", "ZHIPUAI", "minimax", "MINIMAX");
        keys.values().forEach(prefix -> System.setProperty(prefix + "_API_KEY", "stand-in-key"));
        Map<String, String> models = Map.of("openai", "gpt-4o-mini", "anthropic", "claude-sonnet-4-20250514",
                "gemini", "gemini-2.5-flash", "groq", "llama-3.1-8b-instant", "mistral", "mistral-large-latest",
                "openrouter", "openrouter/auto", "zhipu", "glm-4-flash", "minimax", "abab6.5s-chat", "ollama", "qwen2.5");
        LLMPricingRegistry card = JsonLLMPricingRegistry.defaultRegistry();
        // The card's estimate must equal ModelPricing given 60_000, 40_000 and 20_000. The 60_000
        // comes from taking the third usage field, 40_000, out of the 100_000 input.
        TokenUsage usage = new TokenUsage(100_000, 20_000, 40_000, 0, 120_000);
        models.forEach((provider, model) -> {
            LLMClient client = LLMClientFactory.create(provider, model, 0f);
            // Rounded half-up to six places because assertEquals on BigDecimal also compares
            // scale.
            BigDecimal expected = ModelPricing.forModel(model).orElseThrow()
                    .calculateTotalCost(60_000, 40_000, 20_000).setScale(6, RoundingMode.HALF_UP);
            // The card is looked up by the client's own provider name and model; the provider key
            // is the failure message naming the entry.
            assertEquals(expected, card.estimate(client.getProviderName(), client.getModel(), usage).totalUSD(), provider);
        });
    }
}
