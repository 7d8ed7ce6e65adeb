package com.zalsavan.llm;

import com.zalsavan.stubs.ProviderStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Test support: one provider stand-in per test JVM, and the settings that point clients at it. */
public final class StandIn {

    private static ProviderStandIn server;

    private StandIn() {}

    /** The stand-in's base URL, starting it on a free port the first time. */
    public static synchronized String url() {
        if (server == null) {
            try {
                server = ProviderStandIn.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server.url();
    }

    /** Points a provider at the stand-in: {@code <PREFIX>_BASE_URL = url + path} and a dummy key. */
    public static void point(String prefix, String path) {
        System.setProperty(prefix + "_BASE_URL", url() + path);
        System.setProperty(prefix + "_API_KEY", "stand-in-key");
    }
}
