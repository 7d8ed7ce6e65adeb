/*
 * Wraps another LLMClient so that every chat or streaming call is reported to an LLMObserver,
 * while the delegate's result or exception is passed back unchanged. Each blocking call fires
 * onRequest first, times the delegate by wall clock, then fires onResponse or onError. Streams
 * instead report each chunk as the caller consumes it, and fire onStreamComplete when the caller
 * closes them. CompositeObserver sends one event to several observers in turn, and the varargs
 * constructor builds one through CompositeObserver.of. Observers always receive the wrapped
 * delegate, not this wrapper, as the client argument.
 */
package com.zalsavan.llm.observability;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.models.chat.ContentPart;
import com.zalsavan.utils.StreamEnds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * 装饰器：包装 LLMClient 并在操作前/后调用 Observer。
 * 零外部依赖。
 * <p>
 * 支持 CompositeObserver 模式，可链式添加多个 Observer。
 * </p>
 */
public class ObservableLLMClient implements LLMClient {
    /**
     * Every chat call and every configuration query is forwarded here; never null, because the
     * constructor rejects null.
     */
    private final LLMClient delegate;
    /**
     * Never null: a null argument becomes LLMObserver.NOOP, so call sites invoke it without
     * checks.
     */
    private final LLMObserver observer;

    /**
     * 创建可观测的 LLM 客户端装饰器。
     *
     * @param delegate  被装饰的 LLM 客户端
     * @param observer  观测器（为 null 时使用 LLMObserver.NOOP）
     * @throws IllegalArgumentException 如果 delegate 为 null
     */
    public ObservableLLMClient(LLMClient delegate, LLMObserver observer) {
        // Fails at construction rather than at the first forwarded call.
        if (delegate == null) {
            throw new IllegalArgumentException("Delegate client cannot be null");
        }
        this.delegate = delegate;
        this.observer = observer != null ? observer : LLMObserver.NOOP;
    }

    /**
     * 创建可观测的 LLM 客户端装饰器（支持多个 Observer）。
     * 
     * @param delegate  被装饰的 LLM 客户端
     * @param observers 观测器列表（可变参数）
     * @throws IllegalArgumentException 如果 delegate 为 null
     */
    public ObservableLLMClient(LLMClient delegate, LLMObserver... observers) {
        // A call passing exactly one observer resolves to the two-argument constructor, not this
        // one; if of() returns a lone null element, the delegated constructor turns it into NOOP.
        this(delegate, CompositeObserver.of(observers));
    }

    /**
     * Composite Observer：支持多个 Observer 链式调用。
     */
    public static class CompositeObserver implements LLMObserver {
        /**
         * Immutable copy taken at construction, so later changes to the caller's list do not
         * affect dispatch; when built by of() it holds one or more entries, none null or NOOP.
         */
        private final List<LLMObserver> observers;

        private CompositeObserver(List<LLMObserver> observers) {
            this.observers = List.copyOf(observers);
        }

        /**
         * Returns NOOP for no input, the sole element unchanged for one input, and otherwise a
         * composite of the non-null, non-NOOP entries; for example (a, null, NOOP) yields a
         * composite holding only a, and (null, NOOP) yields NOOP.
         */
        public static LLMObserver of(LLMObserver... observers) {
            if (observers == null || observers.length == 0) {
                return LLMObserver.NOOP;
            }
            if (observers.length == 1) {
                return observers[0];
            }

            // 过滤 null 与 NOOP
            List<LLMObserver> filtered = new ArrayList<>();
            for (LLMObserver obs : observers) {
                if (obs != null && obs != LLMObserver.NOOP) {
                    filtered.add(obs);
                }
            }

            if (filtered.isEmpty()) {
                return LLMObserver.NOOP;
            }

            return new CompositeObserver(filtered);
        }

        @Override
        public void onRequest(LLMClient client, String message, Optional<String> systemPrompt, 
                              Optional<List<Map<String, Object>>> history, Optional<List<Map<String, Object>>> tools) {
            // Observers run one after another in list order on the caller's thread; an exception
            // from one stops the later ones from being notified and propagates to the caller of
            // the wrapping method.
            for (LLMObserver obs : observers) {
                obs.onRequest(client, message, systemPrompt, history, tools);
            }
        }

