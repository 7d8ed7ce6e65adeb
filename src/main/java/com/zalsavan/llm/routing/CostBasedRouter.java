/*
 * Routes chat requests across several LLM clients, trying them from the lowest input cost per 1K
 * tokens upward and moving to the next client when a call throws. The constructor sorts the
 * clients once. Each call then narrows them through an optional capability filter, and the first
 * client that returns a result wins. Every attempt updates shared atomic counters keyed by
 * "provider/model". Successful non-streaming calls also add character-based token estimates, which
 * getCostStats multiplies by each client's input and output prices. The model, temperature, token
 * limit and capabilities the router reports are those of the cheapest eligible client.
 */
package com.zalsavan.llm.routing;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cost-based LLMクライアントルーター.
 * <p>
 * 入力コスト（$/1Kトークン）の安い順にプロバイダーを試行し、 失敗時には次に安いプロバイダーにフォールバックします. コスト最適化を重視する場合に有用です.
 *
 * <pre>{@code
 * // プロバイダーを指定（コスト順に自動ソートされる）
 * var router = CostBasedRouter.of(
 *     deepSeekClient,
 *     openAIClient,
 *     anthropicClient
 * );
 *
 * // 最安のプロバイダーから順に試行し、失敗したら次に安いものへ
 * ChatResponse response = router.chat("...", Optional.empty(), Optional.empty(), Optional.empty());
 *
 * // ストリーミング対応のモデルのみを使用
 * var cheapRouter = CostBasedRouter.builder()
 *     .addClient(deepSeekClient)
 *     .addClient(openAIClient)
 *     .requireCapability(LLMCapabilities::supportsStreaming)
 *     .build();
 * }</pre>
 *
 * @see LLMRouter
 * @see FallbackRouter
 */
public class CostBasedRouter implements LLMRouter {

    private static final Logger logger = LoggerFactory.getLogger(CostBasedRouter.class);

    /**
     * Sorted once at construction by input cost and unmodifiable. The fallback order of every call
     * and the choice of "cheapest" client both depend on this order.
     */
    private final List<LLMClient> clients;
    /**
     * May be null, meaning every client is eligible. Only the builder sets it, since of() passes
     * null.
     */
    private final Predicate<LLMCapabilities> capabilityFilter;

    /**
     * Estimated tokens per "provider/model" key, added only after a successful non-streaming chat.
     * Streaming calls leave both maps untouched, so their usage never appears in getCostStats.
     */
    private final Map<String, AtomicLong> inputTokensPerProvider = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> outputTokensPerProvider = new ConcurrentHashMap<>();

    // 統計
    private final AtomicLong totalRequests = new AtomicLong();
    /**
     * Counted once per routed call, not per attempt. A call that fails on two clients and succeeds
     * on the third adds one success here and two failures to failuresPerProvider.
     */
    private final AtomicLong successfulRequests = new AtomicLong();
    private final AtomicLong failedRequests = new AtomicLong();
    /**
     * Per-attempt counts. A key appears on its first attempt and is removed only by resetStats.
     */
    private final Map<String, AtomicLong> requestsPerProvider = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> failuresPerProvider = new ConcurrentHashMap<>();

    /**
     * Rejecting null or empty input guarantees that clients.get(0) elsewhere always has an
     * element.
     */
    private CostBasedRouter(List<LLMClient> clients, Predicate<LLMCapabilities> capabilityFilter) {
        if (clients == null || clients.isEmpty()) {
            throw new IllegalArgumentException("At least one LLM client is required");
        }
        this.clients = sortByCost(clients);
        this.capabilityFilter = capabilityFilter;
    }

    /** クライアントを指定してルーターを作成. コスト順にソートされた順でフォールバックします. */
    public static CostBasedRouter of(LLMClient... clients) {
        // List.of throws NullPointerException if the array or any element is null.
        return new CostBasedRouter(List.of(clients), null);
    }

