/*
 * Tests Gemini and Vertex AI clients built through the factory. Gemini runs the shared chat,
 * stream and tool checks, plus a text and image message and a model listing. Vertex runs chat and
 * streams, and a failing model typed INVALID_REQUEST. The last test clears the base URL property
 * and checks that the default host is built from the VERTEX_AI_LOCATION property.
 */
package com.zalsavan.llm.providers;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import com.zalsavan.models.chat.ImagePart;
import com.zalsavan.models.chat.TextPart;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J7 and J8: Gemini and Vertex AI through the factory, against the stand-in. */
class GoogleClientsTest {

    @Test
    void geminiChatStreamToolsImagesAndModels() {
        StandIn.point("GEMINI", "/gemini");
        // Cast to GeminiClient to reach listModels.
        GeminiClient client = (GeminiClient) LLMClientFactory.create("gemini", "gemini-2.5-flash", 0.2f);

        ProviderChecks.chatAndStreams(client, true, true);
        ProviderChecks.toolCall(client);

        ChatResponse seen = client.chat(List.of(new TextPart("look"), new ImagePart("image/png", "iVBORw0KGgo=")),
                Optional.empty(), Optional.empty(), Optional.empty());
        // The reply reports the count of image parts it received, here the one ImagePart.
        assertEquals("You said: look (with 1 image(s))", seen.getContent());

        assertEquals("stand-in-echo", client.listModels().get(0).id());
    }

    @Test
    void vertexChatAndStream() {
        StandIn.point("VERTEX_AI", "/vertex");
        System.setProperty("VERTEX_AI_PROJECT_ID", "stand-in-project");
        LLMClient client = LLMClientFactory.create("vertex", "gemini-2.5-pro", 0.2f);

        ProviderChecks.chatAndStreams(client, false, false);
        LLMException e = assertThrows(LLMException.class, () -> LLMClientFactory.create("vertex", "gemini-fail-400", 0.2f)
                .chat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(LLMException.ErrorType.INVALID_REQUEST, e.getErrorType());
    }

    @Test
    void vertexDefaultHostFollowsTheLocationSetting() {
        // Clears any base URL property so the client falls back to its default host.
        System.clearProperty("VERTEX_AI_BASE_URL");
        System.setProperty("VERTEX_AI_API_KEY", "stand-in-key");
        System.setProperty("VERTEX_AI_PROJECT_ID", "stand-in-project");
        System.setProperty("VERTEX_AI_LOCATION", "europe-west4");
        try {
            // Uses the factory name "vertexai"; the test above uses "vertex".
            VertexAIClient client = (VertexAIClient) LLMClientFactory.create("vertexai", "gemini-2.5-pro", 0.2f);
            assertEquals("https://europe-west4-aiplatform.googleapis.com", client.getBaseUrl());
            assertEquals("europe-west4", client.getLocation());
        } finally {
            System.clearProperty("VERTEX_AI_LOCATION");
        }
    }
}
