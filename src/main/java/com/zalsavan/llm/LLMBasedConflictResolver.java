/*
 * Picks one desire from a list of conflicting desires by asking an LLM client to name it by
 * number. It falls back to another resolver when the call fails or the reply can't be mapped to a
 * list position. resolve handles empty and single-element lists without the client, builds a
 * prompt that numbers the desires from 1, and sends it with the fixed system prompt. parseResponse
 * then turns the first positive integer in the reply into a zero-based index. The nested Builder
 * collects the client, context and fallback, then calls the three-argument constructor.
 */
package com.zalsavan.llm;

import com.zalsavan.models.agent.Desire;
import com.zalsavan.models.agent.DesireConflictResolver;

import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LLM-based desire conflict resolver.
 * <p>
 * Uses an LLM to intelligently decide which desire/goal should
 * take priority when multiple desires conflict. The LLM considers:
 * <ul>
 *   <li>Long-term vs short-term impact</li>
 *   <li>Alignment with core objectives</li>
 *   <li>Potential consequences of each choice</li>
 *   <li>Trade-offs between options</li>
 * </ul>
 * </p>
 *
 * @see DesireConflictResolver
 * @see LLMClient
 */
public class LLMBasedConflictResolver implements DesireConflictResolver {
    private static final Logger log = LoggerFactory.getLogger(LLMBasedConflictResolver.class);
    /**
     * The request for a bare number is what parseResponse depends on, though a longer reply still
     * works if the first positive integer in it is the chosen position.
     */
    private static final String SYSTEM_PROMPT = """
            You are an AI agent decision system. Your task is to resolve conflicts between
            competing desires/goals that an agent has.

            Analyze the given desires and select the one that should take precedence.
            Consider:
            1. Long-term vs short-term impact
            2. Alignment with core objectives
            3. Potential consequences of each choice
            4. Trade-offs between options

            Respond with ONLY the number of the selected desire (e.g., "1" or "2").
            Do not include any explanation in your response.
            """;
    private final LLMClient llm;
    private final String additionalContext;
    private final DesireConflictResolver fallbackStrategy;

    /**
     * Create an LLM-based conflict resolver.
     *
     * @param llm The LLM client to use for decisions
     */
    public LLMBasedConflictResolver(LLMClient llm) {
        this(llm, null, FIRST_WINS);
    }

    /**
     * Create an LLM-based conflict resolver with additional context.
     *
     * @param llm               The LLM client to use
     * @param additionalContext Additional context about the agent/scenario
     * @param fallbackStrategy  Strategy to use if LLM fails
     */
    public LLMBasedConflictResolver(LLMClient llm, String additionalContext,
                                     DesireConflictResolver fallbackStrategy) {
        if (llm == null) {
            throw new IllegalArgumentException("LLM client cannot be null");
        }
        this.llm = llm;
        this.additionalContext = additionalContext;
        // A null fallback becomes FIRST_WINS, so resolve can always delegate to fallbackStrategy
        // without a null check.
        this.fallbackStrategy = fallbackStrategy != null ? fallbackStrategy : FIRST_WINS;
    }

    @Override
    public Optional<Desire> resolve(List<Desire> conflicting) {
        if (conflicting == null || conflicting.isEmpty()) {
            return Optional.empty();
        }
        // A single desire wins without a call to the LLM.
        if (conflicting.size() == 1) {
            return Optional.of(conflicting.get(0));
        }
        try {
            String prompt = buildPrompt(conflicting);
            ChatResponse chatResponse = llm.chat(prompt, SYSTEM_PROMPT);
            String response = chatResponse.getContent();
            int selectedIndex = parseResponse(response, conflicting.size());
            // parseResponse returns -1 for any unusable reply, so this check fails and control
            // drops to the fallback below.
            if (selectedIndex >= 0 && selectedIndex < conflicting.size()) {
                Desire selected = conflicting.get(selectedIndex);
                log.debug("LLM selected desire {}: {}", selectedIndex + 1, selected.objective());
                return Optional.of(selected);
            }
        } catch (Exception e) {
            // Any exception from prompt building, the chat call or reading the content is logged
            // by message only, and the fallback decides instead.
            log.warn("LLM-based resolution failed, using fallback strategy: {}", e.getMessage());
        }
        return fallbackStrategy.resolve(conflicting);
    }

    private String buildPrompt(List<Desire> conflicting) {
        StringBuilder sb = new StringBuilder();
        if (additionalContext != null && !additionalContext.isBlank()) {
            sb.append("Agent Context: ").append(additionalContext).append("\n\n");
        }
        // Only the first desire's priority is printed as the shared level, so callers are expected
        // to pass desires of one priority.
        sb.append("The following desires are in conflict (same priority level: ")
          .append(conflicting.get(0).priority()).append("):\n\n");
        for (int i = 0; i < conflicting.size(); i++) {
            var d = conflicting.get(i);
            sb.append(i + 1).append(". ").append(d.objective());
            // The rationale line is written only when the rationale is non-empty, keeping each
            // entry to its number and objective otherwise.
            if (!d.rationale().isEmpty()) {
                sb.append("\n   Rationale: ").append(d.rationale());
            }
            sb.append("\n\n");
        }
        sb.append("Which desire should take precedence? Respond with only the number.");
        return sb.toString();
    }

    private int parseResponse(String response, int maxIndex) {
        if (response == null || response.isBlank()) {
            return -1;
        }
        // Requiring a leading 1–9 skips zero and zero-padded numbers. For example, "Desire 2 is
        // better" yields 2 and index 1, while "10" with three desires gives index 9, which is out
        // of range and returns -1.
        Pattern pattern = Pattern.compile("\\b([1-9]\\d*)\\b");
        Matcher matcher = pattern.matcher(response.trim());
        if (matcher.find()) {
            try {
                // The reply is 1-based, as numbered in buildPrompt, so subtracting 1 gives the
                // list index.
                int index = Integer.parseInt(matcher.group(1)) - 1;
                if (index < 0 || index >= maxIndex) {
                    return -1;
                }
                return index;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Create a builder for LLM-based conflict resolver.
     *
     * @return New builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private LLMClient llm;
        private String context;
        /**
         * FIRST_WINS is the default when fallbackStrategy is never called; passing null later is
         * also turned into FIRST_WINS by the constructor.
         */
        private DesireConflictResolver fallback = FIRST_WINS;

        public Builder llm(LLMClient llm) {
            this.llm = llm;
            return this;
        }

        public Builder context(String context) {
            this.context = context;
            return this;
        }

        public Builder fallbackStrategy(DesireConflictResolver fallback) {
            this.fallback = fallback;
            return this;
        }

        public LLMBasedConflictResolver build() {
            // A missing client is reported here as IllegalStateException, before the constructor's
            // own IllegalArgumentException check could run.
            if (llm == null) {
                throw new IllegalStateException("LLM client must be set");
            }
            return new LLMBasedConflictResolver(llm, context, fallback);
        }
    }
}
