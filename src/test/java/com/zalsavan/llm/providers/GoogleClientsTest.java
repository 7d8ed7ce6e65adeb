package com.zalsavan.llm.providers;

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
        GeminiClient client = (GeminiClient) LLMClientFactory.create("gemini", "gemini-2.5-flash", 0.2f);

        ProviderChecks.chatAndStreams(client, true, true);
        ProviderChecks.toolCall(client);

        ChatResponse seen = client.chat(List.of(new TextPart("look"), new ImagePart("image/png", "iVBORw0KGgo=")),
                Optional.empty(), Optional.empty(), Optional.empty());
        assertEquals("You said: look (with 1 image(s))", seen.getContent());

        assertEquals("stand-in-echo", client.listModels().get(0).id());
    }

    @Test
    void vertexChatAndStream() {
        StandIn.point("VERTEX_AI", "/vertex");
        System.setProperty("VERTEX_AI_PROJECT_ID", "stand-in-project");
        LLMClient client = LLMClientFactory.create("vertex", "gemini-2.5-pro", 0.2f);

        ProviderChecks.chatAndStreams(client, false, false);
    }
}
