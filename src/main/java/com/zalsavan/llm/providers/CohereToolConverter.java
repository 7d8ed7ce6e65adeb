/*
 * Walks a list of tool definitions and keeps the function-type entries that carry a function map.
 * For each kept entry it builds one map with a name, a description and parameter_definitions, in
 * input order. convertParameters flattens the properties and the required list into specs for each
 * parameter. translateType maps each JSON Schema type name to a Python-style name, falling back to
 * str.
 */
package com.zalsavan.llm.providers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts tool/function definitions from the structured-parameters schema used by the provider
 * clients (a map shaped like {@code {"type":"object","properties":{param: spec},"required":[...]}})
 * into Cohere's native {@code parameter_definitions} representation.
 *
 * <p>
 * Cohere's tool format differs from OpenAI's:
 * <ul>
 * <li>Parameters are described as a flat {@code parameter_definitions} map keyed by parameter name,
 * where each entry carries {@code description}, {@code type} (a Python-style type name), and
 * {@code required}</li>
 * <li>The type names use the Python vocabulary ({@code str}/{@code int}/
 * {@code float}/{@code bool}/{@code list}/{@code dict}) rather than JSON Schema's
 * {@code string}/{@code integer}/etc.</li>
 * </ul>
 * Any examples on a tool are folded into the tool's {@code description} by
 * {@link ToolExampleConverter#foldAllExamplesIntoDescription}.
 * </p>
 *
 * <p>
 * The result is a list of Cohere tool maps ready to be placed on the {@code tools} field of a
 * Cohere chat request. Only function-style tools are translated; non-function entries are skipped.
 */
public final class CohereToolConverter {

    private CohereToolConverter() {
        // static utility
    }

    /**
     * Converts a list of tool definitions into Cohere's native format.
     *
     * @param tools the tool definitions in structured-parameters schema
     * @return a list of Cohere tool maps (empty if input is null or empty)
     */
    public static List<Map<String, Object>> convertToCohereTools(List<Map<String, Object>> tools) {
        // A new list is returned on every call, so the caller may modify it; a null input yields
        // it empty.
        List<Map<String, Object>> cohereTools = new ArrayList<>();
        if (tools == null) {
            return cohereTools;
        }

        for (Map<String, Object> tool : tools) {
            // Entries whose type is not exactly "function", or whose function map is missing, are
            // skipped without error.
            if (!"function".equals(tool.get("type"))) {
                continue;
            }
            Map<String, Object> function = (Map<String, Object>) tool.get("function");
            if (function == null) {
                continue;
            }

            // LinkedHashMap keeps name, description and parameter_definitions in insertion order
            // when serialized.
            Map<String, Object> cohereTool = new LinkedHashMap<>();
            cohereTool.put("name", function.get("name"));

            // Fold examples into the description.
            List<Map<String, Object>> examples = (List<Map<String, Object>>) function.get("examples");
            String baseDescription = (String) function.get("description");
            cohereTool.put("description",
                    ToolExampleConverter.foldAllExamplesIntoDescription(baseDescription, examples));

            // Convert the structured-parameters map into a flat parameter_definitions map.
            cohereTool.put("parameter_definitions",
                    convertParameters((Map<String, Object>) function.get("parameters")));

            cohereTools.add(cohereTool);
        }
        return cohereTools;
    }

    /**
     * Converts the structured-parameters map into Cohere's flat {@code parameter_definitions}.
     * Returns an empty map when no parameters are defined.
     */
    private static Map<String, Object> convertParameters(Map<String, Object> parameters) {
        Map<String, Object> definitions = new LinkedHashMap<>();
        if (parameters == null) {
            return definitions;
        }
        Map<String, Object> properties = (Map<String, Object>) parameters.get("properties");
        // With no properties, or an empty properties map, parameter_definitions is sent as an
        // empty map rather than being left out.
        if (properties == null || properties.isEmpty()) {
            return definitions;
        }

        List<String> requiredList = (List<String>) parameters.get("required");
        // A missing required list means no parameter is required. Set.copyOf removes duplicate
        // names and throws NullPointerException if the list holds a null.
        Set<String> requiredSet = (requiredList == null) ? Set.of() : Set.copyOf(requiredList);

        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String paramName = entry.getKey();
            Map<String, Object> spec = (Map<String, Object>) entry.getValue();
            // A property whose spec is null is left out of the definitions.
            if (spec == null) {
                continue;
            }

            Map<String, Object> cohereSpec = new LinkedHashMap<>();
            String description = (String) spec.get("description");
            cohereSpec.put("description", description != null ? description : "");
            cohereSpec.put("type", translateType((String) spec.get("type")));
            // Example: properties {city: {type: string}} with required [city] yields city ->
            // {description: "", type: str, required: true}.
            cohereSpec.put("required", requiredSet.contains(paramName));

            definitions.put(paramName, cohereSpec);
        }
        return definitions;
    }

    /**
     * Translates JSON Schema type names to Cohere's Python-style type names.
     */
    private static String translateType(String jsonSchemaType) {
        // A missing type, like any name absent from the table below, becomes str.
        if (jsonSchemaType == null) {
            return "str";
        }
        return switch (jsonSchemaType) {
            case "string" -> "str";
            case "integer" -> "int";
            case "number" -> "float";
            case "boolean" -> "bool";
            case "array" -> "list";
            case "object" -> "dict";
            default -> "str";
        };
    }
}
