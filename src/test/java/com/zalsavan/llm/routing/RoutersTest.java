package com.zalsavan.llm.routing;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J22-J27: the six routers over provider clients on the stand-in; fail-NNN models stand in for failing providers. */
class RoutersTest {

    @BeforeAll
    static void pointAtStandIn() {
        StandIn.point("OPENAI", "/openai/v1");
        StandIn.point("GROQ", "/groq/v1");
        StandIn.point("ZHIPUAI", "/zhipuai/v4");
        StandIn.point("REPLICATE", "/replicate/v1");
    }

    static final Optional<List<Map<String, Object>>> TOOL_CALL_HISTORY = Optional.of(List.of(
            new HashMap<>(Map.of("role", "user", "content", "look it up")), new HashMap<>(Map.of("role", "assistant"))));

    static {
        // Map.of rejects null values, so the assistant entry is a HashMap and its null content is
        // put in here.
        TOOL_CALL_HISTORY.get().get(1).put("content", null);
    }

    static LLMClient client(String provider, String model) {
        return LLMClientFactory.create(provider, model, 0.2f);
    }

    static String ask(LLMClient router, String message) {
        return router.chat(message, Optional.empty(), Optional.empty(), Optional.empty()).getContent();
    }

    @Test
    void roundRobinRotatesAndSkipsAFailingClient() {
        // The first call goes to gpt-4o. The second goes to the failing client and is retried on
        // gpt-4o, which gives gpt-4o two requests and the failing client one request and one
        // failure.
        RoundRobinRouter router = RoundRobinRouter.of(client("openai", "gpt-4o"), client("openai", "gpt-4o-mini-fail-503"));
        assertEquals("You said: one", ask(router, "one"));
        assertEquals("You said: two", ask(router, "two"));
        LLMRouter.RoutingStats stats = router.getStats();
        assertEquals(2, stats.successfulRequests());
        assertEquals(Map.of("openai/gpt-4o", 2L, "openai/gpt-4o-mini-fail-503", 1L), stats.requestsPerProvider());
        assertEquals(Map.of("openai/gpt-4o-mini-fail-503", 1L), stats.failuresPerProvider());
    }

    @Test
    void costBasedTriesTheCheapestFirst() {
        CostBasedRouter router = CostBasedRouter.of(client("openai", "gpt-4o"), client("groq", "unpriced-model"),
                client("openai", "gpt-4o-mini-fail-503"));
        // The mini model ranks cheapest and becomes primary, and the unpriced groq model is placed
        // last.
        assertEquals("gpt-4o-mini-fail-503", router.getPrimaryClient().getModel());
        assertEquals("unpriced-model", router.getClients().get(2).getModel());
        assertEquals("You said: tell me about routers", ask(router, "tell me about routers"));
        assertEquals(Map.of("openai/gpt-4o-mini-fail-503", 1L), router.getStats().failuresPerProvider());
        // 21 characters in, 31 out: ~5 and ~7 tokens at gpt-4o's 0.0025 and 0.01 per 1K.
        assertEquals(0.0000825, router.getCostStats().costPerProvider().get("openai/gpt-4o"), 1e-12);
        // A reply that is only a tool call has no text, and is counted as such.
        ChatResponse call = router.chat("what is lookup here", Optional.empty(), Optional.empty(), Optional.of(List.of(
                Map.of("type", "function", "function", Map.of("name", "lookup", "parameters", Map.of("type", "object"))))));
        assertEquals("", call.getContent());
        assertEquals("lookup", call.getToolCalls().get(0).getName());
        // A tool-call-only assistant message in the history has a null content.
        assertEquals("You said: and now", router.chat("and now", Optional.empty(), TOOL_CALL_HISTORY, Optional.empty()).getContent());
        // Each of the three chats tried the failing cheapest client first, so its failure count
        // reaches 3.
        assertEquals(Map.of("openai/gpt-4o-mini-fail-503", 3L), router.getStats().failuresPerProvider());
    }

    @Test
    void latencyBasedLearnsToPreferTheFasterClient() {
        LatencyBasedRouter router = LatencyBasedRouter.of(client("openai", "gpt-4o-fail-503"), client("groq", "llama-3.1-8b-instant"));
        // Before any measurement the first client leads, so the first call hits the failing client
        // and moves on to groq.
        assertEquals("gpt-4o-fail-503", router.getPrimaryClient().getModel());
        assertEquals("You said: first", ask(router, "first"));
        // The failure was recorded with a 5 s penalty, so the measured groq client now leads.
        assertEquals("groq/llama-3.1-8b-instant", router.getLatencyStats().fastestProvider());
        assertEquals("You said: second", ask(router, "second"));
        assertEquals(Map.of("openai/gpt-4o-fail-503", 1L, "groq/llama-3.1-8b-instant", 2L), router.getStats().requestsPerProvider());
        // The recorded penalty keeps the failing client's average latency at 5000 ms or more.
        assertTrue(router.getStats().avgLatencyPerProvider().get("openai/gpt-4o-fail-503") >= 5000);
    }

