/*
 * Wraps another LLMClient, forwards every call to it and, after each finished request, builds a
 * UsageRecord from the provider-reported token counts or from character-based estimates. That
 * record goes to the CostTracker, the running counters and, when one is set, the BudgetManager.
 * Blocking chat calls record as soon as the delegate returns. Streaming calls record in an onClose
 * handler, so their usage is captured only when the caller closes the returned stream. Only the
 * plain-text chat overload checks the budget beforehand, and only when estimateBeforeRequest is
 * on; instances come from Builder, which requires a delegate.
 */
package com.zalsavan.llm.cost;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.ChatUsage;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.models.chat.ContentPart;
import com.zalsavan.models.chat.ImagePart;
import com.zalsavan.models.chat.TextPart;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

/**
 * LLMClient wrapper that adds cost tracking and optional budget enforcement.
 * Wraps any LLMClient and automatically records usage after each request.
 * 
 * <p><b>Usage Example - Basic:</b></p>
 * <pre>{@code
 * LLMClient baseClient = ...;
 * CostAwareLLMClient tracked = CostAwareLLMClient.wrap(baseClient);
 * 
 * // Use normally - usage is auto-tracked
 * ChatResponse response = tracked.chat("Hello", Optional.empty(), Optional.empty(), Optional.empty());
 * 
 * // Check costs
 * System.out.println("Total: " + tracked.getTotalCost());
 * }</pre>
 * 
 * <p><b>Usage Example - With Budget:</b></p>
 * <pre>{@code
 * BudgetManager budget = ...;
 * CostAwareLLMClient tracked = CostAwareLLMClient.builder()
 *     .client(baseClient)
 *     .budgetManager(budget)
 *     .estimateBeforeRequest(true)
 *     .build();
 * 
 * try {
 *     tracked.chat(expensiveRequest, Optional.empty(), Optional.empty(), Optional.empty());
 * } catch (BudgetExceededException e) {
 *     System.out.println("Budget exceeded: " + e.getMessage());
 * }
 * }</pre>
 */
public class CostAwareLLMClient implements LLMClient {
    
    private final LLMClient delegate;
    private final CostTracker costTracker;
    private final BudgetManager budgetManager;
    private final boolean estimateBeforeRequest;
    /**
     * Used as the divisor on character counts in every token estimate; with the default 4, 401
     * characters estimate to 100 tokens because integer division truncates.
     */
    private final int estimatedInputTokensPerChar;
    
    // Statistics
    private final AtomicLong requestCount = new AtomicLong(0);
    /**
     * These counters are atomic so that concurrent calls on one shared instance can update them
     * without a lock; they only ever grow, and only through updateStats.
     */
    private final AtomicLong totalInputTokens = new AtomicLong(0);
    private final AtomicLong totalOutputTokens = new AtomicLong(0);
    
