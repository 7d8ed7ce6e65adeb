package com.zalsavan.utils;

import java.time.Duration;

import okhttp3.OkHttpClient;

/**
 * Hands out the one OkHttp client the LLM clients share, so they share its connection pool.
 * Its call, connect, read and write timeouts are 60 seconds each; clients that need other
 * limits derive their own with {@code newBuilder()}.
 */
public final class HttpClientFactory {

    private static final Duration LLM_TIMEOUT = Duration.ofSeconds(60);

    private static final OkHttpClient LLM_CLIENT = new OkHttpClient.Builder()
            .callTimeout(LLM_TIMEOUT)
            .connectTimeout(LLM_TIMEOUT)
            .readTimeout(LLM_TIMEOUT)
            .writeTimeout(LLM_TIMEOUT)
            .build();

    private HttpClientFactory() {}

    public static OkHttpClient getLLMClient() {
        return LLM_CLIENT;
    }
}
