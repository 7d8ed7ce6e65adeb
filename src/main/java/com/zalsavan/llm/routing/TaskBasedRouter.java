/*
 * Routes each chat request to an LLM client chosen by task type, falling back to a default client,
 * and keeps overall, per-task and per-provider counters. chat and the two streaming methods
 * flatten the conversation history to text, ask the TaskClassifier for a type and confidence,
 * switch to GENERAL when confidence is below this router's threshold, then look up the client;
 * chatAs skips classification. Only chat and chatAs go through executeWithStats, which records
 * provider requests, successes, failures and estimated tokens. The counters are atomics in
 * concurrent maps shared by all calls; getTaskStats and getStats copy them, and resetStats zeroes
 * them.
 */
package com.zalsavan.llm.routing;

import com.zalsavan.llm.ChatChunk;
import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMCapabilities;
import com.zalsavan.llm.LLMClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task-Based Router: Routes requests to different LLM providers based on task type.
 * Each task type can be mapped to its own client; unmapped or uncertain tasks
 * fall back to the default client.
 * 
 * @see TaskClassifier
 * @see TaskType
 * @see LLMRouter
 */
public class TaskBasedRouter implements LLMRouter {
    
    private static final Logger logger = LoggerFactory.getLogger(TaskBasedRouter.class);
    
    private final Map<TaskType, LLMClient> taskClients;
    private final LLMClient defaultClient;
    private final TaskClassifier classifier;
    
    // Confidence threshold for using task-specific client
    private final double confidenceThreshold;
    
    // Statistics
    private final Map<TaskType, AtomicLong> requestsPerTask = new ConcurrentHashMap<>();
    /**
     * Holds estimated tokens (about four characters per token) from successful chat and chatAs
     * calls only; the streaming paths never add to it.
     */
    private final Map<TaskType, AtomicLong> tokensPerTask = new ConcurrentHashMap<>();
    private final AtomicLong totalRequests = new AtomicLong();
    private final AtomicLong successfulRequests = new AtomicLong();
    private final AtomicLong failedRequests = new AtomicLong();
    /**
     * Keyed by "providerName/model" and filled lazily; a request is counted before the client is
     * called, so failed calls are included.
     */
    private final Map<String, AtomicLong> requestsPerProvider = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> failuresPerProvider = new ConcurrentHashMap<>();
    
    private TaskBasedRouter(Builder builder) {
        // The EnumMap copy detaches the router from the builder's map, and Map.copyOf makes it
        // unmodifiable; Map.copyOf throws NullPointerException here if forTask was given a null
        // client.
        this.taskClients = Map.copyOf(new EnumMap<>(builder.taskClients));
        this.defaultClient = builder.defaultClient;
        this.classifier = builder.classifier;
        this.confidenceThreshold = builder.confidenceThreshold;
        
        // Initialize counters
        for (TaskType type : TaskType.values()) {
            // Every TaskType must have an entry, because executeWithStats, the streaming methods
            // and getTaskStats call get(type) on these maps with no null check.
            requestsPerTask.put(type, new AtomicLong());
            tokensPerTask.put(type, new AtomicLong());
        }
    }
    
    /**
     * Creates a new builder for TaskBasedRouter.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Gets the appropriate client for a given task type.
     * 
     * @param taskType The classified task type
     * @return The client for this task
     */
    public LLMClient getClientForTask(TaskType taskType) {
        // A type with no mapping goes to the default client; for example, withCommonSetup leaves
        // CREATIVE unmapped, so CREATIVE requests reach the general client.
        return taskClients.getOrDefault(taskType, defaultClient);
    }
    
    /**
     * Classifies a message to determine the optimal task type.
     * 
     * @param message The user message
     * @return Classification result with task type and confidence
     */
    public TaskClassifier.ClassificationResult classifyTask(String message) {
        return classifier.classifyWithConfidence(message, List.of());
    }
    