    @Test
    void capabilityRouterPicksByVisionToolsStructuredOutputAndContext() {
        LLMClient replicate = client("replicate", "owner/name");
        LLMClient groq = client("groq", "llama-3.1-8b-instant");
        LLMClient gpt4o = client("openai", "gpt-4o");
        LLMClient zhipu = client("zhipu", "glm-4v-plus");
        LLMClient gpt41 = client("openai", "gpt-4.1");
        CapabilityRouter router = CapabilityRouter.of(replicate, groq, gpt4o, zhipu, gpt41);
        // With these five clients, groq is the pick for tools, gpt-4o for structured output, the
        // Zhipu model for vision, and gpt-4.1 for a 200,000-token context. The Replicate client is
        // chosen for none of them.
        assertEquals(Optional.of(groq), router.selectToolCapable());
        assertEquals(Optional.of(gpt4o), router.selectStructuredOutputCapable());
        assertEquals(Optional.of(zhipu), router.selectVisionCapable());
        assertEquals(Optional.of(gpt41), router.selectWithMinContext(200_000));

        CapabilityRouter vision = CapabilityRouter.builder().addClient(groq).addClient(zhipu).requireVision().build();
        // requireVision narrows routing to vision clients, so the chat goes to Zhipu even though
        // groq was added first.
        assertEquals("You said: look", ask(vision, "look"));
        // The stats key uses zhipuai, not the factory name zhipu.
        assertEquals(Map.of("zhipuai/glm-4v-plus", 1L), vision.getStats().requestsPerProvider());
    }

    @Test
    void fallbackRouterMovesOnInOrderAndFailsWhenAllFail() {
        FallbackRouter router = FallbackRouter.builder().addClient(client("openai", "gpt-4o-fail-500"))
                .addClient(client("groq", "llama-3.1-8b-instant")).build();
        assertEquals("You said: hi", ask(router, "hi"));
        LLMRouter.RoutingStats stats = router.getStats();
        assertEquals(Map.of("openai/gpt-4o-fail-500", 1L), stats.failuresPerProvider());
        // Both clients appear in the latency map, so the failed attempt's latency is recorded as
        // well.
        assertEquals(2, stats.avgLatencyPerProvider().size());

        FallbackRouter dead = FallbackRouter.of(client("openai", "gpt-4o-fail-500"), client("openai", "gpt-4o-fail-429"));
        LLMException error = assertThrows(LLMException.class, () -> ask(dead, "hi"));
        // When all clients fail, the thrown LLMException wraps the error of the last client tried,
        // here the 429 as MODEL_OVERLOADED. The router counts this as one failed request.
        assertEquals(LLMException.ErrorType.MODEL_OVERLOADED, ((LLMException) error.getCause()).getErrorType());
        assertEquals(1, dead.getStats().failedRequests());
    }

    @Test
    void taskBasedRoutesByClassifiedTaskAndDefaultsBelowTheThreshold() {
        TaskBasedRouter router = TaskBasedRouter.builder()
                .forTask(TaskType.CODING, client("openai", "gpt-4.1"))
                .forTask(TaskType.REASONING, client("groq", "llama-3.3-70b-versatile"))
                .forTask(TaskType.MATH, client("groq", "qwen-qwq-32b"))
                .defaultClient(client("openai", "gpt-4o-mini"))
                .build();
        ask(router, "fix this python function in main.py");
        ask(router, "think step by step: what conclusion does the premise support");
        ask(router, "python"); // CODING at confidence 0.2, below the 0.3 threshold
        ask(router, "the integral of x squared");
        ask(router, "Please write a short blog post about using Java streams"); // "blog" and "using" are no math words
        ask(router, "How far is it from here to the station, and let me know the fare"); // prose, not code
        // The history's null-content assistant message must still be classified and routed; here
        // it goes to the default client.
        assertEquals("You said: and now", router.chat("and now", Optional.empty(), TOOL_CALL_HISTORY, Optional.empty()).getContent());
        // The default client takes four requests: the low-confidence python prompt, the blog post,
        // the fare question and the history turn.
        assertEquals(Map.of("openai/gpt-4.1", 1L, "groq/llama-3.3-70b-versatile", 1L, "openai/gpt-4o-mini", 4L,
                "groq/qwen-qwq-32b", 1L), router.getStats().requestsPerProvider());
        Map<TaskType, Long> perTask = router.getTaskStats().requestsPerTask();
        assertEquals(1L, perTask.get(TaskType.CODING));
        assertEquals(1L, perTask.get(TaskType.REASONING));
        assertEquals(1L, perTask.get(TaskType.MATH));
        // The python prompt is counted under GENERAL, so a task below the threshold is recorded as
        // general, not as coding.
        assertEquals(4L, perTask.get(TaskType.GENERAL));
        assertEquals(0, router.getStats().failedRequests());
    }
}
