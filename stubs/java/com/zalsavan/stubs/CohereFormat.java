package com.zalsavan.stubs;

/** STAND-IN: placeholder until this format is written. */
final class CohereFormat {
    static void chat(ProviderStandIn.Call call) throws Exception {
        call.json(501, java.util.Map.of("error", "not written yet"));
    }
}
