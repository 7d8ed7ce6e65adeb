/*
 * Reads the @RoleSpec annotation of a class into a plain RoleSpec value, copying the nested
 * @LLMSpec settings one to one. read is the entry point; RoleSpec is immutable and carries only
 * what the annotation held, with no defaults applied, so callers interpret the sentinel values the
 * getters document.
 */
package com.zalsavan.metadata;

import com.zalsavan.annotations.LLMSpec;

import java.util.Locale;

/**
 * Reads a class's {@link com.zalsavan.annotations.RoleSpec @RoleSpec} into {@link RoleSpec}
 * metadata.
 */
public final class RoleSpecReader {

    private RoleSpecReader() {}

    /**
     * The metadata of {@code clazz}, or null when it has no {@code @RoleSpec}.
     */
    public static RoleSpec read(Class<?> clazz) {
        // A class without the annotation gives null rather than an empty spec, so callers must
        // check for null before asking hasLlmSpec.
        com.zalsavan.annotations.RoleSpec annotation = clazz.getAnnotation(com.zalsavan.annotations.RoleSpec.class);
        if (annotation == null) {
            return null;
        }
        LLMSpec llm = annotation.llm();
        // hasLlmSpec is true only for a non-blank model. The provider is the enum constant's name
        // lower-cased with Locale.ROOT, so a constant named FOO becomes foo whatever the default
        // locale.
        return new RoleSpec(!llm.model().isBlank(), llm.provider().name().toLowerCase(Locale.ROOT),
                llm.model(), llm.temperature(), llm.maxTokens(), llm.topP(), llm.think(), llm.reasoning(),
                llm.reasoningBudgetTokens());
    }

    /**
     * A role's metadata: the LLM its {@code @LLMSpec} names. Without a
     * model, {@link #hasLlmSpec()} is false.
     */
    public static final class RoleSpec {
        /**
         * Derived only from the model being non-blank, so a spec with a provider but a blank model
         * still counts as having none.
         */
        private final boolean hasLlmSpec;
        private final String llmProvider;
        private final String llmModel;
        private final float llmTemperature;
        private final int llmMaxTokens;
        private final float llmTopP;
        private final LLMSpec.Think llmThink;
        private final LLMSpec.Reasoning llmReasoning;
        /**
         * Carried exactly as the annotation gives it; -1 is not replaced by any default here.
         */
        private final int llmReasoningBudgetTokens;

        public RoleSpec(boolean hasLlmSpec, String llmProvider, String llmModel,
                        float llmTemperature, int llmMaxTokens, float llmTopP, LLMSpec.Think llmThink,
                        LLMSpec.Reasoning llmReasoning, int llmReasoningBudgetTokens) {
            this.hasLlmSpec = hasLlmSpec;
            this.llmProvider = llmProvider;
            this.llmModel = llmModel;
            this.llmTemperature = llmTemperature;
            this.llmMaxTokens = llmMaxTokens;
            this.llmTopP = llmTopP;
            this.llmThink = llmThink;
            this.llmReasoning = llmReasoning;
            this.llmReasoningBudgetTokens = llmReasoningBudgetTokens;
        }

        public boolean hasLlmSpec() {
            return hasLlmSpec;
        }

        public String getLlmProvider() {
            return llmProvider;
        }

        public String getLlmModel() {
            return llmModel;
        }

        public float getLlmTemperature() {
            return llmTemperature;
        }

        /** 0 or less means the client's default. */
        public int getLlmMaxTokens() {
            return llmMaxTokens;
        }

        /** 1.0 means the provider's default. */
        public float getLlmTopP() {
            return llmTopP;
        }

        public LLMSpec.Think getLlmThink() {
            return llmThink;
        }

        public LLMSpec.Reasoning getLlmReasoning() {
            return llmReasoning;
        }

        /** -1 means unset. */
        public int getLlmReasoningBudgetTokens() {
            return llmReasoningBudgetTokens;
        }
    }
}
