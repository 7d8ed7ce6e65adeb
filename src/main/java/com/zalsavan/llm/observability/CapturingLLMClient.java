/*
 * Decorator that records one LLMCallLog per String-based chat or stream call and hands it to the
 * publisher. For chat, a log builder is started before the delegate call, filled on success or
 * failure, and published in finally, so a call that returns and a call that throws both publish.
 * For streams, peek gathers timing and text as the consumer pulls elements and onClose publishes
 * the finished log, an error log if the stream failed while it was read; if opening the stream
 * fails, an error log is published at once. Multimodal
 * chat is forwarded without a log, and publisher failures never reach the caller.
 */
package com.zalsavan.llm.observability;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.models.chat.ContentPart;
import com.zalsavan.observability.events.AgentContext;
import com.zalsavan.observability.events.EventContext;
import com.zalsavan.utils.StreamEnds;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * Composite {@link LLMClient} decorator that captures one {@link LLMCallLog} per upstream
 * call and hands it to a {@link LLMCallPublisher}.
 *
 * <h3>Streaming</h3>
 * For {@link #streamChat} / {@link #streamChatWithSpec} the decorator wraps the upstream
 * stream with {@link Stream#peek peek} (per-chunk timing + accumulation) and
 * {@link Stream#onClose onClose} (final {@link LLMCallLog} emit). If the consumer drops
 * the stream without closing, the log is never emitted.
 */
public final class CapturingLLMClient implements LLMClient {

    /**
     * All LLMClient calls and metadata getters forward here; the decorator changes no request or
     * response.
     */
    private final LLMClient delegate;
    /**
     * Turns provider, model and token usage into the cost stored in each log.
     */
    private final LLMPricingRegistry pricing;
    private final LLMCallPublisher publisher;
    private final String endpoint;

    public CapturingLLMClient(LLMClient delegate, LLMPricingRegistry pricing, LLMCallPublisher publisher) {
        this(delegate, pricing, publisher, "");
    }

    public CapturingLLMClient(LLMClient delegate, LLMPricingRegistry pricing,
                              LLMCallPublisher publisher, String endpoint) {
        this.delegate = Objects.requireNonNull(delegate, "delegate cannot be null");
        // A null pricing registry, publisher or endpoint is replaced by the default registry, the
        // no-op publisher or "", so the helpers never need null checks.
        this.pricing = pricing != null ? pricing : JsonLLMPricingRegistry.defaultRegistry();
        this.publisher = publisher != null ? publisher : LLMCallPublisher.NOOP;
        this.endpoint = endpoint != null ? endpoint : "";
    }

    public LLMClient getDelegate() { return delegate; }

    @Override public String getModel() { return delegate.getModel(); }
    @Override public float getTemperature() { return delegate.getTemperature(); }
    @Override public Optional<Float> getTopP() { return delegate.getTopP(); }
    @Override public Optional<Integer> getMaxTokens() { return delegate.getMaxTokens(); }
    @Override public LLMCapabilities getCapabilities() { return delegate.getCapabilities(); }
    @Override public boolean supportsToolMessages() { return delegate.supportsToolMessages(); }
    @Override public String getProviderName() { return delegate.getProviderName(); }

    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        // The prompt and the tool-surface hash are recorded before the delegate call, so they
        // appear in the log even when the call throws.
        LLMCallLog.Builder b = startBuilder()
                .prompt(buildPrompt(message, systemPrompt, history))
                .tools(ToolSurfaceHasher.from(tools.orElse(null)));
        try {
            ChatResponse response = delegate.chat(message, systemPrompt, history, tools);
            populateSuccess(b, response);
            return response;
        } catch (RuntimeException e) {
            populateError(b, e);
            throw e;
        } finally {
            // Runs after the return value or exception is settled, so the log is published before
            // the caller sees either.
            publishSafely(b);
        }
    }

    @Override
    public ChatResponse chat(List<ContentPart> messageParts,
                             Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        // Forwarded verbatim; no log is captured for multimodal inputs.
        return delegate.chat(messageParts, systemPrompt, history, tools);
    }

    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        // One timestamp serves as the log's start time and as the base for time-to-first-chunk.
        Instant startedAt = Instant.now();
        EventContext ctx = AgentContext.currentOptional().orElse(EventContext.empty());
        LLMCallLog.Builder b = LLMCallLog.builder()
                .callId(UUID.randomUUID().toString())
                .startedAt(startedAt)
                .provider(getProviderName()).model(getModel()).endpoint(endpoint)
                .context(ctx)
                .prompt(buildPrompt(message, systemPrompt, history))
                .tools(ToolSurfaceHasher.from(tools.orElse(null)));

        // Lambdas may only capture effectively final locals, so the mutable state lives in an
        // AtomicReference, a one-element array and a StringBuilder.
        AtomicReference<Instant> firstChunkAt = new AtomicReference<>();
        long[] chunkCount = {0};
        StringBuilder accumulated = new StringBuilder();
        AtomicReference<RuntimeException> failure = new AtomicReference<>();

        try {
            Stream<String> upstream = delegate.streamChat(message, systemPrompt, history, tools);
            // peek runs only as the consumer pulls elements, so a consumer that stops early (for
            // example, with findFirst) leaves only the pulled text in the log.
            return StreamEnds.watch(upstream
                    .peek(chunk -> {
                        // The null check plus compareAndSet records only the first chunk's arrival
                        // time and never overwrites it.
                        if (firstChunkAt.get() == null) {
                            firstChunkAt.compareAndSet(null, Instant.now());
                        }
                        chunkCount[0] += 1;
                        // Null chunks still count toward chunkCount but add no text.
                        if (chunk != null) accumulated.append(chunk);
                    }), () -> { }, failure::set)
                    .onClose(() -> {
                        if (failure.get() != null) {
                            populateError(b, failure.get());
                            publishSafely(b);
                            return;
                        }
                        // A plain String stream carries no token counts, so usage is zero, cost is
                        // estimated on zero, and the finish reason is always STOP.
                        b.response(LLMResponse.textOnly(accumulated.toString()));
                        b.streamMetrics(buildStreamMetrics(startedAt, firstChunkAt.get(), chunkCount[0]));
                        b.usage(TokenUsage.zero());
                        b.cost(pricing.estimate(getProviderName(), getModel(), TokenUsage.zero()));
                        b.finishReason(ChatChunk.FinishReason.STOP);
                        b.completedAt(Instant.now());
                        publishSafely(b);
                    });
        } catch (RuntimeException e) {
            populateError(b, e);
            publishSafely(b);
            throw e;
        }
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message, Optional<String> systemPrompt,
                                                Optional<List<Map<String, Object>>> history,
                                                Optional<List<Map<String, Object>>> tools) {
        Instant startedAt = Instant.now();
        EventContext ctx = AgentContext.currentOptional().orElse(EventContext.empty());
        LLMCallLog.Builder b = LLMCallLog.builder()
                .callId(UUID.randomUUID().toString())
                .startedAt(startedAt)
                .provider(getProviderName()).model(getModel()).endpoint(endpoint)
                .context(ctx)
                .prompt(buildPrompt(message, systemPrompt, history))
                .tools(ToolSurfaceHasher.from(tools.orElse(null)));

        AtomicReference<Instant> firstChunkAt = new AtomicReference<>();
        long[] chunkCount = {0};
        StringBuilder accumulated = new StringBuilder();
        StringBuilder reasoning = new StringBuilder();
        AtomicReference<ChatUsage> reported = new AtomicReference<>();
        AtomicReference<RuntimeException> failure = new AtomicReference<>();

        try {
            Stream<ChatChunk> upstream = delegate.streamChatWithSpec(message, systemPrompt, history, tools);
            return StreamEnds.watch(upstream
                    .peek(chunk -> {
                        // Only content chunks set the first-chunk time and the count; reasoning
                        // chunks build a separate buffer, and a done chunk supplies reported
                        // usage.
                        if (chunk.isContent()) {
                            if (firstChunkAt.get() == null) {
                                firstChunkAt.compareAndSet(null, Instant.now());
                            }
                            chunkCount[0] += 1;
                            accumulated.append(chunk.getContent());
                        } else if (chunk.isReasoning()) {
                            chunk.getReasoning().ifPresent(reasoning::append);
                        } else if (chunk.isDone()) {
                            // If several done chunks arrive, the last one's usage wins; a done
                            // chunk without usage stores null, which tokenUsage turns into zero.
                            reported.set(chunk.getUsage().orElse(null));
                        }
                    }), () -> { }, failure::set)
                    .onClose(() -> {
                        if (failure.get() != null) {
                            populateError(b, failure.get());
                            publishSafely(b);
                            return;
                        }
                        // Usage is read only at close, so counts from the done chunk make it into
                        // the log and the cost estimate.
                        TokenUsage usage = tokenUsage(reported.get());
                        b.response(new LLMResponse(
                                accumulated.toString(),
                                List.of(),
                                reasoning.isEmpty() ? Optional.empty() : Optional.of(reasoning.toString())));
                        b.streamMetrics(buildStreamMetrics(startedAt, firstChunkAt.get(), chunkCount[0]));
                        b.usage(usage);
                        b.cost(pricing.estimate(getProviderName(), getModel(), usage));
                        b.finishReason(ChatChunk.FinishReason.STOP);
                        b.completedAt(Instant.now());
                        publishSafely(b);
                    });
        } catch (RuntimeException e) {
            populateError(b, e);
            publishSafely(b);
            throw e;
        }
    }

    // --------------------------------------------------------------------- //
    // Helpers
    // --------------------------------------------------------------------- //

    private LLMCallLog.Builder startBuilder() {
        // Outside an agent context, the log gets EventContext.empty(), so context is never null.
        EventContext ctx = AgentContext.currentOptional().orElse(EventContext.empty());
        return LLMCallLog.builder()
                .callId(UUID.randomUUID().toString())
                .startedAt(Instant.now())
                .provider(getProviderName())
                .model(getModel())
                .endpoint(endpoint)
                .context(ctx);
    }

    private static LLMPrompt buildPrompt(String message,
                                         Optional<String> systemPrompt,
                                         Optional<List<Map<String, Object>>> history) {
        // The history is copied first and the current user message is added last; the +1 sizes the
        // list for that final message, and a null message is stored as "".
        List<Map<String, Object>> messages = new ArrayList<>(history.orElse(List.of()).size() + 1);
        messages.addAll(history.orElse(List.of()));
        messages.add(Map.of("role", "user", "content", message == null ? "" : message));
        // Prompt logs carry no extra parameters, and caching is always marked disabled.
        return new LLMPrompt(messages, systemPrompt, Map.of(), LLMPrompt.PromptCacheInfo.disabled());
    }

    /**
     * The finish reason is TOOL_CALLS whenever the response has tool calls, and STOP otherwise.
     */
    private void populateSuccess(LLMCallLog.Builder b, ChatResponse response) {
        TokenUsage usage = extractUsage(response);
        b.response(toLLMResponse(response))
                .usage(usage)
                .cost(pricing.estimate(getProviderName(), getModel(), usage))
                .completedAt(Instant.now())
                .finishReason(response.hasToolCalls()
                        ? ChatChunk.FinishReason.TOOL_CALLS
                        : ChatChunk.FinishReason.STOP);
    }

    /**
     * A failed call is logged with empty text, zero usage, the cost of zero usage, and the ERROR
     * finish reason.
     */
    private void populateError(LLMCallLog.Builder b, Throwable t) {
        b.response(LLMResponse.textOnly(""))
                .usage(TokenUsage.zero())
                .cost(pricing.estimate(getProviderName(), getModel(), TokenUsage.zero()))
                .completedAt(Instant.now())
                .finishReason(ChatChunk.FinishReason.ERROR)
                .error(ErrorInfo.from(t, 0, null, false));
    }

    private static LLMResponse toLLMResponse(ChatResponse cr) {
        // Only each tool call's name and arguments are kept; the third field is always empty.
        List<LLMResponse.ToolCallRequest> tcs = new ArrayList<>(cr.getToolCalls().size());
        for (ChatResponse.ToolCall tc : cr.getToolCalls()) {
            tcs.add(new LLMResponse.ToolCallRequest(tc.getName(), tc.getArguments(), Optional.empty()));
        }
        return new LLMResponse(
                cr.getContent() == null ? "" : cr.getContent(),
                tcs,
                cr.getReasoning()
        );
    }

    private static TokenUsage extractUsage(ChatResponse cr) {
        // Missing counts become 0. The total adds only input and output, so 100 input, 20 output
        // and 80 cache-read tokens give a total of 120.
        long prompt = cr.getInputTokens().orElse(0);
        long completion = cr.getOutputTokens().orElse(0);
        long cached = cr.getCacheReadInputTokens().orElse(0);
        long total = prompt + completion;
        return new TokenUsage(prompt, completion, cached, 0L, total);
    }

    private static TokenUsage tokenUsage(ChatUsage usage) {
        if (usage == null) return TokenUsage.zero();
        // Null fields become 0 and the total is input plus output, matching extractUsage.
        long prompt = usage.inputTokens() == null ? 0L : (long) usage.inputTokens();
        long completion = usage.outputTokens() == null ? 0L : (long) usage.outputTokens();
        long cached = usage.cacheReadInputTokens() == null ? 0L : (long) usage.cacheReadInputTokens();
        return new TokenUsage(prompt, completion, cached, 0L, prompt + completion);
    }

    private static StreamMetrics buildStreamMetrics(Instant startedAt, Instant firstChunkAt, long chunkCount) {
        // With no content chunk, the first-chunk time falls back to the start, so
        // time-to-first-chunk is zero.
        Instant first = (firstChunkAt != null) ? firstChunkAt : startedAt;
        Duration ttft = Duration.between(startedAt, first);
        // Instant.now follows the wall clock, which can step backwards, so a negative gap is
        // clamped to zero.
        if (ttft.isNegative()) ttft = Duration.ZERO;
        // The last two durations are always zero here.
        return new StreamMetrics(first, ttft, chunkCount, Duration.ZERO, Duration.ZERO);
    }

    private void publishSafely(LLMCallLog.Builder b) {
        try {
            // build() is inside the try as well, so a failure to build the log is swallowed along
            // with publisher errors.
            publisher.publish(b.build());
        } catch (RuntimeException ignored) {
            // A misbehaving publisher must never propagate failures back to the LLM call site.
        }
    }
}