    /**
     * Classifies with conversation history for better context.
     * 
     * @param message The current message
     * @param history Recent conversation history
     * @return Classification result
     */
    public TaskClassifier.ClassificationResult classifyTask(String message, List<String> history) {
        // A null history is treated as empty rather than passed to the classifier.
        return classifier.classifyWithConfidence(message, history != null ? history : List.of());
    }
    
    /**
     * Forces a specific task type, bypassing classification.
     * Useful when you know the intended task type.
     * 
     * @param taskType The task type to use
     * @param message The user message
     * @return Chat response
     */
    public ChatResponse chatAs(TaskType taskType, String message) {
        return chatAs(taskType, message, Optional.empty(), Optional.empty(), Optional.empty());
    }
    
    /**
     * Forces a specific task type with full options.
     */
    public ChatResponse chatAs(TaskType taskType, String userMessage, 
            Optional<String> systemPromptOverride, 
            Optional<List<Map<String, Object>>> conversationHistory,
            Optional<List<Map<String, Object>>> tools) {
        
        // No classification runs here, so the confidence threshold is never applied to the forced
        // type.
        LLMClient client = getClientForTask(taskType);
        return executeWithStats(client, taskType, userMessage, systemPromptOverride, conversationHistory, tools);
    }
    
    @Override
    public ChatResponse chat(String userMessage, 
            Optional<String> systemPromptOverride, 
            Optional<List<Map<String, Object>>> conversationHistory,
            Optional<List<Map<String, Object>>> tools) {
        
        // Only chat increments totalRequests; chatAs and the streaming methods leave it unchanged.
        totalRequests.incrementAndGet();
        
        // Extract history text for classification
        List<String> historyContext = extractHistoryText(conversationHistory);
        
        // Classify the task
        TaskClassifier.ClassificationResult classification = classifier.classifyWithConfidence(userMessage, historyContext);
        TaskType taskType = classification.taskType();
        
        // If confidence is low, use default client
        if (classification.confidence() < confidenceThreshold) {
            logger.debug("Low confidence ({}), using default client", classification.confidence());
            // Two thresholds apply in turn: the classifier returns its own default type below its
            // minimum (0.1 unless configured), then this router forces GENERAL below its threshold
            // (0.3 by default). A best score of 2.0 gives confidence 0.2, which passes the first
            // check but not the second, so the request goes to GENERAL's client.
            taskType = TaskType.GENERAL;
        }
        
        // The message is cut to 50 characters plus "..." for the log; a null message is logged as
        // is.
        logger.info("Routing to {} (confidence: {}): {}", 
            taskType, classification.confidence(), truncate(userMessage, 50));
        
        LLMClient client = getClientForTask(taskType);
        return executeWithStats(client, taskType, userMessage, systemPromptOverride, conversationHistory, tools);
    }
    
    /**
     * Counts the task and provider request before calling the client, then on success counts the
     * success and adds estimated tokens, or on an exception counts the failure for the same
     * provider key and rethrows it unchanged.
     */
    private ChatResponse executeWithStats(LLMClient client, TaskType taskType,
            String userMessage, Optional<String> systemPrompt,
            Optional<List<Map<String, Object>>> history,
            Optional<List<Map<String, Object>>> tools) {
        
        // Computed before any counter changes, so success and failure counts land under the same
        // key as the request.
        String providerKey = getProviderKey(client);
        requestsPerTask.get(taskType).incrementAndGet();
        requestsPerProvider.computeIfAbsent(providerKey, k -> new AtomicLong()).incrementAndGet();
        
        try {
            ChatResponse response = client.chat(userMessage, systemPrompt, history, tools);
            successfulRequests.incrementAndGet();
            
            // Estimate token usage
            int inputTokens = estimateTokens(userMessage, systemPrompt, history);
            // For example, a 400-character reply counts as 100 output tokens.
            int outputTokens = response.getContent().length() / 4; // Rough estimate: ~4 chars per token
            tokensPerTask.get(taskType).addAndGet(inputTokens + outputTokens);
            
            logger.debug("Task {} completed with {} (~{} tokens)", 
                taskType, providerKey, inputTokens + outputTokens);
            
            return response;
            
        } catch (Exception e) {
            failedRequests.incrementAndGet();
            failuresPerProvider.computeIfAbsent(providerKey, k -> new AtomicLong()).incrementAndGet();
            logger.error("Task {} failed with {}: {}", taskType, providerKey, e.getMessage());
            throw e;
        }
    }
    
