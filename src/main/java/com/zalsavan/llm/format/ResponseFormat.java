package com.zalsavan.llm.format;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Represents the desired response format for LLM interactions.
 *
 * <p>This class supports multiple output formats:
 * <ul>
 *   <li><b>TEXT</b> - Default plain text response (no constraints)</li>
 *   <li><b>JSON_OBJECT</b> - Ensures output is valid JSON (soft constraint)</li>
 *   <li><b>JSON_SCHEMA</b> - Enforces specific JSON schema (hard constraint)</li>
 * </ul>
 *
 * <p>Example usage:
 * <pre>{@code
 * // Simple JSON mode
 * ResponseFormat format = ResponseFormat.jsonObject();
 *
 * // Typed JSON with schema
 * Map<String, Object> schema = SchemaGenerator.generateSchema(UserData.class);
 * ResponseFormat format = ResponseFormat.jsonSchema("user_data", schema);
 * }</pre>
 *
 */
public class ResponseFormat {

    /**
     * The type of response format.
     */
    public enum Type {
        /** Plain text response - default behavior */
        TEXT("text"),

        /** JSON object mode - response must be valid JSON */
        JSON_OBJECT("json_object"),

        /** JSON schema mode - response must match specific schema */
        JSON_SCHEMA("json_schema");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final Type type;
    /**
     * schemaName and schema are non-null only for JSON_SCHEMA instances built by the factories.
     */
    private final String schemaName;
    private final Map<String, Object> schema;
    private final boolean strict;

    /**
     * Private constructor - use static factory methods.
     */
    private ResponseFormat(Type type, String schemaName,
                          Map<String, Object> schema, boolean strict) {
        this.type = Objects.requireNonNull(type, "type cannot be null");
        this.schemaName = schemaName;
        // Map.copyOf makes an unmodifiable copy and throws NullPointerException on null keys or
        // values. Nested maps are shared, not copied.
        this.schema = schema != null ? Map.copyOf(schema) : null;
        this.strict = strict;
    }

    /**
     * Creates a TEXT response format (default behavior).
     *
     * @return a ResponseFormat for plain text responses
     */
    public static ResponseFormat text() {
        // strict is false for non-schema types, and only the OpenAI conversion emits it.
        return new ResponseFormat(Type.TEXT, null, null, false);
    }

    /**
     * Creates a JSON object format.
     * The LLM will return valid JSON but without schema enforcement.
     *
     * @return a ResponseFormat for JSON object responses
     */
    public static ResponseFormat jsonObject() {
        return new ResponseFormat(Type.JSON_OBJECT, null, null, false);
    }

    /**
     * Creates a JSON schema format with strict enforcement.
     *
     * @param name the schema name
     * @param schema the JSON schema as a Map
     * @return a ResponseFormat with schema enforcement
     * @throws IllegalArgumentException if name is null/blank or schema is null/empty
     */
    public static ResponseFormat jsonSchema(String name, Map<String, Object> schema) {
        return jsonSchema(name, schema, true);
    }

