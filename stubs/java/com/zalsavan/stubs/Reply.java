package com.zalsavan.stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN: what the stand-in answers to a {@link Conversation}, computed from it.
 *
 * <ul>
 *   <li>a tool result in the history gets a text reply that quotes it;</li>
 *   <li>offered tools, one of whose names the user message contains, get a call to that tool
 *       with {@code {"query": <user message>}};</li>
 *   <li>a JSON request gets a JSON object: the schema's properties filled from the user
 *       message's words when a schema is given, else {@code {"reply": <user message>}};</li>
 *   <li>anything else is echoed: {@code You said: <user message>}, plus the number of images.</li>
 * </ul>
 * Token counts are the words of every text in the request and of the reply.
 */
record Reply(String text, String toolName, Map<String, Object> toolArguments, int inputTokens, int outputTokens) {

    private static final Pattern FAIL_MODEL = Pattern.compile("fail-(\\d{3})");

    /** The HTTP status a model named {@code fail-NNN} asks for, or 0 for any other model. */
    static int failureStatus(String model) {
        Matcher m = model == null ? null : FAIL_MODEL.matcher(model);
        return m != null && m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    static Reply to(Conversation c) {
        String user = c.userText() == null ? "" : c.userText();
        String text = null;
        String tool = null;
        Map<String, Object> arguments = null;
        if (c.toolResult() != null) {
            text = "The tool answered: " + c.toolResult();
        } else if ((tool = namedTool(c.toolNames(), user)) != null) {
            arguments = new LinkedHashMap<>(Map.of("query", user));
        } else if (c.json()) {
            text = jsonReply(c.jsonSchema(), user);
        } else {
            text = "You said: " + user + (c.images() > 0 ? " (with " + c.images() + " image(s))" : "");
        }
        int input = 0;
        for (String t : c.texts()) {
            input += words(t);
        }
        int output = text != null ? words(text) : words(tool) + words(user);
        return new Reply(text, tool, arguments, input, output);
    }

    /** The reply text in several pieces (one per word, spaces kept) for streaming. */
    List<String> pieces() {
        List<String> pieces = new ArrayList<>();
        Matcher m = Pattern.compile("\\S+\\s*").matcher(text == null ? "" : text);
        while (m.find()) {
            pieces.add(m.group());
        }
        return pieces;
    }

    boolean isToolCall() {
        return toolName != null;
    }

    /** The tool arguments as JSON text. */
    String argumentsJson() {
        try {
            return ProviderStandIn.JSON.writeValueAsString(toolArguments);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int words(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        return text.trim().split("\\s+").length;
    }

    private static String namedTool(List<String> toolNames, String user) {
        String lower = user.toLowerCase(Locale.ROOT);
        for (String name : toolNames) {
            if (name != null && lower.contains(name.toLowerCase(Locale.ROOT))) {
                return name;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static String jsonReply(Map<String, Object> schema, String user) {
        Object value = schema != null ? fill(schema, user.split("\\s+"), new int[1], user) : Map.of("reply", user);
        try {
            return ProviderStandIn.JSON.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A value of the schema's type: strings take the next word of the user message. */
    @SuppressWarnings("unchecked")
    private static Object fill(Map<String, Object> schema, String[] words, int[] next, String user) {
        Object type = schema.get("type");
        if (schema.get("enum") instanceof List<?> values && !values.isEmpty()) {
            return values.get(0);
        }
        if ("object".equals(type) || schema.get("properties") instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            if (schema.get("properties") instanceof Map<?, ?> properties) {
                properties.forEach((name, sub) -> out.put(String.valueOf(name),
                        sub instanceof Map ? fill((Map<String, Object>) sub, words, next, user) : null));
            }
            return out;
        }
        if ("array".equals(type)) {
            Object items = schema.get("items");
            return List.of(items instanceof Map ? fill((Map<String, Object>) items, words, next, user) : user);
        }
        if ("integer".equals(type) || "number".equals(type)) {
            return words.length;
        }
        if ("boolean".equals(type)) {
            return true;
        }
        return words.length == 0 ? "" : words[next[0]++ % words.length];
    }
}
