package com.zalsavan.llm.providers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers to convert internal OpenAI-format tool definitions to Anthropic's tool schema.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li>Fold negative examples into description</li>
 *   <li>Map OpenAI "parameters" key to Anthropic "input_schema"</li>
 *   <li>Pass {@code input_examples} array for positive examples</li>
 *   <li>Pass tools that are not of type "function" (Anthropic's own tools) through unchanged</li>
 * </ul>
 */
public final class AnthropicToolConverter {

    private AnthropicToolConverter() {
        // Utility class
    }

    /**
     * Converts OpenAI-format tool definitions to Anthropic format.
     *
     * <p>Conversions:</p>
     * <ul>
     *   <li>Maps "parameters" to "input_schema"</li>
     *   <li>Passes "input_examples" for positive examples</li>
     *   <li>Folds negative examples into description</li>
     * </ul>
     *
     * @param tools List of OpenAI-format tools
     * @return List of Anthropic-format tools
     */
    public static List<Map<String, Object>> convertToClaudeTools(List<Map<String, Object>> tools) {
        var claudeTools = new ArrayList<Map<String, Object>>();
        // A null input gives an empty mutable list rather than null.
        if (tools == null) {
            return claudeTools;
        }

        for (Map<String, Object> tool : tools) {
            // The type must be a String, or the cast throws ClassCastException.
            var type = (String) tool.get("type");
            // Only function tools are converted; everything else is already in Anthropic's format
            // (web search, code execution, deferred tools) and passes through unchanged.
            if (!"function".equals(type)) {
                claudeTools.add(tool);
                continue;
            }
            Map<String, Object> function = (Map<String, Object>) tool.get("function");
            // A function-type entry without a nested "function" map is skipped silently.
            if (function == null) {
                continue;
            }
            Map<String, Object> claudeTool = new HashMap<>();
            // The name is copied as is and may be null.
            claudeTool.put("name", function.get("name"));

            // Fold negative examples into description; the remaining examples are
            // forwarded as input_examples — see ToolExampleConverter.toInputExamples.
            var examples = (List<Map<String, Object>>) function.get("examples");
            var baseDescription = (String) function.get("description");
            var enhancedDescription = ToolExampleConverter.foldNegativeExamplesIntoDescription(baseDescription, examples);
            claudeTool.put("description", enhancedDescription);
            // Anthropic uses "input_schema" for OpenAI's "parameters"
            claudeTool.put("input_schema", function.get("parameters"));

            // input_examples is left out when no positive examples remain.
            var inputExamples = ToolExampleConverter.toInputExamples(examples);
            if (!inputExamples.isEmpty()) {
                claudeTool.put("input_examples", inputExamples);
            }

            // Forward cache_control if present
            var cacheControl = tool.get("cache_control");
            // cache_control is read from the outer tool map, not from the nested function map.
            if (cacheControl != null) {
                claudeTool.put("cache_control", cacheControl);
            }
            claudeTools.add(claudeTool);
        }
        return claudeTools;
    }
}