        @Override
        public void onResponse(LLMClient client, ChatResponse response, long latencyMs) {
            for (LLMObserver obs : observers) {
                obs.onResponse(client, response, latencyMs);
            }
        }

        @Override
        public void onError(LLMClient client, Exception error, long latencyMs) {
            for (LLMObserver obs : observers) {
                obs.onError(client, error, latencyMs);
            }
        }

        @Override
        public void onStreamChunk(LLMClient client, String chunk, int chunkIndex) {
            for (LLMObserver obs : observers) {
                obs.onStreamChunk(client, chunk, chunkIndex);
            }
        }

        @Override
        public void onStreamComplete(LLMClient client, int totalChunks, long latencyMs) {
            for (LLMObserver obs : observers) {
                obs.onStreamComplete(client, totalChunks, latencyMs);
            }
        }

        @Override
        public void onStreamError(LLMClient client, Exception error, int chunksReceived, long latencyMs) {
            for (LLMObserver obs : observers) {
                obs.onStreamError(client, error, chunksReceived, latencyMs);
            }
        }
    }

    /**
     * 获取被装饰的客户端。
     */
    public LLMClient getDelegate() {
        return delegate;
    }

    /**
     * 获取观测器。
     */
    public LLMObserver getObserver() {
        return observer;
    }

    /**
     * Configuration and capability queries pass straight through without any observer events; only
     * the chat and streaming methods are observed.
     */
    @Override
    public String getModel() {
        return delegate.getModel();
    }

    @Override
    public float getTemperature() {
        return delegate.getTemperature();
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        return delegate.getMaxTokens();
    }

    @Override
    public LLMCapabilities getCapabilities() {
        return delegate.getCapabilities();
    }

    @Override
    public boolean supportsToolMessages() {
        return delegate.supportsToolMessages();
    }

    /**
     * onRequest runs before the timer starts, so observer time is not counted in latency; an
     * exception from onRequest propagates before the delegate is called and without onError.
     */
    @Override
    public ChatResponse chat(String message, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        // 请求前观测
        observer.onRequest(delegate, message, systemPrompt, history, tools);

        long startTime = System.currentTimeMillis();
        try {
            ChatResponse response = delegate.chat(message, systemPrompt, history, tools);
            long latencyMs = System.currentTimeMillis() - startTime;

            // 响应后观测
            observer.onResponse(delegate, response, latencyMs);

            return response;
        } catch (Exception e) {
            // Latency runs up to the failure. An exception thrown by onResponse itself also lands
            // here and is reported through onError. Only unchecked exceptions can reach this
            // catch, which is why rethrowing e needs no throws clause.
            long latencyMs = System.currentTimeMillis() - startTime;

            // 错误观测
            observer.onError(delegate, e, latencyMs);

            throw e;
        }
    }

    /**
     * Observers see a text rendering that joins each part's toString with newlines, e.g. parts A
     * and B give "A\nB" and an empty list gives ""; the delegate still receives the original
     * parts.
     */
    @Override
    public ChatResponse chat(List<ContentPart> messageParts, Optional<String> systemPrompt,
                             Optional<List<Map<String, Object>>> history,
                             Optional<List<Map<String, Object>>> tools) {
        // 请求前观测（简化：将多模态消息转换为文本）
        String messageStr = messageParts.stream()
                .map(Object::toString)
                .reduce((a, b) -> a + "\n" + b)
                .orElse("");
        observer.onRequest(delegate, messageStr, systemPrompt, history, tools);

        long startTime = System.currentTimeMillis();
        try {
            ChatResponse response = delegate.chat(messageParts, systemPrompt, history, tools);
            long latencyMs = System.currentTimeMillis() - startTime;

            // 响应后观测
            observer.onResponse(delegate, response, latencyMs);

            return response;
        } catch (Exception e) {
            long latencyMs = System.currentTimeMillis() - startTime;

            // 错误观测
            observer.onError(delegate, e, latencyMs);

            throw e;
        }
    }

