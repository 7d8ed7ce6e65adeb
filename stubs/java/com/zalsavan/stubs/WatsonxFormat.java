package com.zalsavan.stubs;

/** STAND-IN: placeholder until this format is written. */
final class WatsonxFormat {
    static void token(ProviderStandIn.Call call) throws Exception {
        call.json(501, java.util.Map.of("error", "not written yet"));
    }
    static void chat(ProviderStandIn.Call call) throws Exception {
        call.json(501, java.util.Map.of("error", "not written yet"));
    }
}
