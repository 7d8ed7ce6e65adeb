package com.zalsavan.llm.errors;

/**
 * Mapper for Alibaba Cloud Qwen (DashScope), using the OpenAI-compatible
 * error handling.
 */
public class QwenCloudProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {
    /**
     * Public no-argument constructor, which ServiceLoader needs to instantiate this provider.
     */
    public QwenCloudProviderErrorMapper() { super("dashscope", "DashScope"); }
}