    /** ビルダーを使用してCostBasedRouterを作成. */
    public static Builder builder() {
        return new Builder();
    }

    /** クライアントをコスト順にソート. */
    private static List<LLMClient> sortByCost(List<LLMClient> clients) {
        // Clients without an input price sort last, because their price is treated as
        // Double.MAX_VALUE. The sort is stable, so equal prices keep their given order. Example:
        // prices 0.5, none and 0.1 give the order 0.1, 0.5, none. toList returns a new
        // unmodifiable list, so later changes to the caller's list do not reach the router.
        return clients.stream()
                .sorted(
                        Comparator.comparingDouble(
                                client -> {
                                    LLMCapabilities caps = client.getCapabilities();
                                    return caps.getInputCostPer1KTokens().orElse(Double.MAX_VALUE);
                                }))
                .toList();
    }

    /** 登録されているクライアントの一覧を取得. コスト順にソートされています. */
    @Override
    public List<LLMClient> getClients() {
        return clients;
    }

    /** 最も安い適格クライアントを返す（適格なものがなければ最安のクライアント）. */
    @Override
    public LLMClient getPrimaryClient() {
        // When the filter excludes every client, this falls back to the overall cheapest client.
        // Callers of getModel and the similar getters therefore always get a client instead of an
        // exception.
        List<LLMClient> eligible = getEligibleClients();
        return eligible.isEmpty() ? clients.get(0) : eligible.get(0);
    }

    /** 指定された機能を持つクライアントのうち、コストが最も安いものを選択します. */
    @Override
    public Optional<LLMClient> selectByCapability(Predicate<LLMCapabilities> filter) {
        // Uses the given filter, not the router's own capabilityFilter. It takes the minimum
        // directly, so the result does not depend on the stored order. Unpriced clients rank last,
        // and an empty Optional means no client passed the filter.
        return clients.stream()
                .filter(client -> filter.test(client.getCapabilities()))
                .min(
                        Comparator.comparingDouble(
                                client ->
                                        client.getCapabilities()
                                                .getInputCostPer1KTokens()
                                                .orElse(Double.MAX_VALUE)));
    }

    /**
     * Like the next three getters, this reports the cheapest eligible client's setting. After a
     * fallback, that can differ from the client that actually served a request.
     */
    @Override
    public String getModel() {
        return getPrimaryClient().getModel();
    }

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

        // Counted before any attempt, so a call with no eligible client still increments both
        // totalRequests and failedRequests.
        totalRequests.incrementAndGet();
        Exception lastException = null;

        // コストの安い順に試行
        List<LLMClient> eligibleClients = getEligibleClients();

