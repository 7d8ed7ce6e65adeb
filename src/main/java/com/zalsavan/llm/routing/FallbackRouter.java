/*
 * Routes chat requests to clients in the order they were registered, moving to the next client
 * whenever a call throws. The first registered eligible client therefore handles every request for
 * as long as it succeeds. An optional capability filter narrows the list on each call without
 * reordering it. Each attempt updates shared counters keyed by "provider/model". Non-streaming
 * attempts also record wall-clock latency into a bounded per-provider history, which getStats
 * averages. Model, temperature, token limit and capabilities always come from the first registered
 * client, regardless of the filter.
 */
package com.zalsavan.llm.routing;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * フォールバック機能付きのLLMクライアントルーター.
 * <p>
 * 複数のLLMクライアントを優先順位付きで管理し、 プライマリクライアントが失敗した場合に自動的にフォールバッククライアントに切り替えます.
 * 可用性を重視する場合に使用します.
 *
 * <pre>{@code
 * // プライマリとフォールバックのクライアントを指定
 * var router = FallbackRouter.builder()
 *     .addClient(geminiClient)    // プライマリ（最も優先）
 *     .addClient(anthropicClient)  // フォールバック1
 *     .addClient(openAIClient)     // フォールバック2
 *     .build();
 *
 * // 通常のLLMクライアントとして使用
 * ChatResponse response = router.chat("...", Optional.empty(), Optional.empty(), Optional.empty());
 *
 * // 特定の機能が必要な場合
 * var visionRouter = FallbackRouter.builder()
 *     .addClient(geminiClient)
 *     .addClient(anthropicClient)
 *     .requireCapability(LLMCapabilities::supportsVision)
 *     .build();
 * }</pre>
 *
 * @see LLMRouter
 * @see CostBasedRouter
 */
public class FallbackRouter implements LLMRouter {

    private static final Logger logger = LoggerFactory.getLogger(FallbackRouter.class);

    /**
     * An immutable copy in registration order, which is the fallback priority.
     */
    private final List<LLMClient> clients;
    /**
     * Null means every client is eligible. Both of() factories always pass null.
     */
    private final Predicate<LLMCapabilities> capabilityFilter;

    // 統計
    private final AtomicLong totalRequests = new AtomicLong();
    /**
     * Counted once per routed call. Per-attempt outcomes go to the per-provider maps below.
     */
    private final AtomicLong successfulRequests = new AtomicLong();
    private final AtomicLong failedRequests = new AtomicLong();
    private final Map<String, AtomicLong> requestsPerProvider = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> failuresPerProvider = new ConcurrentHashMap<>();
    /**
     * Latencies in milliseconds, recorded for both successful and failed non-streaming attempts.
     * Each list is capped at MAX_LATENCY_HISTORY entries.
     */
    private final Map<String, List<Long>> latenciesPerProvider = new ConcurrentHashMap<>();

    private static final int MAX_LATENCY_HISTORY = 100;

    private FallbackRouter(List<LLMClient> clients, Predicate<LLMCapabilities> capabilityFilter) {
        if (clients == null || clients.isEmpty()) {
            throw new IllegalArgumentException("At least one LLM client is required");
        }
        // List.copyOf rejects null elements with NullPointerException. It also detaches the router
        // from the caller's or builder's list.
        this.clients = List.copyOf(clients);
        this.capabilityFilter = capabilityFilter;
    }

    /** クライアントを優先順位順に指定してルーターを作成. */
    public static FallbackRouter of(LLMClient... clients) {
        // List.of throws NullPointerException for a null array or a null element.
        return new FallbackRouter(List.of(clients), null);
    }

    /** クライアントリストを指定してルーターを作成. */
    public static FallbackRouter of(List<LLMClient> clients) {
        return new FallbackRouter(clients, null);
    }

    /** ビルダーを使用してFallbackRouterを作成. */
    public static Builder builder() {
        return new Builder();
    }

    /** 登録されているクライアントの一覧を取得. */
    @Override
    public List<LLMClient> getClients() {
        return clients;
    }

    /** プライマリクライアントを取得. */
    @Override
    public LLMClient getPrimaryClient() {
        // Always the first registered client, even when the capability filter would exclude it.
        // The constructor guarantees that this client exists.
        return clients.get(0);
    }

    /** 指定された機能を持つクライアントを選択します. */
    @Override
    public Optional<LLMClient> selectByCapability(Predicate<LLMCapabilities> filter) {
        // Returns the first match in registration order, independent of the router's own filter.
        return clients.stream().filter(client -> filter.test(client.getCapabilities())).findFirst();
    }

