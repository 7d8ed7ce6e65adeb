/*
 * Turns a provider's text stream into a ChatChunk stream of one start chunk, content chunks and
 * one done chunk carrying the usage the provider reported at the end. Providers push usage into a
 * sink, an AtomicReference setter, and the done chunk is produced lazily so it reads that
 * reference only after the text has been drained. The client-aware withUsage publishes the sink in
 * a thread-local while the client's streamChat builds its upstream; usageSink hands it only to
 * that client and counts each hand-off. The report*Usage helpers adapt each provider's frames to
 * the sink, and pieces with withReasoning keep reasoning deltas out of content chunks.
 */
package com.zalsavan.llm.providers;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatUsage;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * The one body for turning a provider stream into a chunk stream that carries usage.
 *
 * @implNote The usage arrives after the text, so the {@code done} chunk is built lazily and
 *           reads the usage only once the token stream has been consumed.
 */
final class ProviderStreams {

    /**
     * Same field name that requestUsage writes.
     */
    static final String KEY_STREAM_OPTIONS = "stream_options";

    private ProviderStreams() {}

    /**
     * Wraps a token stream in a well-formed chunk stream: one {@code start} chunk, one text
     * chunk per token, and one {@code done} chunk that carries the usage the provider reported.
     *
     * @param model the model id stamped onto the {@code start} chunk
     * @param open  opens the token stream; reports the provider's terminal usage to the sink
     *              it is handed, which is only complete once the opened stream is consumed
     *              through its outermost mapping to end-of-stream
     */
    static Stream<ChatChunk> withUsage(String model, Function<Consumer<ChatUsage>, Stream<String>> open) {
        // No opened counter, so the done chunk always carries whatever usage the sink last
        // received, or null if none.
        return chunks(model, open, null);
    }

    private static Stream<ChatChunk> chunks(
            String model,
            Function<Consumer<ChatUsage>, Stream<String>> open,
            AtomicInteger opened
    ) {
        // Each report overwrites the last, so a provider that reports several times ends with its
        // final report.
        AtomicReference<ChatUsage> usage = new AtomicReference<>();
        // open runs here, when the chunk stream is built, so whatever it does to open the upstream
        // happens before any terminal operation.
        Stream<String> tokens = open.apply(usage::set);
        // Numbers content chunks from 0 in arrival order.
        AtomicInteger index = new AtomicInteger();
        // Usage is reported only when no upstream count is tracked or exactly one upstream was opened.
        Stream<ChatChunk> done = Stream.of((Supplier<ChatChunk>) () -> ChatChunk.done(
                ChatChunk.FinishReason.STOP,
                opened == null || opened.get() == 1 ? usage.get() : null
        )).map(Supplier::get);
        // The done supplier is called only when concat reaches it, after the last token, so usage
        // is read after the upstream's final frame. With a counter, opened 1 reports usage while 0
        // or 2 report null.
        return Stream.concat(
                Stream.of(ChatChunk.start(model, null)),
                Stream.concat(
                        tokens.map(token -> ChatChunk.content(token, 0, index.getAndIncrement())),
                        done));
    }

    /**
     * One stream delta, routed: reasoning text is not part of the response body, so it must
     * not reach {@code content(chunk)}.
     */
    record Piece(String text, boolean reasoning) {
        static Piece content(String text) {
            return new Piece(text, false);
        }

        static Piece reasoning(String text) {
            return new Piece(text, true);
        }
    }

    /**
     * Splits one delta into pieces, skipping null or empty parts; when both are present the
     * reasoning piece comes before the content piece.
     */
    static Stream<Piece> pieces(String reasoning, String content) {
        // For example, reasoning "" with content "hi" gives one content piece, and null for both
        // gives an empty stream.
        boolean hasReasoning = reasoning != null && !reasoning.isEmpty();
        boolean hasContent = content != null && !content.isEmpty();
        if (hasReasoning && hasContent) {
            return Stream.of(Piece.reasoning(reasoning), Piece.content(content));
        }
        if (hasReasoning) {
            return Stream.of(Piece.reasoning(reasoning));
        }
        return hasContent ? Stream.of(Piece.content(content)) : Stream.empty();
    }

    /** Narrow view for hosts that model no distinct reasoning channel: the content pieces only. */
    static Stream<String> contentOnly(Stream<Piece> pieces) {
        // Reasoning pieces are discarded, not merged into the text.
        return pieces.filter(piece -> !piece.reasoning()).map(Piece::text);
    }

