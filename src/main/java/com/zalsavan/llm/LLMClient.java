package com.zalsavan.llm;

import com.zalsavan.models.chat.ContentPart;
import com.zalsavan.models.chat.TextPart;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A chat client for one model of one provider, or a router or decorator over such clients.
 *
 * <p>History entries and tools are provider-neutral maps in the OpenAI shape
 * ({@code {"role", "content"}} messages; {@code {"type": "function", "function": {...}}} tools).
 */
public interface LLMClient {

    /** Sends one user message, with an optional system prompt, history and tools. */
    ChatResponse chat(String message, Optional<String> systemPrompt,
                      Optional<List<Map<String, Object>>> conversationHistory,
                      Optional<List<Map<String, Object>>> tools);

    /** Streams the reply's text in pieces; closing the stream releases the connection. */
    Stream<String> streamChat(String message, Optional<String> systemPrompt,
                              Optional<List<Map<String, Object>>> conversationHistory,
                              Optional<List<Map<String, Object>>> tools);

    String getModel();

    float getTemperature();

    Optional<Integer> getMaxTokens();

    /**
     * Streams the reply as chunks: one start chunk, one content chunk per piece of
     * {@link #streamChat} in order, and one done chunk with {@link ChatChunk.FinishReason#STOP}
     * and no usage. Clients that read the provider's usage override this.
     */
    default Stream<ChatChunk> streamChatWithSpec(String message, Optional<String> systemPrompt,
                                                 Optional<List<Map<String, Object>>> conversationHistory,
                                                 Optional<List<Map<String, Object>>> tools) {
        Stream<String> tokens = streamChat(message, systemPrompt, conversationHistory, tools);
        AtomicInteger index = new AtomicInteger();
        return Stream.concat(
                Stream.of(ChatChunk.start(getModel(), null)),
                Stream.concat(
                        tokens.map(token -> ChatChunk.content(token, 0, index.getAndIncrement())),
                        Stream.of(ChatChunk.done(ChatChunk.FinishReason.STOP, null))));
    }

    /**
     * Multimodal chat. Clients that do not read images, audio or video send the text parts
     * alone, joined by new lines, and fail when the message has no text part.
     */
    default ChatResponse chat(List<ContentPart> messageParts, Optional<String> systemPrompt,
                              Optional<List<Map<String, Object>>> conversationHistory,
                              Optional<List<Map<String, Object>>> tools) {
        return chat(textOf(messageParts), systemPrompt, conversationHistory, tools);
    }

    /** Multimodal streaming chat; see {@link #chat(List, Optional, Optional, Optional)}. */
    default Stream<String> streamChat(List<ContentPart> messageParts, Optional<String> systemPrompt,
                                      Optional<List<Map<String, Object>>> conversationHistory,
                                      Optional<List<Map<String, Object>>> tools) {
        return streamChat(textOf(messageParts), systemPrompt, conversationHistory, tools);
    }

    /**
     * Chat with a per-call temperature. Provider clients fix their temperature when they are
     * built, so the default ignores it; decorators forward it.
     */
    default ChatResponse chat(String message, Optional<String> systemPrompt,
                              Optional<List<Map<String, Object>>> conversationHistory,
                              Optional<List<Map<String, Object>>> tools, float temperature) {
        return chat(message, systemPrompt, conversationHistory, tools);
    }

    /** Hands each chunk of {@link #streamChatWithSpec} to the handler, then closes the stream. */
    default void streamChatWithHandler(String message, Optional<String> systemPrompt,
                                       Optional<List<Map<String, Object>>> conversationHistory,
                                       Optional<List<Map<String, Object>>> tools,
                                       Consumer<ChatChunk> chunkHandler) {
        try (Stream<ChatChunk> chunks = streamChatWithSpec(message, systemPrompt, conversationHistory, tools)) {
            chunks.forEachOrdered(chunkHandler);
        }
    }

    /** Chat with a system prompt (null for none) and no history or tools. */
    default ChatResponse chat(String message, String systemPrompt) {
        return chat(message, Optional.ofNullable(systemPrompt), Optional.empty(), Optional.empty());
    }

    /** Empty when the client uses the provider's default. */
    default Optional<Float> getTopP() {
        return Optional.empty();
    }

    /** Whether history may hold tool-role messages (tool results). */
    default boolean supportsToolMessages() {
        return false;
    }

    /**
     * The provider's id, never blank: by default the provider name of {@link #getCapabilities()},
     * so routers and decorators report the provider of the client they delegate to.
     */
    default String getProviderName() {
        return getCapabilities().getProviderName();
    }

    /**
     * What the project knows of this client; see {@link LLMCapabilities#forClient}. Clients
     * that never send tools, and routers and decorators, override this.
     */
    default LLMCapabilities getCapabilities() {
        return LLMCapabilities.forClient(this, true);
    }

    private static String textOf(List<ContentPart> messageParts) {
        String text = messageParts.stream()
                .filter(TextPart.class::isInstance)
                .map(part -> ((TextPart) part).text())
                .collect(Collectors.joining("\n"));
        if (text.isEmpty()) {
            throw new UnsupportedOperationException("This client reads text only, and the message has no text part");
        }
        return text;
    }
}
