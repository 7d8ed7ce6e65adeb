/*
 * Converts tool example maps, which use the keys negative, input, output, description and why_bad,
 * into forms a provider can send. Positive examples can become parsed input objects, or all
 * examples can be folded as text into a tool's description under EXAMPLES: and AVOID: headers.
 * foldExamplesIntoDescriptionAndStrip applies the full fold to each function tool and removes its
 * examples key, writing to copies instead of the caller's maps. All entry points are static, share
 * one ObjectMapper, and return either the base description or an unmodifiable list.
 */
package com.zalsavan.llm.providers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ToolExampleConverter {

    private static final Logger logger = LoggerFactory.getLogger(ToolExampleConverter.class);
    /**
     * Shared by every call and used only to parse input strings.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> MAP_TYPE =
            new TypeReference<>() { };

    private ToolExampleConverter() {
    }

    /**
     * Keeps positive examples whose input is a non-blank string that parses as a JSON object.
     * [{input:"{\"q\":1}"}, {negative:true}, {input:"oops"}] gives [{q:1}], and the parse failure
     * is logged at warn. Only Boolean.TRUE counts as negative; the string "true" does not.
     */
    static List<Map<String, Object>> toInputExamples(List<Map<String, Object>> examples) {
        if (examples == null || examples.isEmpty()) {
            return List.of();
        }
        List<Map<String, Object>> out = new ArrayList<>(examples.size());
        for (Map<String, Object> example : examples) {
            if (Boolean.TRUE.equals(example.get("negative"))) {
                continue;
            }
            Object input = example.get("input");
            if (!(input instanceof String inputJson) || inputJson.isBlank()) {
                continue;
            }
            try {
                out.add(MAPPER.readValue(inputJson, MAP_TYPE));
            } catch (JsonProcessingException e) {
                logger.warn("Skipping @ToolExample with unparseable input JSON: {}",
                        inputJson, e);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Only negative examples contribute. If none of them produce a bullet, the description is
     * returned unchanged, with null turned into "".
     */
    static String foldNegativeExamplesIntoDescription(String description,
                                                      List<Map<String, Object>> examples) {
        String base = Objects.requireNonNullElse(description, "");
        if (examples == null || examples.isEmpty()) {
            return base;
        }
        StringBuilder avoid = new StringBuilder();
        for (Map<String, Object> example : examples) {
            if (!Boolean.TRUE.equals(example.get("negative"))) {
                continue;
            }
            appendNegativeBullet(avoid, example);
        }
        return appendSection(base, "AVOID:", avoid);
    }

    /**
     * Description "Search", a positive {description:"find x", input:"{}", output:"3 hits"} and a
     * negative {description:"empty", why_bad:"no results"} give "Search\n\nEXAMPLES:\n- find x:
     * input {} → 3 hits\n\nAVOID:\n- empty\n  Reason: no results".
     */
    static String foldAllExamplesIntoDescription(String description,
                                                 List<Map<String, Object>> examples) {
        String base = Objects.requireNonNullElse(description, "");
        if (examples == null || examples.isEmpty()) {
            return base;
        }
        StringBuilder positives = new StringBuilder();
        StringBuilder negatives = new StringBuilder();
        for (Map<String, Object> example : examples) {
            if (Boolean.TRUE.equals(example.get("negative"))) {
                appendNegativeBullet(negatives, example);
            } else {
                appendPositiveBullet(positives, example);
            }
        }
        String withPositives = appendSection(base, "EXAMPLES:", positives);
        // AVOID is appended after EXAMPLES, so it follows the positives when both are present.
        return appendSection(withPositives, "AVOID:", negatives);
    }

    /**
     * A tool that is not of type "function", has no function map, or has no examples is passed
     * through as the same instance. Any other tool gets shallow copies of the tool and function
     * maps, with the description replaced and the examples removed.
     */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> foldExamplesIntoDescriptionAndStrip(
            List<Map<String, Object>> tools) {
        if (tools == null || tools.isEmpty()) {
            return List.of();
        }
        List<Map<String, Object>> out = new ArrayList<>(tools.size());
        for (Map<String, Object> tool : tools) {
            if (!"function".equals(tool.get("type"))) {
                out.add(tool);
                continue;
            }
            Map<String, Object> function = (Map<String, Object>) tool.get("function");
            if (function == null) {
                out.add(tool);
                continue;
            }
            List<Map<String, Object>> examples =
                    (List<Map<String, Object>>) function.get("examples");
            if (examples == null || examples.isEmpty()) {
                out.add(tool);
                continue;
            }
            // A missing description folds as ""; a non-string value throws ClassCastException.
            String baseDescription = (String) function.get("description");
            String foldedDescription =
                    foldAllExamplesIntoDescription(baseDescription, examples);
            Map<String, Object> newFunction = new HashMap<>(function);
            newFunction.put("description", foldedDescription);
            newFunction.remove("examples");
            Map<String, Object> newTool = new HashMap<>(tool);
            newTool.put("function", newFunction);
            out.add(newTool);
        }
        return List.copyOf(out);
    }


    /**
     * Writes nothing when both the description and why_bad are blank. When only why_bad is
     * present, the bullet begins directly with "Reason:".
     */
    private static void appendNegativeBullet(StringBuilder buf, Map<String, Object> example) {
        String description = stringOrEmpty(example.get("description"));
        String whyBad = stringOrEmpty(example.get("why_bad"));
        if (description.isBlank() && whyBad.isBlank()) {
            return;
        }
        buf.append("\n- ");
        if (!description.isBlank()) {
            buf.append(description);
        }
        if (!whyBad.isBlank()) {
            buf.append(description.isBlank() ? "" : "\n  ")
                    .append("Reason: ")
                    .append(whyBad);
        }
    }

    /**
     * Joins the non-blank parts as "desc: input X → Y". Without a description this becomes "input
     * X → Y", and with only an output it is just "- Y".
     */
    private static void appendPositiveBullet(StringBuilder buf, Map<String, Object> example) {
        String description = stringOrEmpty(example.get("description"));
        String input = stringOrEmpty(example.get("input"));
        String output = stringOrEmpty(example.get("output"));
        if (description.isBlank() && input.isBlank() && output.isBlank()) {
            return;
        }
        buf.append("\n- ");
        boolean wrote = false;
        if (!description.isBlank()) {
            buf.append(description);
            wrote = true;
        }
        if (!input.isBlank()) {
            if (wrote) {
                buf.append(": ");
            }
            buf.append("input ").append(input);
            wrote = true;
        }
        if (!output.isBlank()) {
            if (wrote) {
                buf.append(" \u2192 ");
            }
            buf.append(output);
        }
    }

    /**
     * An empty body leaves the base untouched. A blank base drops the blank-line separator, so the
     * result begins with the header; each bullet already starts with "\n- ".
     */
    private static String appendSection(String base, String header, StringBuilder body) {
        if (body.length() == 0) {
            return base;
        }
        String prefix = base.isBlank() ? "" : base + "\n\n";
        return prefix + header + body;
    }

    /**
     * Values that are not strings, such as numbers or maps, are treated as absent and left out of
     * the bullets.
     */
    private static String stringOrEmpty(Object value) {
        return value instanceof String s ? s : "";
    }
}