    /**
     * As {@link #withUsage(String, Function)}, but the wrapped stream emits {@link Piece}s and
     * reasoning becomes {@link ChatChunk#reasoning} chunks — so {@code content(chunk)} carries
     * only the body.
     */
    static Stream<ChatChunk> withReasoning(
            String model,
            Function<Consumer<ChatUsage>, Stream<Piece>> open
    ) {
        // Unlike chunks, there is no opened check here: the done chunk always reads the last
        // reported usage.
        AtomicReference<ChatUsage> usage = new AtomicReference<>();
        Stream<Piece> pieces = open.apply(usage::set);
        AtomicInteger index = new AtomicInteger();
        Stream<ChatChunk> done = Stream.of(
                (Supplier<ChatChunk>) () -> ChatChunk.done(ChatChunk.FinishReason.STOP, usage.get()))
                .map(Supplier::get);
        // Reasoning chunks take no index, so content indices stay 0, 1, 2 even when reasoning
        // pieces are interleaved.
        return Stream.concat(
                Stream.of(ChatChunk.start(model, null)),
                Stream.concat(
                        pieces.map(piece -> piece.reasoning()
                                ? ChatChunk.reasoning(piece.text())
                                : ChatChunk.content(piece.text(), 0, index.getAndIncrement())),
                        done));
    }

    /**
     * Whether the public {@code streamChat(String, Optional, Optional, Optional)} of
     * {@code client}'s class is declared by a class other than {@code providerClass}.
     */
    static boolean overridesStreamChat(Object client, Class<?> providerClass) {
        // Compares declaring classes by identity; a null from the cache, when no such method was
        // found, counts as overriding.
        return STREAM_CHAT_DECLARED_BY.get(client.getClass()) != providerClass;
    }

    /**
     * ClassValue caches one lookup per concrete class, so the reflection runs once per type.
     * getMethod includes inherited public methods, so the result is the nearest class declaring
     * streamChat.
     */
    private static final ClassValue<Class<?>> STREAM_CHAT_DECLARED_BY = new ClassValue<>() {
        @Override
        protected Class<?> computeValue(Class<?> type) {
            try {
                return type.getMethod("streamChat", String.class, Optional.class, Optional.class,
                        Optional.class).getDeclaringClass();
            } catch (NoSuchMethodException unreachable) {
                return null;
            }
        }
    };

    /** No-op sink: drops usage, keeping forwarding callers free of null checks. */
    private static final Consumer<ChatUsage> NO_SINK = usage -> {};

    /**
     * The spec stream in flight, published for the one client whose call stack it is: the
     * spec-stream methods wrap {@code streamChat}, but the retry wrappers rebuild the stream
     * from a supplier, so no argument can carry a sink through them.
     */
    private static final ThreadLocal<SpecCall> SPEC_CALL = new ThreadLocal<>();

    /**
     * Ties the sink and the opened counter to one client instance, which usageSink compares by
     * reference.
     */
    private record SpecCall(Object client, Consumer<ChatUsage> sink, AtomicInteger opened) {}

    /**
     * Client-aware {@link #withUsage(String, Function)}: while {@code streamChat} is building
     * its upstream stream for {@code client}, {@link #usageSink} hands that client the usage
     * sink and counts the upstreams opened. The {@code done} chunk carries the usage only when
     * exactly one upstream was opened.
     */
    static Stream<ChatChunk> withUsage(
            String model, Object client, Supplier<Stream<String>> streamChat) {
        // Shared with chunks so the done chunk can check how many upstreams asked for the sink.
        AtomicInteger opened = new AtomicInteger();
        return chunks(model, sink -> {
            // The outer context is saved and restored in finally, so a nested spec stream on this
            // thread leaves it intact. The context exists only while streamChat.get() runs, so the
            // client must fetch its sink synchronously during that call.
            SpecCall outer = SPEC_CALL.get();
            SPEC_CALL.set(new SpecCall(client, sink, opened));
            try {
                return streamChat.get();
            } finally {
                if (outer == null) {
                    SPEC_CALL.remove();
                } else {
                    SPEC_CALL.set(outer);
                }
            }
        }, opened);
    }

    /**
     * The usage sink for {@code client}'s streaming call: the spec-stream call in flight while
     * {@code client} builds it (see {@link #withUsage(String, Object, Supplier)}), else
     * {@link #NO_SINK}. Each call for the in-flight client counts as one opened upstream.
     */
    static Consumer<ChatUsage> usageSink(Object client) {
        SpecCall call = SPEC_CALL.get();
        // A different client instance, or no spec call on this thread, gets the no-op sink and is
        // not counted.
        if (call == null || call.client() != client) {
            return NO_SINK;
        }
        // Counted per fetch: a streamChat that fetches twice makes opened 2, and the done chunk
        // then reports no usage.
        call.opened().incrementAndGet();
        return call.sink();
    }

