package com.zalsavan.llm.errors;

/**
 * Maps Databricks errors to {@link LLMException} + {@link ProviderDetails}.
 *
 * <p>Uses the OpenAI-style parsing shared in
 * {@link AbstractOpenAICompatibleErrorMapper}.
 */
public class DatabricksProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {

    /**
     * Passes a lowercase id and the capitalised name used in messages.
     */
    public DatabricksProviderErrorMapper() {
        super("databricks", "Databricks");
    }
}