    @Override
    public Stream<String> streamChat(String userMessage,
            Optional<String> systemPromptOverride,
            Optional<List<Map<String, Object>>> conversationHistory,
            Optional<List<Map<String, Object>>> tools) {
        
        // Uses the same classification and GENERAL fallback as chat but logs nothing, and only
        // requestsPerTask is counted, since the stream is returned before any of it is consumed.
        List<String> historyContext = extractHistoryText(conversationHistory);
        TaskClassifier.ClassificationResult classification = classifier.classifyWithConfidence(userMessage, historyContext);
        TaskType taskType = classification.taskType();
        
        if (classification.confidence() < confidenceThreshold) {
            taskType = TaskType.GENERAL;
        }
        
        LLMClient client = getClientForTask(taskType);
        requestsPerTask.get(taskType).incrementAndGet();
        
        // The client's stream is returned directly, so errors raised while it is read are never
        // seen by the failure counters.
        return client.streamChat(userMessage, systemPromptOverride, conversationHistory, tools);
    }
    
    @Override
    public Stream<ChatChunk> streamChatWithSpec(String userMessage,
            Optional<String> systemPromptOverride,
            Optional<List<Map<String, Object>>> conversationHistory,
            Optional<List<Map<String, Object>>> tools) {
        
        List<String> historyContext = extractHistoryText(conversationHistory);
        TaskClassifier.ClassificationResult classification = classifier.classifyWithConfidence(userMessage, historyContext);
        TaskType taskType = classification.taskType();
        
        if (classification.confidence() < confidenceThreshold) {
            taskType = TaskType.GENERAL;
        }
        
        LLMClient client = getClientForTask(taskType);
        requestsPerTask.get(taskType).incrementAndGet();
        
        return client.streamChatWithSpec(userMessage, systemPromptOverride, conversationHistory, tools);
    }
    
    @Override
    public List<LLMClient> getClients() {
        // The HashSet removes clients registered for several tasks, such as withCommonSetup's
        // reasoning client for MATH and REASONING, using their equals; the list follows hash
        // order, not task order.
        Set<LLMClient> uniqueClients = new HashSet<>(taskClients.values());
        uniqueClients.add(defaultClient);
        return new ArrayList<>(uniqueClients);
    }
    
    @Override
    public LLMClient getPrimaryClient() {
        return defaultClient;
    }
    
    @Override
    public Optional<LLMClient> selectByCapability(Predicate<LLMCapabilities> filter) {
        // Takes the first match in getClients' unordered list, so when several clients match,
        // which one is returned does not depend on task order.
        return getClients().stream()
                .filter(client -> filter.test(client.getCapabilities()))
                .findFirst();
    }
    
    @Override
    public String getModel() {
        // Model, temperature, max tokens and capabilities all describe only the default client.
        return defaultClient.getModel();
    }
    
    @Override
    public float getTemperature() {
        return defaultClient.getTemperature();
    }
    
    @Override
    public Optional<Integer> getMaxTokens() {
        return defaultClient.getMaxTokens();
    }
    
    @Override
    public LLMCapabilities getCapabilities() {
        return defaultClient.getCapabilities();
    }
    
    /**
     * Gets task-specific statistics.
     * 
     * @return Statistics per task type
     */
    public TaskRoutingStats getTaskStats() {
        // Each counter is read on its own, so under concurrent calls the copied values may come
        // from slightly different moments.
        Map<TaskType, Long> requests = new EnumMap<>(TaskType.class);
        Map<TaskType, Long> tokens = new EnumMap<>(TaskType.class);
        
        for (TaskType type : TaskType.values()) {
            requests.put(type, requestsPerTask.get(type).get());
            tokens.put(type, tokensPerTask.get(type).get());
        }
        
        // Calculate estimated cost savings
        double estimatedSavings = calculateEstimatedSavings(requests, tokens);
        
        return new TaskRoutingStats(requests, tokens, estimatedSavings, getStats());
    }
    
