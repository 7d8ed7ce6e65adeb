/*
 * Tests the circuit breaker wrapped around a task router over two OpenAI clients, so coding
 * prompts fail and other prompts succeed through the same delegate. With a threshold of 2 and a
 * 100 ms recovery timeout, the tests move the breaker from closed to open, through a probe after
 * the timeout, and back to closed or open. They also check the metrics it keeps. A third test
 * wraps a client whose streams break off mid-reply.
 */
package com.zalsavan.llm.resilience;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import com.zalsavan.llm.routing.TaskBasedRouter;
import com.zalsavan.llm.routing.TaskType;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.Optional;
import java.util.stream.Stream;

import static com.zalsavan.llm.resilience.CircuitBreakerClient.State.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * J28: the circuit breaker over OpenAI clients on the stand-in. The breaker wraps one delegate, so
 * it wraps a task router that sends coding messages to a failing model and the rest to a working one.
 */
class CircuitBreakerClientTest {

    /**
     * The router classifies this as coding, so it reaches the failing model.
     */
    static final String FAILING = "fix this python function in main.py";

    static CircuitBreakerClient breaker() {
        StandIn.point("OPENAI", "/openai/v1");
        LLMClient delegate = TaskBasedRouter.builder()
                .forTask(TaskType.CODING, LLMClientFactory.create("openai", "gpt-4o-fail-503", 0.2f))
                .defaultClient(LLMClientFactory.create("openai", "gpt-4o", 0.2f))
                .build();
        return CircuitBreakerClient.builder().client(delegate).failureThreshold(2)
                .recoveryTimeout(Duration.ofMillis(100)).build();
    }

    static String ask(LLMClient client, String message) {
        return client.chat(message, Optional.empty(), Optional.empty(), Optional.empty()).getContent();
    }

    @Test
    void opensRefusesHalfOpensAndClosesOnSuccess() throws InterruptedException {
        CircuitBreakerClient breaker = breaker();
        assertThrows(LLMException.class, () -> ask(breaker, FAILING));
        assertEquals(CLOSED, breaker.getState());
        assertThrows(LLMException.class, () -> ask(breaker, FAILING));
        assertEquals(OPEN, breaker.getState());
        // While open, even a prompt that would succeed is refused with CircuitOpenException, which
        // reports the two failures so far.
        assertEquals(2, assertThrows(CircuitOpenException.class, () -> ask(breaker, "hello")).getFailureCount());

        // 150 ms outlasts the 100 ms recovery timeout, so the next call is let through as a probe.
        Thread.sleep(150);
        assertEquals("You said: hello", ask(breaker, "hello"));
        assertEquals(CLOSED, breaker.getState());
        CircuitBreakerClient.CircuitBreakerMetrics metrics = breaker.getMetrics();
        // Four requests are counted, including the refused one. The three transitions are closed
        // to open, open to half-open, and half-open back to closed.
        assertEquals(4, metrics.totalRequests());
        assertEquals(1, metrics.rejectedCount());
        assertEquals(3, metrics.stateTransitions());
        assertEquals(0, metrics.consecutiveFailures());
    }

    @Test
    void aSuccessResetsTheCountAndAFailedProbeReopens() throws InterruptedException {
        CircuitBreakerClient breaker = breaker();
        assertThrows(LLMException.class, () -> ask(breaker, FAILING));
        // A success between failures resets the consecutive count, so the next failure leaves the
        // breaker closed.
        ask(breaker, "hello");
        assertThrows(LLMException.class, () -> ask(breaker, FAILING));
        assertEquals(CLOSED, breaker.getState());
        assertThrows(LLMException.class, () -> ask(breaker, FAILING));
        assertEquals(OPEN, breaker.getState());

        Thread.sleep(150);
        // The probe fails and reopens the breaker at once, so the next call is refused without a
        // second failure.
        assertThrows(LLMException.class, () -> ask(breaker, FAILING));
        assertThrows(CircuitOpenException.class, () -> ask(breaker, "hello"));
    }

    @Test
    void aStreamThatBreaksOffCountsAsAFailure() {
        StandIn.point("OPENAI", "/openai/v1");
        CircuitBreakerClient breaker = CircuitBreakerClient.builder()
                .client(LLMClientFactory.create("openai", "gpt-4o-stream-cut", 0.2f)).failureThreshold(2).build();
        try (Stream<String> pieces = breaker.streamChat("stream me a long reply", Optional.empty(), Optional.empty(), Optional.empty())) {
            // The error appears only when the stream is consumed, yet the breaker still counts it.
            // One broken plain stream and one broken spec stream reach the threshold of 2.
            assertThrows(RuntimeException.class, pieces::toList);
        }
        try (Stream<ChatChunk> chunks = breaker.streamChatWithSpec("spec me a long reply", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertThrows(RuntimeException.class, chunks::toList);
        }
        assertEquals(OPEN, breaker.getState());
    }
}
