/*
 * Runs one blocking chat and then one streamed chat against a client built from the command-line
 * arguments, printing the reply, its token usage and each streamed content piece in order.
 */
package com.zalsavan.example;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Example: one chat and one streaming chat through a client from {@link LLMClientFactory}.
 * Arguments: provider model [temperature] [prompt]. The provider's settings (key, base URL) are
 * read by EnvLoader, from -D system properties or the environment.
 */
public final class ChatExample {

    public static void main(String[] args) {
        // Provider and model are both required, so fewer than two arguments exits with status 2
        // before any client is built.
        if (args.length < 2) {
            System.err.println("usage: ChatExample provider model [temperature] [prompt]");
            System.exit(2);
        }
        // A third argument that is not a number makes Float.parseFloat throw
        // NumberFormatException; with only "ollama llama3" given, the temperature is 0.7 and the
        // built-in prompt is used.
        float temperature = args.length > 2 ? Float.parseFloat(args[2]) : 0.7f;
        String prompt = args.length > 3 ? args[3] : "Tell me a short fact about the sea";
        LLMClient client = LLMClientFactory.create(args[0], args[1], temperature);

        ChatResponse reply = client.chat(prompt, Optional.empty(), Optional.empty(), Optional.empty());
        System.out.println("chat reply: " + reply.getContent());
        // A count the provider did not report prints as "null".
        System.out.println("chat usage: input=" + reply.getInputTokens().orElse(null)
                + " output=" + reply.getOutputTokens().orElse(null));

        System.out.print("stream:");
        // The try-with-resources closes the stream once iteration ends or throws, which releases
        // the connection.
        try (Stream<ChatChunk> chunks = client.streamChatWithSpec(prompt, Optional.empty(), Optional.empty(), Optional.empty())) {
            chunks.forEachOrdered(chunk -> {
                // Start and reasoning chunks print nothing, and so does a done chunk with an ERROR
                // reason, since isDone is false for it.
                if (chunk.isContent()) {
                    System.out.print(" [" + chunk.getContent() + "]");
                } else if (chunk.isDone()) {
                    System.out.println();
                    System.out.println("stream usage: " + chunk.getUsage()
                            .map(u -> "input=" + u.inputTokens() + " output=" + u.outputTokens())
                            .orElse("not reported"));
                }
            });
        }
    }
}
