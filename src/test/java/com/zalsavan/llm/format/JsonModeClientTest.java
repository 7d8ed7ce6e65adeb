/*
 * Wraps clients in JsonModeClient to get replies as JSON and parse them into records. A schema
 * generated from the City record becomes a ResponseFormat. The OpenAI client reports native JSON
 * mode and sends the schema with the request. The Groq client does not, and gets the format as
 * instructions. Streams and multipart chat take the instruction path on both. The second test
 * feeds parseResponse text with fences, prose, extra fields or no JSON at all, and checks that a
 * record with no components cannot yield a schema.
 */
package com.zalsavan.llm.format;

import com.zalsavan.llm.ChatResponse;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import com.zalsavan.models.chat.TextPart;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/** J17: JSON replies from a native client and through instructions, parsed into a record. */
class JsonModeClientTest {

    /**
     * Parsing fills the record by component name, so a field like "extra" that matches no
     * component is dropped, as the second test shows.
     */
    record City(String name, String country, int population) {}

    /**
     * Has no components, so jsonSchema rejects it with IllegalArgumentException.
     */
    record Empty() {}

    static final ResponseFormat CITY = ResponseFormat.jsonSchema("city", SchemaGenerator.generateSchema(City.class));

    @Test
    void nativeAndInstructionPathsParseIntoARecord() {
        StandIn.point("OPENAI", "/openai/v1");
        // The wrapper keeps the underlying client, which getDelegate hands back below for a
        // second, format-free wrap.
        JsonModeClient openai = JsonModeClient.wrap(LLMClientFactory.create("openai", "gpt-4o", 0f), CITY);
        assertTrue(openai.supportsNativeJsonMode());
        ChatResponse reply = openai.chat("Paris France", Optional.empty(), Optional.empty(), Optional.empty());
        assertEquals(Optional.of(2), reply.getInputTokens()); // sent as is: the schema went as response_format
        assertEquals(new City("Paris", "France", 2), openai.parseResponse(reply.getContent(), City.class));
        // Streams and multimodal chat carry no response format, so they get the instructions.
        try (Stream<String> pieces = openai.streamChat("Rome Italy", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals(new City("Rome", "Italy", 2), openai.parseResponse(pieces.collect(Collectors.joining()), City.class));
        }
        assertEquals(new City("Oslo", "Norway", 2), openai.parseResponse(openai.chat(List.of(new TextPart("Oslo Norway")),
                Optional.empty(), Optional.empty(), Optional.empty()).getContent(), City.class));

        StandIn.point("GROQ", "/groq/v1");
        JsonModeClient groq = JsonModeClient.wrap(LLMClientFactory.create("groq", "llama-3.3-70b-versatile", 0f), CITY);
        assertFalse(groq.supportsNativeJsonMode());
        // chatAs sends the prompt, passes the system prompt through, and parses the reply into the
        // given record type in one call.
        assertEquals(new City("Lyon", "France", 2), groq.chatAs(City.class, "Lyon France", Optional.of("be exact")));
        try (Stream<String> pieces = groq.streamChat("Rome Italy", Optional.empty(), Optional.empty(), Optional.empty())) {
            assertEquals(new City("Rome", "Italy", 2), groq.parseResponse(pieces.collect(Collectors.joining()), City.class));
        }
        // Wrapping the bare delegate with no ResponseFormat still yields a JSON object around the
        // reply, unlike the plain echo text a bare client returns.
        assertEquals("{\"reply\":\"hello\"}", JsonModeClient.wrap(groq.getDelegate())
                .chat("hello", Optional.empty(), Optional.empty(), Optional.empty()).getContent());
    }

    @Test
    void repliesAreCutOutOfFencesAndProse() {
        StandIn.point("GROQ", "/groq/v1");
        JsonModeClient client = JsonModeClient.wrap(LLMClientFactory.create("groq", "some-model", 0f));
        City oslo = new City("Oslo", "Norway", 1);
        String json = "{\"name\":\"Oslo\",\"country\":\"Norway\",\"population\":1,\"extra\":true}";
        // The same JSON object is cut out of a fence with a language tag, a bare fence, and a
        // sentence of prose before it, giving the same record each time.
        assertEquals(oslo, client.parseResponse("Here:\n```json\n" + json + "\n```", City.class));
        assertEquals(oslo, client.parseResponse("```\n" + json + "\n```", City.class));
        assertEquals(oslo, client.parseResponse("The city is " + json, City.class));
        // When no JSON is found, the exception carries the whole unparsed reply text for
        // diagnosis.
        JsonModeClient.JsonParseException e = assertThrows(JsonModeClient.JsonParseException.class,
                () -> client.parseResponse("no json here", City.class));
        assertEquals("no json here", e.getRawContent());
        assertThrows(IllegalArgumentException.class, () -> ResponseFormat.jsonSchema("none", Empty.class));
    }
}