    /** モデル情報（プライマリクライアントの設定を返す）. */
    @Override
    public String getModel() {
        return getPrimaryClient().getModel();
    }

    /**
     * Like getModel, this reports the first registered client's setting, not that of the client
     * that served the last request.
     */
    @Override
    public float getTemperature() {
        return getPrimaryClient().getTemperature();
    }

    @Override
    public Optional<Integer> getMaxTokens() {
        return getPrimaryClient().getMaxTokens();
    }

    @Override
    public LLMCapabilities getCapabilities() {
        return getPrimaryClient().getCapabilities();
    }

    @Override
    public ChatResponse chat(
            final String message,
            final Optional<String> systemPrompt,
            final Optional<List<Map<String, Object>>> history,
            final Optional<List<Map<String, Object>>> tools) {

        // Counted before the loop. If the filter excludes every client, the call adds one total
        // and one failed request, then throws an LLMException whose cause is null.
        totalRequests.incrementAndGet();
        Exception lastException = null;

        // 利用可能なクライアントを優先順位順に試行
        List<LLMClient> eligibleClients = getEligibleClients();

        for (LLMClient client : eligibleClients) {
            String providerKey = getProviderKey(client);
            // The clock starts before the counter update and the client call. A failure's latency
            // covers the time until the exception reached this method.
            long startTime = System.currentTimeMillis();

            try {
                logger.debug("Attempting chat with provider: {}", providerKey);

                // 統計の更新
                requestsPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();

                ChatResponse response = client.chat(message, systemPrompt, history, tools);

                // 成功時の統計
                long latency = System.currentTimeMillis() - startTime;
                // Success and failure latencies go into the same history, so a provider that fails
                // quickly lowers its average.
                recordLatency(providerKey, latency);
                successfulRequests.incrementAndGet();

                logger.debug("Chat successful with provider: {} ({}ms)", providerKey, latency);
                return response;

            } catch (Exception e) {
                // 失敗時の統計
                long latency = System.currentTimeMillis() - startTime;
                recordLatency(providerKey, latency);
                failuresPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();

                logger.warn(
                        "Provider {} failed ({}ms), trying next: {}",
                        providerKey,
                        latency,
                        e.getMessage());
                // Only the last exception becomes the cause of the final LLMException.
                lastException = e;
            }
        }

        // すべてのプロバイダーが失敗
        failedRequests.incrementAndGet();
        throw new LLMException(
                "All LLM providers failed", lastException, "router", LLMException.ErrorType.SERVER_ERROR);
    }

