package com.zalsavan.llm.routing;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classifies user messages into task types for model routing.
 * Uses keyword matching and heuristics.
 * 
 * <h3>Classification Strategy</h3>
 * <ol>
 *   <li>Pattern detection (code blocks, math symbols, etc.)</li>
 *   <li>Keyword matching with scoring</li>
 *   <li>Context awareness from conversation history</li>
 *   <li>Confidence scoring for uncertain classifications</li>
 * </ol>
 * 
 * @see TaskType
 * @see TaskBasedRouter
 */
public class TaskClassifier {
    
    private static final Logger logger = LoggerFactory.getLogger(TaskClassifier.class);
    
    // Patterns for detecting code
    private static final Pattern CODE_BLOCK_PATTERN = Pattern.compile(
        "```[a-z]*\\s*[\\s\\S]*```");
    /**
     * Matched in the original, case-sensitive text at line starts only, where code puts these
     * words, so prose such as "from the" or "let me" adds nothing to CODING.
     */
    private static final Pattern FUNCTION_PATTERN = Pattern.compile(
        "(?m)^\\s*(def |function |public |private |class |interface |import |from |const |let |var )");
    /**
     * The trailing \b rejects partial extensions. "main.py" matches, but "data.json" does not,
     * since "js" is followed by a letter.
     */
    private static final Pattern FILE_EXTENSION_PATTERN = Pattern.compile(
        "\\.(java|py|js|ts|go|rs|cpp|c|h|rb|php|swift|kt)\\b");
    
    // Patterns for math
    private static final Pattern MATH_EQUATION_PATTERN = Pattern.compile(
        "(\\d+\\s*[+\\-*/^]\\s*\\d+|=\\s*\\d+|\\d+\\s*=|[xy]\\s*[+\\-*/^=])");
    /**
     * Whole words only and case-sensitive, so "summary", "using" and "blog" add nothing to MATH.
     */
    private static final Pattern MATH_SYMBOL_PATTERN = Pattern.compile(
        "\\b(integral|sum|sqrt|pi|infinity|sin|cos|tan|log|ln|lim|dx|dy)\\b");
    
    // Patterns for vision (image references)
    private static final Pattern IMAGE_REFERENCE_PATTERN = Pattern.compile(
        "(this image|the picture|the photo|this screenshot|attached image|bu resim|bu görsel|bu fotoğraf|ekran görüntüsü)");
    
    // Custom keywords by task type
    private final Map<TaskType, Set<String>> customKeywords;
    private final Map<TaskType, List<Pattern>> customPatterns;
    private final TaskType defaultType;
    private final double minConfidenceThreshold;
    
    private TaskClassifier(Builder builder) {
        // Copied, so adding keywords or patterns to the same builder after build() leaves this
        // classifier unchanged.
        this.customKeywords = new EnumMap<>(builder.customKeywords);
        this.customKeywords.replaceAll((type, keywords) -> Set.copyOf(keywords));
        this.customPatterns = new EnumMap<>(builder.customPatterns);
        this.customPatterns.replaceAll((type, patterns) -> List.copyOf(patterns));
        this.defaultType = builder.defaultType;
        this.minConfidenceThreshold = builder.minConfidenceThreshold;
    }
    
    /**
     * Creates a classifier with default settings.
     */
    public static TaskClassifier defaultClassifier() {
        return new Builder().build();
    }
    
    /**
     * Creates a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Classifies a message and returns the task type.
     * 
     * @param message The user message to classify
     * @return The classified task type
     */
    public TaskType classify(String message) {
        return classifyWithConfidence(message).taskType();
    }
    
    /**
     * Classifies a message with conversation history context.
     * 
     * @param message The current message
     * @param history Previous conversation messages for context
     * @return The classified task type
     */
    public TaskType classify(String message, List<String> history) {
        return classifyWithConfidence(message, history).taskType();
    }
    
    /**
     * Classifies with confidence score.
     * 
     * @param message The message to classify
     * @return Classification result with task type and confidence
     */
    public ClassificationResult classifyWithConfidence(String message) {
        return classifyWithConfidence(message, List.of());
    }
    
    /**
     * Classifies with conversation history and confidence score.
     * 
     * @param message The current message
     * @param history Previous messages for context
     * @return Classification result with task type and confidence
     */
    public ClassificationResult classifyWithConfidence(String message, List<String> history) {
        // Null or blank input returns confidence 0.0, which is below any positive router
        // threshold.
        if (message == null || message.isBlank()) {
            return new ClassificationResult(defaultType, 0.0, "Empty message");
        }
        
        // Locale.ROOT keeps "I" mapping to "i" even under a Turkish default locale, so keywords
        // such as "hi" still match uppercase input.
        String lowerMessage = message.toLowerCase(Locale.ROOT);
        Map<TaskType, Double> scores = new EnumMap<>(TaskType.class);
        
        // Initialize scores
        for (TaskType type : TaskType.values()) {
            scores.put(type, 0.0);
        }
        
        // 1. Pattern detection
        detectPatterns(message, lowerMessage, scores);
        
        // 2. Keyword matching
        scoreKeywords(lowerMessage, scores);
        
        // 3. Custom keywords
        scoreCustomKeywords(lowerMessage, scores);
        
        // 4. History-based boost
        if (history != null && !history.isEmpty()) {
            boostFromHistory(history, scores);
        }
        
        // Find highest scoring type
        TaskType bestType = defaultType;
        double bestScore = 0.0;
        
        // Strict > keeps the first type reached on a tie, and EnumMap iterates in declaration
        // order, so CODING 6 against MATH 6 picks CODING. If every score is 0, defaultType is
        // kept.
        for (Map.Entry<TaskType, Double> entry : scores.entrySet()) {
            if (entry.getValue() > bestScore) {
                bestScore = entry.getValue();
                bestType = entry.getKey();
            }
        }
        
        // Normalize confidence (rough approximation)
        double confidence = Math.min(1.0, bestScore / 10.0);
        
        // If confidence is too low, use default
        if (confidence < minConfidenceThreshold) {
            logger.debug("Low confidence ({}) for '{}', using default type: {}", 
                confidence, truncate(message, 50), defaultType);
            return new ClassificationResult(defaultType, confidence, "Low confidence, using default");
        }
        
        logger.debug("Classified '{}' as {} with confidence {}", 
            truncate(message, 50), bestType, confidence);
        
        return new ClassificationResult(bestType, confidence, "Pattern and keyword match");
    }
    