        // An empty eligible list skips the loop and throws an LLMException with a null cause.
        for (LLMClient client : eligibleClients) {
            String providerKey = getProviderKey(client);
            try {
                // The logged price uses 0.0 for unpriced clients, even though sorting treated them
                // as the most expensive.
                logger.debug(
                        "Attempting chat with cheapest provider: {} (${}/1K tokens)",
                        providerKey,
                        client.getCapabilities().getInputCostPer1KTokens().orElse(0.0));

                // 統計の更新
                requestsPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();

                // Any Exception, including unchecked ones, moves the loop on to the next client in
                // cost order. Throwables that are not Exceptions propagate without being counted
                // as a failure.
                ChatResponse response = client.chat(message, systemPrompt, history, tools);

                // 成功時の統計
                successfulRequests.incrementAndGet();

                // トークン使用量の推定と記録
                int inputTokens = estimateTokens(message, systemPrompt, history);
                // Uses the same four-characters-per-token rule as estimateTokens. For example, a
                // 400-character reply is recorded as 100 output tokens.
                int outputTokens = response.getContent().length() / 4; // rough estimate

                // Tokens are added once per success, for the client that answered. Failed attempts
                // add nothing.
                inputTokensPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .addAndGet(inputTokens);
                outputTokensPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .addAndGet(outputTokens);

                logger.debug(
                        "Chat successful with provider: {} (~{} input tokens, ~{} output tokens)",
                        providerKey,
                        inputTokens,
                        outputTokens);

                return response;

            } catch (Exception e) {
                // 失敗時の統計
                failuresPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();

                logger.warn(
                        "Cheap provider {} failed, trying more expensive option: {}",
                        providerKey,
                        e.getMessage());
                // Only the last failure is kept as the cause of the final exception. Earlier
                // failures are visible only in the warn logs.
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

        // Streaming paths count a success as soon as the client returns a stream, before any
        // element is read. Errors raised while the stream is consumed are therefore neither
        // retried nor counted here, and no token usage is recorded.
        totalRequests.incrementAndGet();
        Exception lastException = null;

        // コストの安い順に試行
        for (LLMClient client : getEligibleClients()) {
            String providerKey = getProviderKey(client);
            try {
                requestsPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();

                // Fallback to the next client happens only if streamChat itself throws.
                Stream<String> stream = client.streamChat(message, systemPrompt, history, tools);

                successfulRequests.incrementAndGet();
                return stream;

            } catch (Exception e) {
                failuresPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();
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

    /**
     * Follows the same sequence as streamChat, but returns ChatChunk streams.
     */
    @Override
    public Stream<ChatChunk> streamChatWithSpec(
            final String message,
            final Optional<String> systemPrompt,
            final Optional<List<Map<String, Object>>> history,
            final Optional<List<Map<String, Object>>> tools) {

        totalRequests.incrementAndGet();
        Exception lastException = null;

        // コストの安い順に試行
        for (LLMClient client : getEligibleClients()) {
            String providerKey = getProviderKey(client);
            try {
                requestsPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();

                Stream<ChatChunk> stream =
                        client.streamChatWithSpec(message, systemPrompt, history, tools);

                successfulRequests.incrementAndGet();
                return stream;

            } catch (Exception e) {
                failuresPerProvider
                        .computeIfAbsent(providerKey, k -> new AtomicLong())
                        .incrementAndGet();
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

    /** 推定コストの統計を取得. */
    public CostStats getCostStats() {
        // Iterates over all registered clients, not just eligible ones, so a client that never ran
        // appears with a cost of 0.0.
        Map<String, Double> costPerProvider = new ConcurrentHashMap<>();
        double totalCost = 0;

        for (LLMClient client : clients) {
            String key = getProviderKey(client);
            LLMCapabilities caps = client.getCapabilities();

            // getOrDefault with a fresh AtomicLong yields 0 for keys not seen since the last
            // reset, without adding them to the map.
            long inputTokens = inputTokensPerProvider.getOrDefault(key, new AtomicLong()).get();
            long outputTokens = outputTokensPerProvider.getOrDefault(key, new AtomicLong()).get();

            // A missing price counts as zero. Example: 2000 input tokens at 0.5 per 1K cost 1.0,
            // and 400 output tokens at 1.5 per 1K cost 0.6, for a provider cost of 1.6.
            double inputCost = caps.getInputCostPer1KTokens().orElse(0.0) * inputTokens / 1000;
            double outputCost = caps.getOutputCostPer1KTokens().orElse(0.0) * outputTokens / 1000;
            double providerCost = inputCost + outputCost;

            costPerProvider.put(key, providerCost);
            totalCost += providerCost;
        }

        // The token totals are summed directly over the token maps, separately from the per-client
        // loop above.
        return new CostStats(
                totalCost, costPerProvider, getTotalInputTokens(), getTotalOutputTokens());
    }

    @Override
    public RoutingStats getStats() {
        // Copies the current counter values into new maps, so later requests do not change the
        // returned snapshot. Latency is not tracked by this router, hence the empty latency map.
        Map<String, Long> requests = new ConcurrentHashMap<>();
        requestsPerProvider.forEach((k, v) -> requests.put(k, v.get()));

        Map<String, Long> failures = new ConcurrentHashMap<>();
        failuresPerProvider.forEach((k, v) -> failures.put(k, v.get()));

        return new RoutingStats(
                totalRequests.get(),
                successfulRequests.get(),
                failedRequests.get(),
                requests,
                failures,
                Map.of());
    }

    @Override
    public void resetStats() {
        // Clears every counter and both token maps, so getCostStats also restarts from zero.
        totalRequests.set(0);
        successfulRequests.set(0);
        failedRequests.set(0);
        requestsPerProvider.clear();
        failuresPerProvider.clear();
        inputTokensPerProvider.clear();
        outputTokensPerProvider.clear();
    }

    /** 機能フィルタとコストでソートされた適格クライアントのリストを返す. */
    private List<LLMClient> getEligibleClients() {
        // Without a filter, the stored list is returned as is. It is already sorted by cost and
        // unmodifiable.
        if (capabilityFilter == null) {
            return clients;
        }

        // The filter is evaluated again on every call, so a change in a client's reported
        // capabilities takes effect on the next request.
        return clients.stream()
                .filter(client -> capabilityFilter.test(client.getCapabilities()))
                .sorted(
                        Comparator.comparingDouble(
                                client ->
                                        client
                                                .getCapabilities()
                                                .getInputCostPer1KTokens()
                                                .orElse(Double.MAX_VALUE)))
                .toList();
    }

    private String getProviderKey(LLMClient client) {
        // Two clients with the same provider name and model share one key, and therefore one set
        // of counters.
        return client.getCapabilities().getProviderName() + "/" + client.getModel();
    }

    /** トークン数を推定（簡易計算）. */
    private int estimateTokens(
            String message, Optional<String> systemPrompt, Optional<List<Map<String, Object>>> history) {
        // Rough estimation: ~4 characters per token
        int chars = message.length();
        chars += systemPrompt.map(String::length).orElse(0);
        // History entries without a "content" value add nothing. Example: a 10-character message, a
        // 30-character system prompt and 60 characters of history give 100 characters, or 25
        // tokens.
        chars +=
                history
                        .map(h -> h.stream().mapToInt(m -> Objects.toString(m.get("content"), "").length()).sum())
                        .orElse(0);
        // Integer division truncates, so fewer than four characters count as zero tokens.
        return chars / 4;
    }

    private long getTotalInputTokens() {
        // Sums the counters present at the time of the call. Additions made concurrently may or
        // may not be included.
        return inputTokensPerProvider.values().stream().mapToLong(AtomicLong::get).sum();
    }

    private long getTotalOutputTokens() {
        return outputTokensPerProvider.values().stream().mapToLong(AtomicLong::get).sum();
    }

    /** コスト統計レコード. */
    public record CostStats(
            double totalEstimatedCost,
            Map<String, Double> costPerProvider,
            long totalInputTokens,
            long totalOutputTokens) {}

    /** ビルダークラス. */
    public static class Builder {
        /**
         * build passes this list to the constructor, which sorts it into a new list. Adding
         * clients after build therefore does not affect an already-built router.
         */
        private final List<LLMClient> clients = new ArrayList<>();
        private Predicate<LLMCapabilities> capabilityFilter;

        public Builder addClient(LLMClient client) {
            clients.add(client);
            return this;
        }

        /**
         * Replaces any earlier filter instead of combining with it. For example, requireVision
         * followed by requireFunctionCalling keeps only the function-calling requirement.
         */
        public Builder requireCapability(Predicate<LLMCapabilities> filter) {
            this.capabilityFilter = filter;
            return this;
        }

        public Builder requireVision() {
            return requireCapability(LLMCapabilities::supportsVision);
        }

        public Builder requireFunctionCalling() {
            return requireCapability(LLMCapabilities::supportsFunctionCalling);
        }

        /**
         * Throws IllegalArgumentException when no client was added.
         */
        public CostBasedRouter build() {
            return new CostBasedRouter(clients, capabilityFilter);
        }
    }
}