    @Override
    public LLMRouter.RoutingStats getStats() {
        Map<String, Long> requests = new ConcurrentHashMap<>();
        requestsPerProvider.forEach((k, v) -> requests.put(k, v.get()));
        Map<String, Long> failures = new ConcurrentHashMap<>();
        failuresPerProvider.forEach((k, v) -> failures.put(k, v.get()));
        
        return new LLMRouter.RoutingStats(
            totalRequests.get(),
            successfulRequests.get(),
            failedRequests.get(),
            requests,
            failures,
            Map.of()
        );
    }
    
    @Override
    public void resetStats() {
        // The counters are reset one after another, so a request finishing during the reset can
        // leave some counters nonzero.
        totalRequests.set(0);
        successfulRequests.set(0);
        failedRequests.set(0);
        requestsPerProvider.clear();
        failuresPerProvider.clear();
        // Per-task counters are zeroed, not removed, because the per-task maps must keep an entry
        // for every TaskType.
        requestsPerTask.values().forEach(v -> v.set(0));
        tokensPerTask.values().forEach(v -> v.set(0));
    }

    // Helper methods
    
    private List<String> extractHistoryText(Optional<List<Map<String, Object>>> history) {
        // Each message's "content" value becomes text through toString; a missing or null value
        // becomes "" and blank strings are dropped.
        return history.map(h -> h.stream()
                .map(m -> Objects.toString(m.getOrDefault("content", ""), ""))
                .filter(s -> !s.isBlank())
                .toList())
            .orElse(List.of());
    }
    
    private String getProviderKey(LLMClient client) {
        return client.getCapabilities().getProviderName() + "/" + client.getModel();
    }
    
    private int estimateTokens(String userMessage, Optional<String> systemPrompt, 
                               Optional<List<Map<String, Object>>> history) {
        // For example, a 120-character message, an 80-character system prompt and 200 characters
        // of history give 400 characters and an estimate of 100 tokens.
        int chars = userMessage.length();
        chars += systemPrompt.map(String::length).orElse(0);
        chars += history.map(h -> h.stream()
                .mapToInt(m -> Objects.toString(m.get("content"), "").length())
                .sum())
            .orElse(0);
        
        // Integer division truncates, so a 7-character input counts as 1 token.
        return chars / 4; // Rough estimate: ~4 chars per token
    }
    
    /**
     * The baseline prices every estimated token at 0.003 per 1K; the actual cost prices each
     * task's tokens at its client's input cost per 1K, or 0.003 if the client reports none. With
     * 10,000 CODING tokens at 0.001 and 5,000 GENERAL tokens with no cost, baseline is 0.045,
     * actual is 0.010 + 0.015 = 0.025, and savings are 0.02.
     */
    private double calculateEstimatedSavings(Map<TaskType, Long> requests, Map<TaskType, Long> tokens) {
        // Simplified calculation: baseline assumes every token is billed at the premium rate
        double premiumCostPer1K = 0.003;
        
        double totalTokens = tokens.values().stream().mapToLong(Long::longValue).sum();
        
        // What it would cost if everything used premium
        double baselineCost = (totalTokens / 1000) * premiumCostPer1K;
        
        // Actual cost with routing
        double actualCost = 0;
        for (Map.Entry<TaskType, Long> entry : tokens.entrySet()) {
            TaskType type = entry.getKey();
            long typeTokens = entry.getValue();
            LLMClient client = getClientForTask(type);
            // Output tokens are also priced at the input rate, since the token counters do not
            // separate them.
            double costPer1K = client.getCapabilities().getInputCostPer1KTokens()
                    .orElse(premiumCostPer1K);
            actualCost += (typeTokens / 1000.0) * costPer1K;
        }
        
        // Clamped at zero, so clients priced above 0.003 give no savings rather than a negative
        // value.
        return Math.max(0, baselineCost - actualCost);
    }
    