    private void detectPatterns(String message, String lowerMessage, Map<TaskType, Double> scores) {
        // Code patterns
        if (CODE_BLOCK_PATTERN.matcher(message).find()) {
            scores.merge(TaskType.CODING, 8.0, Double::sum);
        }
        if (FUNCTION_PATTERN.matcher(message).find()) {
            scores.merge(TaskType.CODING, 6.0, Double::sum);
        }
        if (FILE_EXTENSION_PATTERN.matcher(lowerMessage).find()) {
            scores.merge(TaskType.CODING, 4.0, Double::sum);
        }
        
        // Math patterns
        if (MATH_EQUATION_PATTERN.matcher(message).find()) {
            scores.merge(TaskType.MATH, 6.0, Double::sum);
        }
        if (MATH_SYMBOL_PATTERN.matcher(message).find()) {
            scores.merge(TaskType.MATH, 8.0, Double::sum);
        }
        
        // Vision patterns
        if (IMAGE_REFERENCE_PATTERN.matcher(lowerMessage).find()) {
            scores.merge(TaskType.VISION, 10.0, Double::sum);
        }
        
        // Custom patterns
        for (Map.Entry<TaskType, List<Pattern>> entry : customPatterns.entrySet()) {
            for (Pattern pattern : entry.getValue()) {
                if (pattern.matcher(message).find()) {
                    // Custom patterns see the original case and add 5 each. A pattern added twice
                    // scores twice.
                    scores.merge(entry.getKey(), 5.0, Double::sum);
                }
            }
        }
    }
    
    private void scoreKeywords(String lowerMessage, Map<TaskType, Double> scores) {
        for (TaskType type : TaskType.values()) {
            int matchCount = type.matchScore(lowerMessage);
            if (matchCount > 0) {
                // More matches = higher confidence
                scores.merge(type, matchCount * 2.0, Double::sum);
            }
        }
    }
    
    private void scoreCustomKeywords(String lowerMessage, Map<TaskType, Double> scores) {
        for (Map.Entry<TaskType, Set<String>> entry : customKeywords.entrySet()) {
            for (String keyword : entry.getValue()) {
                if (lowerMessage.contains(keyword.toLowerCase(Locale.ROOT))) {
                    // Keywords keep their stored case and are lowercased on each call; each one
                    // found adds 3.
                    scores.merge(entry.getKey(), 3.0, Double::sum);
                }
            }
        }
    }
    
    private void boostFromHistory(List<String> history, Map<TaskType, Double> scores) {
        // Look at last few messages for context
        int lookback = Math.min(3, history.size());
        for (int i = history.size() - lookback; i < history.size(); i++) {
            String historyMessage = history.get(i).toLowerCase(Locale.ROOT);
            
            // Look for task-related keywords in history
            for (TaskType type : TaskType.values()) {
                if (type.matches(historyMessage)) {
                    scores.merge(type, 1.5, Double::sum); // Lower weight for history
                }
            }
        }
    }
    
    private String truncate(String s, int maxLength) {
        if (s != null && s.length() > maxLength) {
            return s.substring(0, maxLength) + "...";
        }
        return s;
    }
    
    /**
     * Result of a classification operation.
     */
    public record ClassificationResult(TaskType taskType, double confidence, String reason) {
        /** Returns true if the classification is confident above the given threshold */
        public boolean isConfident(double threshold) {
            // Inclusive, matching the strict < used for the fallback in classifyWithConfidence, so
            // a confidence equal to the threshold counts as confident.
            return confidence >= threshold;
        }
    }
    
    /**
     * Builder for TaskClassifier.
     */
    public static class Builder {
        private final Map<TaskType, Set<String>> customKeywords = new EnumMap<>(TaskType.class);
        private final Map<TaskType, List<Pattern>> customPatterns = new EnumMap<>(TaskType.class);
        private TaskType defaultType = TaskType.GENERAL;
        private double minConfidenceThreshold = 0.1;
        
        /** Adds custom keywords for a task type */
        public Builder addKeywords(TaskType type, Set<String> keywords) {
            // Merged with any keywords already added for the type; duplicates collapse.
            customKeywords.computeIfAbsent(type, k -> new HashSet<>()).addAll(keywords);
            return this;
        }
        
        /** Adds a custom regex pattern for a task type */
        public Builder addPattern(TaskType type, Pattern pattern) {
            customPatterns.computeIfAbsent(type, k -> new ArrayList<>()).add(pattern);
            return this;
        }
        
        /** Sets the default task type for unclassifiable messages */
        public Builder setDefaultType(TaskType type) {
            this.defaultType = type;
            return this;
        }
        
        /** Sets the minimum confidence threshold (0.0-1.0) */
        public Builder setMinConfidenceThreshold(double threshold) {
            // Not range-checked. Confidence is capped at 1.0, so a threshold above 1.0 sends every
            // message to defaultType.
            this.minConfidenceThreshold = threshold;
            return this;
        }
        
        /** Builds the TaskClassifier */
        public TaskClassifier build() {
            return new TaskClassifier(this);
        }
    }
}