    /**
     * Creates a JSON schema format with configurable strictness.
     *
     * @param name the schema name
     * @param schema the JSON schema as a Map
     * @param strict whether to enforce strict validation
     * @return a ResponseFormat with schema enforcement
     * @throws IllegalArgumentException if name is null/blank or schema is null/empty
     */
    public static ResponseFormat jsonSchema(String name, Map<String, Object> schema, boolean strict) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Schema name cannot be null or blank");
        }
        // Checked here so that hasSchema is true for every JSON_SCHEMA instance the factories
        // build.
        if (schema == null || schema.isEmpty()) {
            throw new IllegalArgumentException("Schema cannot be null or empty");
        }
        return new ResponseFormat(Type.JSON_SCHEMA, name, schema, strict);
    }

    /**
     * Creates a JSON schema format from a class structure.
     * Automatically generates the schema from the class definition.
     *
     * @param name the schema name
     * @param clazz the class to generate schema from
     * @return a ResponseFormat with generated schema
     */
    public static ResponseFormat jsonSchema(String name, Class<?> clazz) {
        Map<String, Object> schema = SchemaGenerator.generateSchema(clazz);
        // The generated schema goes through the same checks, so a class that yields an empty
        // schema throws IllegalArgumentException.
        return jsonSchema(name, schema, true);
    }

    /**
     * Gets the format type.
     */
    public Type getType() {
        return type;
    }

    /**
     * Gets the schema name if this is a JSON schema format.
     */
    public Optional<String> getSchemaName() {
        return Optional.ofNullable(schemaName);
    }

    /**
     * Gets the JSON schema if this is a JSON schema format.
     */
    public Optional<Map<String, Object>> getSchema() {
        return Optional.ofNullable(schema);
    }

    /**
     * Checks if strict mode is enabled for schema enforcement.
     */
    public boolean isStrict() {
        return strict;
    }

    /**
     * Checks if this format expects plain text.
     */
    public boolean isText() {
        return type == Type.TEXT;
    }

    /**
     * Checks if this format expects JSON output.
     */
    public boolean isJson() {
        return type == Type.JSON_OBJECT || type == Type.JSON_SCHEMA;
    }

    /**
     * Checks if this format has a schema constraint.
     */
    public boolean hasSchema() {
        // The null check only matters for instances not built by jsonSchema, which never stores a
        // null schema.
        return type == Type.JSON_SCHEMA && schema != null;
    }

    /**
     * Converts to OpenAI format for API requests.
     *
     * @return Map suitable for OpenAI's response_format parameter
     */
    public Map<String, Object> toOpenAIFormat() {
        // Example: jsonSchema("user", s) gives {type=json_schema, json_schema={name=user,
        // schema=s, strict=true}}. TEXT and JSON_OBJECT give only the type key. A new map is built
        // on each call.
        Map<String, Object> format = new HashMap<>();

        switch (type) {
            case TEXT:
                format.put("type", "text");
                break;

            case JSON_OBJECT:
                format.put("type", "json_object");
                break;

            case JSON_SCHEMA:
                format.put("type", "json_schema");
                Map<String, Object> jsonSchema = new HashMap<>();
                jsonSchema.put("name", schemaName);
                jsonSchema.put("schema", schema);
                jsonSchema.put("strict", strict);
                format.put("json_schema", jsonSchema);
                break;
        }

        return format;
    }

    /**
     * Converts to Gemini format for API requests.
     *
     * @return Map suitable for Gemini's response_mime_type and response_schema
     */
    public Map<String, Object> toGeminiFormat() {
        Map<String, Object> format = new HashMap<>();

        switch (type) {
            case TEXT:
                format.put("response_mime_type", "text/plain");
                break;

            case JSON_OBJECT:
                format.put("response_mime_type", "application/json");
                break;

            case JSON_SCHEMA:
                format.put("response_mime_type", "application/json");
                // The key is left out rather than mapped to null.
                if (schema != null) {
                    format.put("response_schema", schema);
                }
                break;
        }

        return format;
    }

    /**
     * Converts to Ollama format for API requests.
     *
     * @return Map suitable for Ollama's format parameter
     */
    public Map<String, Object> toOllamaFormat() {
        // For TEXT the result is an empty map, so no format key is sent.
        Map<String, Object> format = new HashMap<>();

        // Only JSON mode is set; the schema itself is not passed on
        if (type == Type.JSON_OBJECT || type == Type.JSON_SCHEMA) {
            format.put("format", "json");
        }

        return format;
    }

    @Override
    public String toString() {
        // The schema map itself is left out to keep the text short.
        if (type == Type.JSON_SCHEMA) {
            return "ResponseFormat{type=" + type +
                   ", name=" + schemaName +
                   ", strict=" + strict + "}";
        }
        return "ResponseFormat{type=" + type + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ResponseFormat that = (ResponseFormat) o;
        // Separately built formats with equal schema maps compare equal.
        return strict == that.strict &&
               type == that.type &&
               Objects.equals(schemaName, that.schemaName) &&
               Objects.equals(schema, that.schema);
    }

    @Override
    public int hashCode() {
        // This uses the same four fields as equals, so equal formats hash alike.
        return Objects.hash(type, schemaName, schema, strict);
    }
}