    private String truncate(String s, int maxLength) {
        if (s != null && s.length() > maxLength) {
            return s.substring(0, maxLength) + "...";
        }
        return s;
    }
    
    /**
     * Statistics for task-based routing including cost savings estimates.
     */
    public record TaskRoutingStats(
        Map<TaskType, Long> requestsPerTask,
        Map<TaskType, Long> tokensPerTask,
        double estimatedSavings,
        LLMRouter.RoutingStats routingStats
    ) {
        /** Returns the most commonly used task type */
        public Optional<TaskType> mostCommonTask() {
            // With the EnumMap from getTaskStats, which holds every type, the result is present
            // even when all counts are zero, and ties go to the earliest declared type because
            // Stream.max keeps the first of equal elements.
            return requestsPerTask.entrySet().stream()
                    .max(Comparator.comparingLong(Map.Entry::getValue))
                    .map(Map.Entry::getKey);
        }
        
        /** Returns task distribution as percentages */
        public Map<TaskType, Double> taskDistribution() {
            long total = requestsPerTask.values().stream().mapToLong(Long::longValue).sum();
            // Returning early avoids dividing by zero when no requests have been counted.
            if (total == 0) return Map.of();
            
            Map<TaskType, Double> distribution = new EnumMap<>(TaskType.class);
            for (Map.Entry<TaskType, Long> entry : requestsPerTask.entrySet()) {
                // For example, 3 requests out of 12 give 25.0.
                distribution.put(entry.getKey(), (entry.getValue() * 100.0) / total);
            }
            return distribution;
        }
    }
    
    /**
     * Builder for TaskBasedRouter.
     */
    public static class Builder {
        private final Map<TaskType, LLMClient> taskClients = new EnumMap<>(TaskType.class);
        private LLMClient defaultClient;
        private TaskClassifier classifier = TaskClassifier.defaultClassifier();
        /**
         * Compared against the classifier's confidence, which is its best score divided by 10 and
         * capped at 1.0.
         */
        private double confidenceThreshold = 0.3;
        
        /** Sets the client for a specific task type */
        public Builder forTask(TaskType type, LLMClient client) {
            // A later call for the same type replaces the earlier client.
            taskClients.put(type, client);
            return this;
        }
        
        /** Sets the default/fallback client */
        public Builder defaultClient(LLMClient client) {
            this.defaultClient = client;
            return this;
        }
        
        /** Sets a custom task classifier */
        public Builder classifier(TaskClassifier classifier) {
            this.classifier = classifier;
            return this;
        }
        
        /** Sets the confidence threshold for using task-specific clients */
        public Builder confidenceThreshold(double threshold) {
            this.confidenceThreshold = threshold;
            return this;
        }
        
        /**
         * Sets up a common configuration.
         * 
         * @param coding For coding
         * @param reasoning For math and reasoning
         * @param fast For fast and chat
         * @param general Default client for all other tasks
         */
        public Builder withCommonSetup(LLMClient coding, LLMClient reasoning, 
                                       LLMClient fast, LLMClient general) {
            // Overwrites any earlier forTask calls for these five types and the default client;
            // calls made afterwards win instead. CREATIVE, ANALYSIS, TRANSLATION, VISION and
            // GENERAL stay with the general client unless mapped separately.
            forTask(TaskType.CODING, coding);
            forTask(TaskType.MATH, reasoning);
            forTask(TaskType.REASONING, reasoning);
            
            forTask(TaskType.FAST, fast);
            forTask(TaskType.CHAT, fast);
            
            this.defaultClient = general;
            
            return this;
        }
        
        /** Builds the TaskBasedRouter */
        public TaskBasedRouter build() {
            // Only the default client is checked here; a null task client is rejected later by
            // Map.copyOf in the constructor.
            if (defaultClient == null) {
                throw new IllegalStateException("Default client must be set");
            }
            return new TaskBasedRouter(this);
        }
    }
}
