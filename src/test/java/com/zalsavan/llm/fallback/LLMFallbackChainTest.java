/*
 * Builds fallback chains of LLM clients and checks which targets a call passes through. The first
 * test puts a failing OpenAI primary ahead of a Groq client and expects the Groq echo reply. The
 * second sets a condition and sometimes a cooldown on each fallback, then reads the attempt
 * records of LLMChainExhaustedException. These records show which targets ran, which typed error
 * each raised, and that the last error is the cause. A second call on the same chain shows that
 * cooldown state outlives a call, and a strict-mode chain rethrows the primary's own error.
 */
package com.zalsavan.llm.fallback;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.exceptions.ProviderDetails;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J21: the fallback chain over OpenAI clients on the stand-in; fail-NNN models stand in for failing providers. */
class LLMFallbackChainTest {

    /**
     * Runs once before any test in the class, so every client the factory builds here reaches the
     * StandIn paths for the OpenAI and Groq providers.
     */
    @BeforeAll
    static void pointAtStandIn() {
        StandIn.point("OPENAI", "/openai/v1");
        StandIn.point("GROQ", "/groq/v1");
    }

    static LLMClient openai(String model) {
        return LLMClientFactory.create("openai", model, 0.2f);
    }

    /**
     * Keeps the attempts in the order the chain recorded them, so a test can compare the path
     * taken as a list of "provider/model" labels.
     */
    static List<String> labels(LLMChainExhaustedException e) {
        return e.getAttempts().stream().map(LLMChainExhaustedException.AttemptRecord::targetLabel).toList();
    }

    @Test
    void failingPrimaryFallsToTheNextProvider() {
        LLMFallbackChain chain = LLMFallbackChain.of(openai("gpt-4o-fail-503"),
                LLMClientFactory.create("groq", "llama-3.1-8b-instant", 0.2f));
        assertEquals("You said: hello", chain.chat("hello", Optional.empty(), Optional.empty(), Optional.empty()).getContent());
    }

    @Test
    void conditionsCooldownsExhaustionAndStrictMode() {
        LLMFallbackChain chain = LLMFallbackChain.builder()
                .primary(openai("gpt-4o-fail-503"))
                .fallback(openai("gpt-4o"), FallbackCondition.onErrorType(LLMException.ErrorType.AUTHENTICATION_FAILED))
                .fallback(openai("gpt-4o-mini-fail-500"), FallbackCondition.onHttpStatus(503), Duration.ofMinutes(1))
                .fallback(openai("gpt-4.1-fail-429"), FallbackCondition.or(
                        FallbackCondition.onProviderCode("openai", "rate_limit_exceeded"),
                        FallbackCondition.onErrorType(LLMException.ErrorType.SERVER_ERROR)))
                .build();
        LLMChainExhaustedException first = assertThrows(LLMChainExhaustedException.class,
                () -> chain.chat("hi", null));
        // The auth-only rule is skipped; the 503 rule and the server-error rule are tried in order.
        assertEquals(List.of("openai/gpt-4o-fail-503", "openai/gpt-4o-mini-fail-500", "openai/gpt-4.1-fail-429"), labels(first));
        // The primary's failure is typed SERVER_ERROR and keeps HTTP status 503 in its provider
        // details, which is what the onHttpStatus(503) rule can match.
        LLMException primaryError = first.getAttempts().get(0).error();
        assertEquals(LLMException.ErrorType.SERVER_ERROR, primaryError.getErrorType());
        assertEquals(Optional.of(503), primaryError.getProviderDetails().flatMap(ProviderDetails::httpStatus));
        // The third attempt fails with MODEL_OVERLOADED, and that last error, not the primary's,
        // becomes the exhaustion exception's cause.
        assertEquals(LLMException.ErrorType.MODEL_OVERLOADED, first.getAttempts().get(2).error().getErrorType());
        assertSame(first.getAttempts().get(2).error(), first.getCause());
        // The failed fallback with a cooldown is skipped on the next call.
        assertEquals(List.of("openai/gpt-4o-fail-503", "openai/gpt-4.1-fail-429"),
                labels(assertThrows(LLMChainExhaustedException.class, () -> chain.chat("hi", null))));

        // The always() fallback to the working gpt-4o model would make the call succeed, so the
        // thrown SERVER_ERROR shows that strict mode stopped the chain at the primary and did not
        // wrap the error.
        LLMFallbackChain strict = LLMFallbackChain.builder().primary(openai("gpt-4o-fail-503"))
                .fallback(openai("gpt-4o"), FallbackCondition.always()).strictMode(true).build();
        LLMException error = assertThrows(LLMException.class, () -> strict.chat("hi", null));
        assertFalse(error instanceof LLMChainExhaustedException);
        assertEquals(LLMException.ErrorType.SERVER_ERROR, error.getErrorType());
    }
}
