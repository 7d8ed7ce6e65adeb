package com.zalsavan.llm.routing;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * 複数のLLMクライアントを管理し、条件に応じて適切なクライアントにルーティングするインターフェース. LLMClientを拡張しているため、通常のLLMClientとして使用できます.
 *
 * <h3>使用例</h3>
 *
 * <pre>{@code
 * // フォールバック機能付きルーター
 * LLMRouter router = FallbackRouter.builder()
 *     .addClient(geminiClient)
 *     .addClient(anthropicClient)
 *     .build();
 *
 * // 通常のLLMClientとして使用可能
 * ChatResponse response = router.chat("こんにちは", Optional.empty(), Optional.empty(), Optional.empty());
 *
 * // Vision対応クライアントが必要な場合
 * Optional<LLMClient> visionClient = router.selectByCapability(LLMCapabilities::supportsVision);
 * }</pre>
 *
 * @see FallbackRouter
 * @see CostBasedRouter
 */
public interface LLMRouter extends LLMClient {

    /**
     * 登録されているクライアントの一覧を取得します.
     *
     * @return クライアントのリスト
     */
    List<LLMClient> getClients();

    /**
     * プライマリクライアントを取得します.
     *
     * @return プライマリクライアント
     */
    LLMClient getPrimaryClient();

    /**
     * 指定された機能を持つクライアントを選択します.
     *
     * @param filter 機能のフィルター条件
     * @return 条件に合致するクライアント
     */
    Optional<LLMClient> selectByCapability(Predicate<LLMCapabilities> filter);

    /** ルーティングされたクライアントでチャットリクエストを実行します. 実装クラスでルーティングロジックを実装してください. */
    @Override
    ChatResponse chat(
            String message,
            Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools);

    /**
     * 統計情報を取得します（オプション）.
     *
     * @return ルーティングの統計
     */
    default RoutingStats getStats() {
        // Routers that keep no statistics return these shared zero counts. Pair this with the
        // no-op resetStats below.
        return RoutingStats.EMPTY;
    }

    /** 統計情報をリセットします（オプション）. */
    default void resetStats() {}

    /**
     * ルーティングの統計情報.
     *
     * @param totalRequests 総リクエスト数
     * @param successfulRequests 成功数
     * @param failedRequests 失敗数
     * @param requestsPerProvider プロバイダー別のリクエスト数
     * @param failuresPerProvider プロバイダー別の失敗数
     * @param avgLatencyPerProvider プロバイダー別の平均レイテンシ（ミリ秒）
     */
    record RoutingStats(
            long totalRequests,
            long successfulRequests,
            long failedRequests,
            Map<String, Long> requestsPerProvider,
            Map<String, Long> failuresPerProvider,
            Map<String, Double> avgLatencyPerProvider) {

        /**
         * A single all-zero instance shared by every caller. Its maps are immutable, so callers
         * must copy them before adding entries.
         */
        public static final RoutingStats EMPTY =
                new RoutingStats(0, 0, 0, Map.of(), Map.of(), Map.of());
    }
}