    private CostAwareLLMClient(Builder builder) {
        this.delegate = builder.client;
        // A missing tracker is replaced with a fresh InMemoryCostTracker, so costTracker is never
        // null and the record calls need no guard; budgetManager, by contrast, stays null when
        // unset and every use of it is checked.
        this.costTracker = builder.costTracker != null ? builder.costTracker : InMemoryCostTracker.create();
        this.budgetManager = builder.budgetManager;
        this.estimateBeforeRequest = builder.estimateBeforeRequest;
        this.estimatedInputTokensPerChar = builder.estimatedInputTokensPerChar;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a simple cost-tracking wrapper with default settings.
     */
    public static CostAwareLLMClient wrap(LLMClient client) {
        return builder().client(client).build();
    }
    
    /**
     * Create wrapper with budget enforcement.
     */
    public static CostAwareLLMClient wrap(LLMClient client, BudgetManager budget) {
        // estimateBeforeRequest keeps its default of true, so the plain-text chat overload checks
        // this budget before each request.
        return builder().client(client).budgetManager(budget).build();
    }

    // ============================================
    // LLMClient Implementation
    // ============================================

    @Override
    public String getModel() {
        // getModel also supplies the modelId of every UsageRecord and the key for the pricing
        // lookup in estimateCost.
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
    
    @Override
    public ChatResponse chat(String userMsg,
                            Optional<String> systemPrompt,
                            Optional<List<Map<String, Object>>> history,
                            Optional<List<Map<String, Object>>> tools) {

        // Estimate and check budget before request
        if (budgetManager != null && estimateBeforeRequest) {
            // The pre-check prices the request with estimateCost, which assumes the full max-token
            // output; a manager that is not a hard limit is never consulted here and only sees the
            // spend recorded afterwards.
            BigDecimal estimatedCost = estimateCost(userMsg, systemPrompt, history);
            if (budgetManager.isHardLimit() && !budgetManager.canSpend(estimatedCost)) {
                // Thrown before the delegate is called, so a rejected request leaves the tracker,
                // counters and budget untouched.
                throw new BudgetExceededException(
                    budgetManager.getCurrentSpend(),
                    budgetManager.getLimit(),
                    estimatedCost
                );
            }
        }

        // Latency is wall-clock time around the delegate call only; it excludes the budget check
        // and the recording that follows.
        long startTime = System.currentTimeMillis();

        // If the delegate throws, the exception propagates and no usage is recorded for that call.
        ChatResponse response = delegate.chat(userMsg, systemPrompt, history, tools);

        long latencyMs = System.currentTimeMillis() - startTime;

        // Record usage
        recordUsage(response, latencyMs, () -> estimateTokens(userMsg, systemPrompt, history));

        return response;
    }

    /**
     * Unlike the plain-text overload, this one never runs the budget pre-check, whatever
     * estimateBeforeRequest says.
     */
    @Override
    public ChatResponse chat(List<ContentPart> messageParts,
                            Optional<String> systemPrompt,
                            Optional<List<Map<String, Object>>> history,
                            Optional<List<Map<String, Object>>> tools) {
        long startTime = System.currentTimeMillis();

        ChatResponse response = delegate.chat(messageParts, systemPrompt, history, tools);

        // The input fallback adds the part-based estimate to the system prompt and history
        // estimate, and passes an empty user message so no text is counted twice; one image part
        // plus a 200-character system prompt gives 1000 + 50 = 1050 tokens.
        long latencyMs = System.currentTimeMillis() - startTime;

        // Record usage
        recordUsage(response, latencyMs,
            () -> estimateTokensFromParts(messageParts) + estimateTokens("", systemPrompt, history));

        return response;
    }

    /**
     * Forwards the per-call temperature and, like the parts overload, skips the budget pre-check.
     */
    @Override
    public ChatResponse chat(String userMsg,
                            Optional<String> systemPrompt,
                            Optional<List<Map<String, Object>>> history,
                            Optional<List<Map<String, Object>>> tools,
                            float temperature) {
        long startTime = System.currentTimeMillis();

        ChatResponse response = delegate.chat(userMsg, systemPrompt, history, tools, temperature);

        long latencyMs = System.currentTimeMillis() - startTime;

        // Record usage
        recordUsage(response, latencyMs, () -> estimateTokens(userMsg, systemPrompt, history));

        return response;
    }

    @Override
    public Stream<String> streamChat(String userMsg,
                                    Optional<String> systemPrompt,
                                    Optional<List<Map<String, Object>>> history,
                                    Optional<List<Map<String, Object>>> tools) {
        // Output tokens are approximated by counting the strings the delegate streams, one per
        // element, whatever their length.
        AtomicLong estimatedOutputTokens = new AtomicLong(0);
        StringBuilder fullContent = new StringBuilder();
        long startTime = System.currentTimeMillis();

        // Recording is deferred to onClose, which runs only when the caller closes the stream, for
        // example with try-with-resources; a stream that is consumed but never closed leaves no
        // record.
        return delegate.streamChat(userMsg, systemPrompt, history, tools)
            .peek(token -> {
                fullContent.append(token);
                estimatedOutputTokens.incrementAndGet();
            })
            .onClose(() -> {
                long latencyMs = System.currentTimeMillis() - startTime;
                // Input tokens are always estimated on this path, because the streamed strings
                // carry no provider usage.
                long inputTokens = estimateTokens(userMsg, systemPrompt, history);
                long outputTokens = estimatedOutputTokens.get();

                UsageRecord record = UsageRecord.builder()
                    .modelId(getModel())
                    .inputTokens(inputTokens)
                    .outputTokens(outputTokens)
                    .latencyMs(latencyMs)
                    .build();

                costTracker.record(record);
                updateStats(inputTokens, outputTokens);

                // The actual cost reaches the budget only after the stream closes, and no limit
                // check happens on this path.
                if (budgetManager != null) {
                    budgetManager.recordSpend(record.getTotalCost());
                }
            });
    }

    @Override
    public Stream<String> streamChat(List<ContentPart> messageParts,
                                    Optional<String> systemPrompt,
                                    Optional<List<Map<String, Object>>> history,
                                    Optional<List<Map<String, Object>>> tools) {
        // Recording is deferred the same way as in the text stream, but the input estimate comes
        // from messageParts alone and no content is buffered.
        AtomicLong estimatedOutputTokens = new AtomicLong(0);
        long startTime = System.currentTimeMillis();

        return delegate.streamChat(messageParts, systemPrompt, history, tools)
            .peek(token -> estimatedOutputTokens.incrementAndGet())
            .onClose(() -> {
                long latencyMs = System.currentTimeMillis() - startTime;
                long inputTokens = estimateTokensFromParts(messageParts);
                long outputTokens = estimatedOutputTokens.get();

                UsageRecord record = UsageRecord.builder()
                    .modelId(getModel())
                    .inputTokens(inputTokens)
                    .outputTokens(outputTokens)
                    .latencyMs(latencyMs)
                    .build();

                costTracker.record(record);
                updateStats(inputTokens, outputTokens);

                if (budgetManager != null) {
                    budgetManager.recordSpend(record.getTotalCost());
                }
            });
    }

    @Override
    public Stream<ChatChunk> streamChatWithSpec(String userMsg,
                                                Optional<String> systemPrompt,
                                                Optional<List<Map<String, Object>>> history,
                                                Optional<List<Map<String, Object>>> tools) {
        AtomicLong estimatedOutputTokens = new AtomicLong(0);
        // Holds the usage carried by the done chunk; a done chunk without usage stores null, which
        // sends both counts back to the estimates.
        AtomicReference<ChatUsage> reported = new AtomicReference<>();
        long startTime = System.currentTimeMillis();

        return delegate.streamChatWithSpec(userMsg, systemPrompt, history, tools)
            .peek(chunk -> {
                // Only content and reasoning chunks count toward the estimated output; done is the
                // only other kind inspected.
                if (chunk.isContent() || chunk.isReasoning()) {
                    estimatedOutputTokens.incrementAndGet();
                } else if (chunk.isDone()) {
                    reported.set(chunk.getUsage().orElse(null));
                }
            })
            .onClose(() -> {
                long latencyMs = System.currentTimeMillis() - startTime;
                ChatUsage usage = reported.get();
                // Reported counts replace the estimates one at a time: a usage with input tokens
                // but no output tokens takes its input from the provider and its output from the
                // chunk count. intValue narrows the reported number before it widens to long.
                long inputTokens = (usage != null && usage.inputTokens() != null)
                        ? usage.inputTokens().intValue()
                        : estimateTokens(userMsg, systemPrompt, history);
                long outputTokens = (usage != null && usage.outputTokens() != null)
                        ? usage.outputTokens().intValue()
                        : estimatedOutputTokens.get();

                UsageRecord record = UsageRecord.builder()
                    .modelId(getModel())
                    .inputTokens(inputTokens)
                    .outputTokens(outputTokens)
                    .latencyMs(latencyMs)
                    .build();

                costTracker.record(record);
                updateStats(inputTokens, outputTokens);

                if (budgetManager != null) {
                    budgetManager.recordSpend(record.getTotalCost());
                }
            });
    }

    // ============================================
    // Cost Tracking Methods
    // ============================================
    
    /**
     * Get the cost tracker instance.
     */
    public CostTracker getCostTracker() {
        return costTracker;
    }
    
    /**
     * Get the budget manager if configured.
     */
    public Optional<BudgetManager> getBudgetManager() {
        return Optional.ofNullable(budgetManager);
    }
    
    /**
     * Get total cost across all requests.
     */
    public BigDecimal getTotalCost() {
        return costTracker.getTotalCost();
    }
    
    /**
     * Get total request count.
     */
    public long getRequestCount() {
        // Counts every recorded request, including streams once they are closed; calls the
        // delegate failed and calls the budget rejected are not counted.
        return requestCount.get();
    }
    
    /**
     * Get total input tokens.
     */
    public long getTotalInputTokens() {
        return totalInputTokens.get();
    }
    
    /**
     * Get total output tokens.
     */
    public long getTotalOutputTokens() {
        return totalOutputTokens.get();
    }
    
    public LLMClient getDelegate() {
        return delegate;
    }
    
    /**
     * Get budget status if budget manager is configured.
     */
    public Optional<BudgetManager.BudgetStatus> getBudgetStatus() {
        // Asks the manager for a fresh status on every call rather than caching one.
        return budgetManager != null ? Optional.of(budgetManager.getStatus()) : Optional.empty();
    }
    
    /**
     * Get cost statistics from the tracker.
     */
    public CostTracker.CostStatistics getStatistics() {
        return costTracker.getStatistics();
    }

    // ============================================
    // Private Helpers
    // ============================================

    private void recordUsage(ChatResponse response, long latencyMs,
                             LongSupplier inputEstimate) {
        // Provider-reported counts are preferred; the input supplier runs only when the response
        // lacks them, which is why callers pass a lambda rather than a computed number.
        long inputTokens = response.getInputTokens()
            .map(Integer::longValue)
            .orElseGet(inputEstimate::getAsLong);
        // The output fallback divides the reply length by the same character divisor used for
        // input: an 800-character reply with the default 4 counts as 200 tokens.
        long outputTokens = response.getOutputTokens()
            .map(Integer::longValue)
            .orElseGet(() -> (long) (response.getContent().length() / estimatedInputTokensPerChar));

        UsageRecord record = UsageRecord.builder()
            .modelId(getModel())
            .inputTokens(inputTokens)
            .outputTokens(outputTokens)
            .latencyMs(latencyMs)
            .build();

        // Tracker, counters and budget are updated in this order with no rollback, so if a later
        // step fails the earlier ones have already changed.
        costTracker.record(record);
        updateStats(inputTokens, outputTokens);

        if (budgetManager != null) {
            budgetManager.recordSpend(record.getTotalCost());
        }
    }

    /**
     * Shared by the blocking and streaming paths, so every recorded request adds one to the count
     * plus its token numbers.
     */
    private void updateStats(long inputTokens, long outputTokens) {
        requestCount.incrementAndGet();
        totalInputTokens.addAndGet(inputTokens);
        totalOutputTokens.addAndGet(outputTokens);
    }

    private BigDecimal estimateCost(String userMsg,
                                    Optional<String> systemPrompt,
                                    Optional<List<Map<String, Object>>> history) {
        long estimatedInputTokens = estimateTokens(userMsg, systemPrompt, history);
        // Output is taken as the client's max token setting, or 1000 when none is set, so the
        // check prices a request at its largest expected reply.
        long estimatedOutputTokens = getMaxTokens().orElse(1000); // Assume max for safety
        
        // A model with no pricing entry estimates to zero, and the pre-check then compares a zero
        // cost against the budget.
        return ModelPricing.forModel(getModel())
            .map(p -> p.calculateTotalCost(estimatedInputTokens, estimatedOutputTokens))
            .orElse(BigDecimal.ZERO);
    }
    
    private long estimateTokens(String userMsg,
                                Optional<String> systemPrompt,
                                Optional<List<Map<String, Object>>> history) {
        // Sums the lengths of the user message, the system prompt and each history entry's content
        // value, then divides once; String.valueOf turns an entry without content into the text
        // null, adding four characters. With the default 4, 10 + 20 + 15 = 45 characters gives 11
        // tokens.
        int chars = userMsg == null ? 0 : userMsg.length();
        chars += systemPrompt.map(String::length).orElse(0);
        chars += history.map(h -> h.stream()
            .mapToInt(m -> String.valueOf(m.get("content")).length())
            .sum()).orElse(0);

        return chars / estimatedInputTokensPerChar;
    }

    private long estimateTokensFromParts(List<ContentPart> parts) {
        // A null parts list estimates to zero rather than failing.
        if (parts == null) {
            return 0;
        }

        return parts.stream()
            .mapToLong(part -> {
                if (part instanceof TextPart textPart) {
                    // Each text part is divided on its own, so truncation applies per part: three
                    // parts of 3 characters each count as 0 tokens, not 2.
                    return textPart.text() == null ? 0 : textPart.text().length() / estimatedInputTokensPerChar;
                }
                if (part instanceof ImagePart) {
                    return 1000; // fixed image token allowance
                }
                return 100; // fallback for unknown part types
            })
            .sum();
    }

    /**
     * Builder for CostAwareLLMClient.
     */
    public static class Builder {
        private LLMClient client;
        private CostTracker costTracker;
        private BudgetManager budgetManager;
        /**
         * The defaults turn the pre-request check on and set the character divisor to 4.
         */
        private boolean estimateBeforeRequest = true;
        private int estimatedInputTokensPerChar = 4;
        
        public Builder client(LLMClient client) {
            this.client = client;
            return this;
        }
        
        public Builder costTracker(CostTracker costTracker) {
            this.costTracker = costTracker;
            return this;
        }
        
        public Builder budgetManager(BudgetManager budgetManager) {
            this.budgetManager = budgetManager;
            return this;
        }
        
        /**
         * Enable budget checking before each request.
         * When true, estimated cost is checked against budget before making the call.
         */
        public Builder estimateBeforeRequest(boolean estimate) {
            this.estimateBeforeRequest = estimate;
            return this;
        }
        
        /**
         * Set the number of characters counted as one token for estimation.
         * Default is 4 (approximately 4 characters per token).
         */
        public Builder estimatedInputTokensPerChar(int chars) {
            // This value becomes the divisor in every token estimate: prompts, history, text parts
            // and fallback output alike.
            this.estimatedInputTokensPerChar = chars;
            return this;
        }
        
        public CostAwareLLMClient build() {
            // Only the delegate is required; every other setting has a default or may stay null.
            if (client == null) {
                throw new IllegalStateException("LLMClient is required");
            }
            return new CostAwareLLMClient(this);
        }
    }
}
