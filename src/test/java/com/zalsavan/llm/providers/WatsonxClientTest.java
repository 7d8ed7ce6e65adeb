/*
 * Tests the watsonx client from the factory; a shared helper supplies the project id and IAM token
 * URL as system properties before each client is built. One test runs the shared chat, stream and
 * tool checks, plus a streamed tool call. The other checks that failing models raise LLMException
 * with the matching error type and model name.
 */
package com.zalsavan.llm.providers;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J12: IBM watsonx through the factory: IAM token exchange, then chat, against the stand-in. */
class WatsonxClientTest {

    /**
     * The properties are set on every call, so the tests can run in either order.
     */
    private static LLMClient watsonx(String model) {
        StandIn.point("WATSONX", "/watsonx");
        System.setProperty("WATSONX_PROJECT_ID", "stand-in-project");
        System.setProperty("WATSONX_IAM_URL", StandIn.url() + "/identity/token");
        return LLMClientFactory.create("watsonx", model, 0.3f);
    }

    @Test
    void chatStreamAndToolsWithAnIamToken() {
        LLMClient client = watsonx("ibm/granite-3-8b-instruct");
        ProviderChecks.chatAndStreams(client, false, false);
        ProviderChecks.toolCall(client);
        // The streamed tool call's delta carries "content": null.
        try (Stream<String> pieces = client.streamChat("what is get_weather in Paris", Optional.empty(), Optional.empty(),
                Optional.of(ProviderChecks.WEATHER_TOOL))) {
            // The streamed tool call yields no text pieces at all, so the null content must not
            // turn into a piece.
            assertEquals(List.of(), pieces.toList());
        }
    }

    @Test
    void errorsArriveTyped() {
        LLMException e = assertThrows(LLMException.class, () -> watsonx("granite-fail-429")
                .chat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(LLMException.ErrorType.MODEL_OVERLOADED, e.getErrorType());
        assertEquals("granite-fail-429", e.getModel());
        // For the 401 model, the error is thrown by streamChat itself, before the stream is read.
        e = assertThrows(LLMException.class, () -> watsonx("granite-fail-401")
                .streamChat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(LLMException.ErrorType.AUTHENTICATION_FAILED, e.getErrorType());
    }
}