    @Override
    public Stream<String> streamChat(
            final String message,
            final Optional<String> systemPrompt,
            final Optional<List<Map<String, Object>>> history,
            final Optional<List<Map<String, Object>>> tools) {

        // Unlike chat, streaming attempts record no latency.
        totalRequests.incrementAndGet();
        Exception lastException = null;

        // 利用可能なクライアントを優先順位順に試行
        List<LLMClient> eligibleClients = getEligibleClients();

        for (LLMClient client : eligibleClients) {
            String providerKey = getProviderKey(client);

            try {
                logger.debug("Attempting stream chat with provider: {}", providerKey);

                requestsPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();

                // A success is counted once the stream is returned, before any element is
                // consumed. An exception thrown later while the stream is read is neither retried
                // nor counted here.
                Stream<String> stream = client.streamChat(message, systemPrompt, history, tools);

                // ストリームの作成に成功
                successfulRequests.incrementAndGet();
                return stream;

            } catch (Exception e) {
                failuresPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();
                logger.warn("Provider {} stream failed, trying next: {}", providerKey, e.getMessage());
                lastException = e;
            }
        }

        failedRequests.incrementAndGet();
        throw new LLMException(
                "All LLM providers failed for streaming",
                lastException,
                "router",
                LLMException.ErrorType.SERVER_ERROR);
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(
            final String message,
            final Optional<String> systemPrompt,
            final Optional<List<Map<String, Object>>> history,
            final Optional<List<Map<String, Object>>> tools) {

        // Mirrors streamChat for ChatChunk streams, with its own log and failure messages.
        totalRequests.incrementAndGet();
        Exception lastException = null;

        // 利用可能なクライアントを優先順位順に試行
        List<LLMClient> eligibleClients = getEligibleClients();

        for (LLMClient client : eligibleClients) {
            String providerKey = getProviderKey(client);

            try {
                logger.debug("Attempting stream chat with metadata with provider: {}", providerKey);

                requestsPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();

                Stream<ChatChunk> stream =
                        client.streamChatWithSpec(message, systemPrompt, history, tools);

                // ストリームの作成に成功
                successfulRequests.incrementAndGet();
                return stream;

            } catch (Exception e) {
                failuresPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();
                logger.warn(
                        "Provider {} stream with metadata failed, trying next: {}",
                        providerKey,
                        e.getMessage());
                lastException = e;
            }
        }

        failedRequests.incrementAndGet();
        throw new LLMException(
                "All LLM providers failed for streaming with metadata",
                lastException,
                "router",
                LLMException.ErrorType.SERVER_ERROR);
    }

    @Override
    public RoutingStats getStats() {
        // Copies the counter values into new maps, so the returned stats do not change with later
        // requests.
        Map<String, Long> requests = new ConcurrentHashMap<>();
        requestsPerProvider.forEach((k, v) -> requests.put(k, v.get()));

        Map<String, Long> failures = new ConcurrentHashMap<>();
        failuresPerProvider.forEach((k, v) -> failures.put(k, v.get()));

        Map<String, Double> avgLatencies = new ConcurrentHashMap<>();
        latenciesPerProvider.forEach(
                (k, v) -> {
                    // Providers with an empty history get no average. Example: latencies of 100,
                    // 200 and 300 ms give 200.0.
                    if (!v.isEmpty()) {
                        avgLatencies.put(k, v.stream().mapToLong(Long::longValue).average().orElse(0));
                    }
                });

        return new RoutingStats(
                totalRequests.get(),
                successfulRequests.get(),
                failedRequests.get(),
                requests,
                failures,
                avgLatencies);
    }

    @Override
    public void resetStats() {
        // Clears all counters and latency histories. Requests still in flight may add entries
        // right after the reset.
        totalRequests.set(0);
        successfulRequests.set(0);
        failedRequests.set(0);
        requestsPerProvider.clear();
        failuresPerProvider.clear();
        latenciesPerProvider.clear();
    }

    /** capabilityFilterに適合するクライアントのリストを返す. */
    private List<LLMClient> getEligibleClients() {
        if (capabilityFilter == null) {
            // With no filter, the stored immutable list is returned directly.
            return clients;
        }
        // Filtering keeps registration order, and the filter is evaluated again on each call.
        return clients.stream().filter(client -> capabilityFilter.test(client.getCapabilities())).toList();
    }

    private String getProviderKey(LLMClient client) {
        // Clients with the same provider name and model share one key, and therefore one set of
        // counters and one latency history.
        return client.getCapabilities().getProviderName() + "/" + client.getModel();
    }

    private void recordLatency(String providerKey, long latency) {
        // A CopyOnWriteArrayList lets getStats iterate while other threads add entries. Each add
        // copies the backing array, which stays around a hundred elements.
        List<Long> history =
                latenciesPerProvider.computeIfAbsent(providerKey, k -> new CopyOnWriteArrayList<>());
        history.add(latency);
        // Limit history size
        while (history.size() > MAX_LATENCY_HISTORY) {
            history.remove(0);
        }
    }

    /** ルーターのビルダー. */
    public static class Builder {
        /**
         * build copies this list through List.copyOf, so clients added afterwards do not affect an
         * already-built router.
         */
        private final List<LLMClient> clients = new ArrayList<>();
        private Predicate<LLMCapabilities> capabilityFilter;

        /** クライアントを追加します. 追加順が優先順位になります（先に追加したものが優先）. */
        public Builder addClient(LLMClient client) {
            clients.add(client);
            return this;
        }

        /** 特定の機能を要求します. */
        public Builder requireCapability(Predicate<LLMCapabilities> filter) {
            // Replaces any earlier filter instead of combining with it. For example, requireVision
            // followed by requireFunctionCalling keeps only the function-calling requirement.
            this.capabilityFilter = filter;
            return this;
        }

        /** Vision機能を要求します. */
        public Builder requireVision() {
            return requireCapability(LLMCapabilities::supportsVision);
        }

        /** Function Calling機能を要求します. */
        public Builder requireFunctionCalling() {
            return requireCapability(LLMCapabilities::supportsFunctionCalling);
        }

        /** ルーターを構築します. */
        public FallbackRouter build() {
            // Throws IllegalArgumentException when no client was added, and NullPointerException
            // if any added client is null.
            return new FallbackRouter(clients, capabilityFilter);
        }
    }
}