    /** Whether {@code baseUrl} is the provider's default base URL, ignoring a trailing slash;
     *  false for a null {@code baseUrl}. */
    static boolean isDefaultBaseUrl(String baseUrl, String defaultBaseUrl) {
        // A URL equal to the default plus one trailing slash matches; a different host or path, or
        // a second trailing slash, does not.
        return baseUrl != null
                && strip(baseUrl).equals(strip(defaultBaseUrl));
    }

    /** Drops one trailing slash, if present. */
    private static String strip(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Adds the {@code stream_options} field that makes an OpenAI-shaped stream carry a terminal
     *  usage frame. */
    static void requestUsage(Map<String, Object> requestBody) {
        // Replaces any existing stream_options entry with an immutable map asking for usage.
        requestBody.put("stream_options", Map.of("include_usage", true));
    }

    // ----- Provider-shaped usage forwarding ---------

    /**
     * Forward the usage an Anthropic stream reports: {@code message_start} opens the message,
     * {@code message_delta} carries the later counters. {@code merged} carries the per-key
     * union across the whole stream, so a field reported at start stays visible when a later
     * delta reports only the fields it changed. An event without a usage block reports nothing.
     *
     * @param event  one stream event's parsed JSON
     * @param merged the stream-wide running counts (mutated with this event's fields)
     * @param sink   the usage sink forwarded to {@code withUsage}
     */
    @SuppressWarnings("unchecked")
    static void reportAnthropicUsage(
            Map<String, Object> event, Map<String, Object> merged, Consumer<ChatUsage> sink) {
        Object usage = null;
        Object type = event.get("type");
        // Usage sits under message for message_start and at the top level for message_delta; other
        // event types report nothing.
        if ("message_start".equals(type) && event.get("message") instanceof Map<?, ?> message) {
            usage = message.get("usage");
        } else if ("message_delta".equals(type)) {
            usage = event.get("usage");
        }
        if (!(usage instanceof Map<?, ?> counts)) {
            return;
        }
        // Skip null values so they never overwrite a count already reported.
        counts.forEach((key, value) -> {
            // If start reports input 10 and output 1, and a delta then reports output 25, merged
            // holds input 10 and output 25, and each event pushes that full snapshot.
            if (value != null) {
                merged.put(String.valueOf(key), value);
            }
        });
        ChatUsage reported = ProviderUsage.anthropic(merged);
        // Only a non-null result from ProviderUsage reaches the sink.
        if (reported != null) {
            sink.accept(reported);
        }
    }

    /**
     * Forward the cumulative {@code usageMetadata} a Gemini stream carries.
     *
     * @param chunk  one stream frame's parsed JSON
     * @param sink   the usage sink forwarded to {@code withUsage}
     */
    static void reportGeminiUsage(Map<String, Object> chunk, Consumer<ChatUsage> sink) {
        // Called for every frame; because the sink keeps only the last value, the final frame's
        // counts are what the done chunk sees.
        ChatUsage usage = ProviderUsage.gemini(chunk.get("usageMetadata"));
        if (usage != null) {
            sink.accept(usage);
        }
    }

    /**
     * Forward the usage a Cohere stream reports in the {@code meta} of its {@code stream-end}
     * event's {@code response}.
     *
     * @param event  one stream event's parsed JSON
     * @param sink   the usage sink forwarded to {@code withUsage}
     */
    static void reportCohereUsage(Map<String, Object> event, Consumer<ChatUsage> sink) {
        // Any other event type, or a stream-end without a response object, reports nothing.
        if (!"stream-end".equals(event.get("event_type"))
                || !(event.get("response") instanceof Map<?, ?> response)) {
            return;
        }
        ChatUsage usage = ProviderUsage.cohere(response.get("meta"));
        if (usage != null) {
            sink.accept(usage);
        }
    }

    /**
     * Forward the terminal {@code usage} frame an OpenAI-shaped stream emits
     * ({@code stream_options.include_usage}); mid-stream frames carry a {@code null} there.
     *
     * @param chunk  one stream frame's parsed JSON
     * @param sink   the usage sink forwarded to {@code withUsage}
     */
    static void reportOpenAIUsage(Map<String, Object> chunk, Consumer<ChatUsage> sink) {
        // Mid-stream frames reach here too; only a non-null parse result is forwarded, so a frame
        // whose usage is null leaves the reported value as it was.
        ChatUsage usage = ProviderUsage.openAI(chunk.get("usage"));
        if (usage != null) {
            sink.accept(usage);
        }
    }
}
