package com.zalsavan.llm.errors;

/**
 * Mapper for Tencent Hunyuan, using the OpenAI-compatible error handling.
 */
public class TencentHunyuanProviderErrorMapper extends AbstractOpenAICompatibleErrorMapper {
    /**
     * Public no-argument constructor, which ServiceLoader needs to instantiate this provider.
     */
    public TencentHunyuanProviderErrorMapper() { super("hunyuan", "Hunyuan"); }
}