    /**
     * The returned stream is wrapped lazily: peek reports elements with indices 0, 1, 2 only as
     * the caller consumes them, and onClose fires only when the caller closes the stream, e.g. via
     * try-with-resources; after three elements the total reported is 3 and the latency covers the
     * time until close. A stream that fails while it is read reports onStreamError at that point
     * instead, and its close reports nothing.
     */
    @Override
    public Stream<String> streamChat(String message, Optional<String> systemPrompt,
                                     Optional<List<Map<String, Object>>> history,
                                     Optional<List<Map<String, Object>>> tools) {
        // 请求前观测
        observer.onRequest(delegate, message, systemPrompt, history, tools);

        long startTime = System.currentTimeMillis();
        // AtomicInteger gives the lambdas a mutable counter, since captured locals must be
        // effectively final.
        java.util.concurrent.atomic.AtomicInteger chunkIndex =
                new java.util.concurrent.atomic.AtomicInteger(0);
        java.util.concurrent.atomic.AtomicBoolean failed = new java.util.concurrent.atomic.AtomicBoolean();

        try {
            // 包装流以添加观测逻辑
            return StreamEnds.watch(delegate.streamChat(message, systemPrompt, history, tools)
                    .peek(chunk -> observer.onStreamChunk(delegate, chunk, chunkIndex.getAndIncrement())),
                    () -> { }, e -> {
                        failed.set(true);
                        observer.onStreamError(delegate, e, chunkIndex.get(), System.currentTimeMillis() - startTime);
                    })
                    .onClose(() -> {
                        // 流关闭时视为完成
                        long latencyMs = System.currentTimeMillis() - startTime;
                        if (!failed.get()) {
                            observer.onStreamComplete(delegate, chunkIndex.get(), latencyMs);
                        }
                    });

        } catch (Exception e) {
            // Only failures raised while the stream is being opened arrive here, before any
            // element has been pulled, so the chunk count reported is 0.
            long latencyMs = System.currentTimeMillis() - startTime;

            // 错误观测
            observer.onStreamError(delegate, e, chunkIndex.get(), latencyMs);

            throw e;
        }
    }

    /**
     * Works like streamChat, except that only chunks whose isContent() is true are reported and
     * counted, so the total passed on close counts content chunks only.
     */
    @Override
    public Stream<ChatChunk> streamChatWithSpec(String message, Optional<String> systemPrompt,
                                                 Optional<List<Map<String, Object>>> history,
                                                 Optional<List<Map<String, Object>>> tools) {
        // 请求前观测
        observer.onRequest(delegate, message, systemPrompt, history, tools);

        long startTime = System.currentTimeMillis();
        java.util.concurrent.atomic.AtomicInteger chunkIndex =
                new java.util.concurrent.atomic.AtomicInteger(0);
        java.util.concurrent.atomic.AtomicBoolean failed = new java.util.concurrent.atomic.AtomicBoolean();

        try {
            // 包装流以添加观测逻辑
            return StreamEnds.watch(delegate.streamChatWithSpec(message, systemPrompt, history, tools)
                    .peek(chunk -> {
                        if (chunk.isContent()) {
                            observer.onStreamChunk(delegate, chunk.getContent(), chunkIndex.getAndIncrement());
                        }
                    }), () -> { }, e -> {
                        failed.set(true);
                        observer.onStreamError(delegate, e, chunkIndex.get(), System.currentTimeMillis() - startTime);
                    })
                    .onClose(() -> {
                        // 流关闭时视为完成
                        long latencyMs = System.currentTimeMillis() - startTime;
                        if (!failed.get()) {
                            observer.onStreamComplete(delegate, chunkIndex.get(), latencyMs);
                        }
                    });

        } catch (Exception e) {
            long latencyMs = System.currentTimeMillis() - startTime;

            // 错误观测
            observer.onStreamError(delegate, e, chunkIndex.get(), latencyMs);

            throw e;
        }
    }
}
