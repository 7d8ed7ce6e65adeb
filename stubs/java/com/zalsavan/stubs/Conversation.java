package com.zalsavan.stubs;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN: the provider-neutral view of one chat request that {@link Reply} answers.
 *
 * @param model      the model asked for
 * @param userText   the last user message's text, without any JSON instruction appended to it
 * @param texts      every text of the request (system, history, user), for counting tokens
 * @param toolNames  the names of the tools offered
 * @param toolResult the last tool result in the history, or null
 * @param json       whether a JSON reply was asked for, by a response format or by an instruction
 * @param jsonSchema the schema the JSON reply must follow, or null
 * @param images     how many images the user message holds
 */
record Conversation(String model, String userText, List<String> texts, List<String> toolNames,
                    String toolResult, boolean json, Map<String, Object> jsonSchema, int images) {

    private static final String INSTRUCTION = "respond with valid json";

    /**
     * Builds the view, also reading a plain-language JSON instruction ("Respond with valid JSON
     * ... schema:" followed by the schema) from the user message or the system prompt.
     */
    static Conversation read(String model, String system, List<String> historyTexts, String userText,
                             List<String> toolNames, String toolResult, boolean jsonFormat,
                             Map<String, Object> schema, int images) {
        List<String> texts = new ArrayList<>();
        if (system != null) {
            texts.add(system);
        }
        texts.addAll(historyTexts);
        String user = userText == null ? "" : userText;
        texts.add(user);
        boolean json = jsonFormat;
        for (String text : new String[] {user, system}) {
            int at = text == null ? -1 : text.toLowerCase(Locale.ROOT).indexOf(INSTRUCTION);
            if (at < 0) {
                continue;
            }
            json = true;
            if (schema == null) {
                schema = schemaAfter(text);
            }
            if (text == user) {
                user = user.substring(0, at).trim();
            }
        }
        return new Conversation(model, user, texts, toolNames, toolResult, json, schema, images);
    }

    /** The JSON object that follows "schema:" in an instruction, or null. */
    private static Map<String, Object> schemaAfter(String text) {
        int marker = text.indexOf("schema:");
        int start = marker < 0 ? -1 : text.indexOf('{', marker);
        int end = text.lastIndexOf('}');
        if (start < 0 || end < start) {
            return null;
        }
        try {
            return ProviderStandIn.JSON.readValue(text.substring(start, end + 1),
                    new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            return null;
        }
    }
}
