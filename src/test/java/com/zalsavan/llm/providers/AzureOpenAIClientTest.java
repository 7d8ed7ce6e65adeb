/*
 * Builds Azure OpenAI clients from system properties alone: endpoint, key and deployment. The
 * deployment name chooses the behaviour under test. One test covers chat, streams, usage on the
 * final chunk and tool calls. The other checks that a 503 deployment is retried with growing waits
 * before it fails, and that failing chat or stream calls are typed INVALID_REQUEST.
 */
package com.zalsavan.llm.providers;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J6: Azure OpenAI through the factory (settings only), against the stand-in. */
class AzureOpenAIClientTest {

    /**
     * Sets all three properties before each create so that the new client reads this deployment;
     * the properties stay set for later tests in the same JVM.
     */
    private static LLMClient azure(String deployment) {
        System.setProperty("AZURE_OPENAI_ENDPOINT", StandIn.url() + "/azure");
        System.setProperty("AZURE_OPENAI_API_KEY", "stand-in-key");
        System.setProperty("AZURE_OPENAI_DEPLOYMENT_ID", deployment);
        return LLMClientFactory.create("azure", "ignored", 0.2f);
    }

    @Test
    void chatStreamUsageAndTools() {
        LLMClient client = azure("gpt-4o-deployment");
        List<ChatChunk> list = ProviderChecks.chatAndStreams(client, true, false);
        // Usage comes on the last chunk of the stream: 2 and 4 for the first two fields, with the
        // others null.
        assertEquals(Optional.of(new ChatUsage(2, 4, null, null)), list.get(list.size() - 1).getUsage());
        ProviderChecks.toolCall(client);
    }

    @Test
    void serverErrorsAreRetriedAndOther4xxAreTyped() {
        long start = System.nanoTime();
        LLMException retried = assertThrows(LLMException.class, () -> azure("deploy-fail-503")
                .chat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        // Once the retries are used up, the cause's message names the status code.
        assertEquals("Retriable error code: 503", retried.getCause().getMessage());
        // Waits of 1, 2 and 4 seconds between attempts add up to at least 7 seconds of elapsed
        // time.
        assertTrue(System.nanoTime() - start >= 7_000_000_000L, "three retries wait 1 + 2 + 4 s");

        LLMException typed = assertThrows(LLMException.class, () -> azure("deploy-fail-400")
                .chat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(LLMException.ErrorType.INVALID_REQUEST, typed.getErrorType());
        // streamChat throws at the call itself rather than while the stream is read, since
        // assertThrows covers only the call.
        typed = assertThrows(LLMException.class, () -> azure("gpt-fail-400")
                .streamChat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(LLMException.ErrorType.INVALID_REQUEST, typed.getErrorType());
    }
}
