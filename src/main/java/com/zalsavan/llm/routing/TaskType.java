package com.zalsavan.llm.routing;

import java.util.Locale;
import java.util.Set;

/**
 * Types of tasks that can be routed to different LLM models/providers.
 * Used by {@link TaskClassifier} to categorize user messages,
 * and by {@link TaskBasedRouter} to select the model for each task.
 * 
 * @see TaskClassifier
 * @see TaskBasedRouter
 */
public enum TaskType {
    
    /** Code generation, debugging, refactoring, programming tasks */
    CODING("coding", Set.of(
        "code", "function", "class", "method", "debug", "refactor",
        "python", "java", "javascript", "typescript", "rust", "go",
        "implement", "fix bug", "write a program", "compile", "syntax",
        "algorithm", "data structure", "api", "endpoint", "unittest",
        "kod", "fonksiyon", "hata", "düzelt", "program yaz"
    )),
    
    /** Creative writing, storytelling, marketing copy */
    CREATIVE("creative", Set.of(
        "write a story", "poem", "creative", "fiction", "novel",
        "marketing", "slogan", "tagline", "blog post", "article",
        "imagine", "describe", "narrative", "character", "plot",
        "hikaye", "şiir", "yaratıcı", "kurgu", "roman"
    )),
    
    /** Mathematical calculations, equations, proofs */
    MATH("math", Set.of(
        "calculate", "solve", "equation", "math", "formula",
        "integral", "derivative", "algebra", "geometry", "statistics",
        "probability", "prove", "theorem", "optimization",
        "hesapla", "çöz", "denklem", "matematik", "formül"
    )),
    
    /** Data analysis, research, summarization */
    ANALYSIS("analysis", Set.of(
        "analyze", "summarize", "extract", "compare", "evaluate",
        "report", "insights", "trends", "patterns", "data",
        "csv", "json", "table", "chart", "metrics",
        "analiz", "özetle", "karşılaştır", "değerlendir"
    )),
    
    /** Language translation */
    TRANSLATION("translation", Set.of(
        "translate", "translation", "convert to", "in english", 
        "in turkish", "in german", "in french", "in spanish",
        "çevir", "çeviri", "ingilizce", "türkçe", "almanca"
    )),
    
    /** General conversation, Q&A, chat */
    CHAT("chat", Set.of(
        "hello", "hi", "hey", "what is", "who is", "explain",
        "tell me", "how does", "why", "when", "where",
        "merhaba", "selam", "nedir", "kimdir", "açıkla"
    )),
    
    /** Quick, simple queries */
    FAST("fast", Set.of(
        "quick", "fast", "simple", "brief", "short",
        "yes or no", "true or false", "one word",
        "hızlı", "kısa", "basit"
    )),
    
    /** Complex logical reasoning, multi-step problems */
    REASONING("reasoning", Set.of(
        "think step by step", "reason", "logic", "deduce", "infer",
        "conclusion", "argument", "premise", "why does", "how come",
        "explain the reasoning", "düşün", "mantık", "sonuç çıkar", "neden"
    )),
    
    /** Image/vision related tasks */
    VISION("vision", Set.of(
        "image", "picture", "photo", "screenshot", "diagram",
        "what do you see", "describe the image", "analyze the photo",
        "görsel", "resim", "fotoğraf", "ekran görüntüsü"
    )),
    
    /** Default/fallback type when classification is uncertain */
    GENERAL("general", Set.of());
    
    private final String id;
    /**
     * Keywords must be lowercase: only the text is lowercased, so an uppercase keyword never
     * matches. Set.of rejects duplicate elements, so repeating a keyword within one type fails
     * enum initialisation. GENERAL's empty set never matches, so GENERAL gains no keyword score.
     */
    private final Set<String> keywords;
    
    TaskType(String id, Set<String> keywords) {
        this.id = id;
        this.keywords = keywords;
    }
    
    public String getId() {
        return id;
    }
    
    public Set<String> getKeywords() {
        return keywords;
    }
    
    /**
     * Checks if any keyword matches the given text (case-insensitive).
     */
    public boolean matches(String text) {
        if (text == null || text.isEmpty()) return false;
        String lowerText = text.toLowerCase(Locale.ROOT);
        // This is a substring match, not a whole-word match. "hi" is found in "think" and "go" in
        // "good".
        return keywords.stream().anyMatch(lowerText::contains);
    }
    
    /**
     * Gets the number of keyword matches in the text.
     */
    public int matchScore(String text) {
        if (text == null || text.isEmpty()) return 0;
        String lowerText = text.toLowerCase(Locale.ROOT);
        // Counts distinct keywords, not occurrences, and overlapping keywords both count.
        // "javascript" scores 2, for both java and javascript.
        return (int) keywords.stream().filter(lowerText::contains).count();
    }
    
    /**
     * Gets task type by id.
     */
    public static TaskType fromId(String id) {
        // The comparison is exact and case-sensitive. A null or unknown id returns GENERAL rather
        // than throwing, and ids must stay unique because the first match wins.
        for (TaskType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return GENERAL;
    }
}
