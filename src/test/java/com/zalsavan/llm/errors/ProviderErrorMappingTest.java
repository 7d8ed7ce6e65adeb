/*
 * Checks that provider HTTP errors reach callers as typed LLMExceptions. The first test has the
 * StandIn server fail on request, chosen by the model name. The second feeds each provider's
 * mapper a sample error body and compares the ErrorType and details it builds. The third scans the
 * mapper source directory and checks that every concrete mapper class is registered in
 * ProviderErrorMappers under the id it reports.
 */
package com.zalsavan.llm.errors;

import com.zalsavan.exceptions.LLMException;
import com.zalsavan.exceptions.LLMException.ErrorType;
import com.zalsavan.exceptions.ProviderDetails;
import com.zalsavan.llm.LLMClient;
import com.zalsavan.llm.LLMClientFactory;
import com.zalsavan.llm.StandIn;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** J15: a provider's error status reaches the caller as the typed LLMException its mapper gives. */
class ProviderErrorMappingTest {

    @Test
    void standInErrorStatusReachesTheCallerTyped() {
        StandIn.point("OPENAI", "/openai/v1");
        // The model name "fail-429" makes the StandIn server answer with status 429. The caller
        // gets a retryable MODEL_OVERLOADED, with the status and provider code kept in its
        // details.
        LLMClient overloaded = LLMClientFactory.create("openai", "fail-429", 0.2f);
        LLMException e = assertThrows(LLMException.class,
                () -> overloaded.chat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(ErrorType.MODEL_OVERLOADED, e.getErrorType());
        assertTrue(e.isRetryable());
        ProviderDetails details = e.getProviderDetails().orElseThrow();
        assertEquals("openai", details.provider());
        assertEquals(Optional.of(429), details.httpStatus());
        assertEquals(Optional.of("rate_limit_exceeded"), details.providerCode());

        // The 401 is thrown by the streamChat call itself. The stream is never read, so the
        // failure comes before any stream is returned.
        LLMClient unauthorized = LLMClientFactory.create("openai", "fail-401", 0.2f);
        e = assertThrows(LLMException.class,
                () -> unauthorized.streamChat("hi", Optional.empty(), Optional.empty(), Optional.empty()));
        assertEquals(ErrorType.AUTHENTICATION_FAILED, e.getErrorType());
        assertFalse(e.isRetryable());
        assertEquals(Optional.of(401), e.getProviderDetails().orElseThrow().httpStatus());
    }

    /**
     * One sample: provider id, HTTP status, response headers, body and expected ErrorType. The
     * shorter constructor stands for a response with no headers.
     */
    record Row(String provider, int status, Map<String, String> headers, String body, ErrorType expected) {
        Row(String provider, int status, String body, ErrorType expected) {
            this(provider, status, Map.of(), body, expected);
        }
    }

    /** Each family's own error body shape, with the classification rule that sets it apart. */
    static final List<Row> ROWS = List.of(
            new Row("openai", 400, "{'error':{'code':'context_length_exceeded','type':'invalid_request_error'}}", ErrorType.CONTEXT_TOO_LONG),
            new Row("deepseek", 409, "<html>conflict</html>", ErrorType.SERVER_ERROR),
            new Row("together", 403, "{'error':{'code':'model_not_found','message':'no such model'}}", ErrorType.MODEL_NOT_FOUND),
            new Row("groq", 400, "{'error':{'code':'requests_too_many','message':'slow down'}}", ErrorType.MODEL_OVERLOADED),
            new Row("mistral", 400, "{'object':'error','message':'Prompt too large','type':'context_length_exceeded','param':null,'code':'3051'}", ErrorType.CONTEXT_TOO_LONG),
            new Row("openrouter", 400, "{'error':{'code':402,'message':'Insufficient credits','metadata':{'provider_name':'anthropic'}}}", ErrorType.MODEL_OVERLOADED),
            new Row("huggingface", 503, "{'error':'Model gpt2 is currently loading','estimated_time':20.0}", ErrorType.MODEL_OVERLOADED),
            new Row("huggingface", 404, "{'error':'Service unavailable'}", ErrorType.MODEL_NOT_FOUND),
            new Row("anthropic", 400, "{'type':'error','error':{'type':'invalid_request_error','message':'prompt is too long: max tokens exceeded'}}", ErrorType.CONTEXT_TOO_LONG),
            new Row("anthropic", 529, "{'type':'error','error':{'type':'overloaded_error','message':'Overloaded'}}", ErrorType.MODEL_OVERLOADED),
            new Row("gemini", 400, "{'error':{'code':400,'status':'INVALID_ARGUMENT','message':'The input token count exceeds the maximum'}}", ErrorType.CONTEXT_TOO_LONG),
            new Row("vertexai", 503, "{'error':{'code':503,'status':'UNAVAILABLE','message':'The service is unavailable'}}", ErrorType.MODEL_OVERLOADED),
            new Row("cohere", 400, "{'id':'x','message':'invalid api key'}", ErrorType.AUTHENTICATION_FAILED),
            new Row("cohere", 401, "{'message':'invalid api token'}", ErrorType.AUTHENTICATION_FAILED),
            new Row("cohere", 404, "{'message':'nothing here'}", ErrorType.MODEL_NOT_FOUND),
            new Row("ollama", 404, "{'error':'model llama9 not found, try pulling it first'}", ErrorType.MODEL_NOT_FOUND),
            new Row("ollama", 503, "{'error':'server busy'}", ErrorType.MODEL_OVERLOADED),
            new Row("ollama", 429, "{'error':'busy'}", ErrorType.INVALID_REQUEST),
            new Row("replicate", 429, "{'detail':'Request was throttled.','status':429}", ErrorType.MODEL_OVERLOADED),
            new Row("watsonx", 401, "{'errors':[{'code':'authentication_token_expired','message':'expired'}],'status_code':401}", ErrorType.AUTHENTICATION_FAILED),
            new Row("minimax", 400, "{'base_resp':{'status_code':1004,'status_msg':'login fail'}}", ErrorType.AUTHENTICATION_FAILED),
            new Row("minimax", 503, "{'base_resp':{'status_code':1000,'status_msg':'success'},'error':{'code':'rate_limit_exceeded'}}", ErrorType.SERVER_ERROR),
            new Row("zhipuai", 400, "{'error':{'code':1211,'message':'model does not exist'}}", ErrorType.MODEL_NOT_FOUND),
            new Row("azure-openai", 404, "{'error':{'code':'DeploymentNotFound','message':'no deployment'}}", ErrorType.MODEL_NOT_FOUND),
            new Row("bedrock", 400, "{'__type':'com.amazon.coral.validation#ValidationException','message':'Input is too long for requested model.'}", ErrorType.CONTEXT_TOO_LONG),
            new Row("bedrock", 503, Map.of("x-amzn-errortype", "ServiceUnavailableException:http://internal.amazon.com/coral/"),
                    "{'message':'Bedrock is unable to process your request.'}", ErrorType.MODEL_OVERLOADED));

    /**
     * The expected types show which signal decides in each family. A body code can override the
     * status, as with together's 403 carrying model_not_found. The status can override the
     * message, as with huggingface's 404 saying "Service unavailable". An HTML body gives
     * SERVER_ERROR, and ollama's 429 is INVALID_REQUEST.
     */
    @Test
    void eachFamilyClassifiesItsOwnErrorBody() {
        // Keeps only the last row's details per provider. For bedrock that is the 503 row, whose
        // provider code is the x-amzn-errortype header value up to the colon.
        Map<String, ProviderDetails> last = new HashMap<>();
        for (Row row : ROWS) {
            // Bodies are written with single quotes and turned into JSON here. A provider with no
            // mapper fails at orElseThrow.
            LLMException e = ProviderErrorMappers.forProvider(row.provider()).orElseThrow()
                    .map(row.status(), row.headers(), row.body().replace('\'', '"'), "m", null);
            assertEquals(row.expected(), e.getErrorType(), row.toString());
            assertEquals("m", e.getModel());
            last.put(row.provider(), e.getProviderDetails().orElseThrow());
            // The details carry the same id that was passed to forProvider.
            assertEquals(row.provider(), last.get(row.provider()).provider(), row.toString());
        }
        // OpenRouter's code 402 inside the body replaces the row's 400 status in the details, and
        // the upstream provider named in its metadata becomes providerType.
        assertEquals(Optional.of(402), last.get("openrouter").httpStatus());
        assertEquals(Optional.of("anthropic"), last.get("openrouter").providerType());
        assertEquals(Optional.of("authentication_token_expired"), last.get("watsonx").providerCode());
        assertEquals(Optional.of("ServiceUnavailableException"), last.get("bedrock").providerCode());
    }

    @Test
    void everyMapperClassIsRegisteredUnderItsProviderId() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root. Anywhere else dir.list returns null and the loop fails.
        File dir = new File("src/main/java/com/zalsavan/llm/errors");
        int mappers = 0;
        for (String file : dir.list((d, name) -> name.endsWith(".java"))) {
            // Each top-level source file name is loaded as a class in the package, so nested
            // classes are not visited.
            Class<?> type = Class.forName("com.zalsavan.llm.errors." + file.replace(".java", ""));
            // Interfaces, abstract bases and unrelated classes are skipped. What is left must have
            // the public no-argument constructor that getConstructor requires.
            if (!ProviderErrorMapper.class.isAssignableFrom(type) || type.isInterface()
                    || Modifier.isAbstract(type.getModifiers())) {
                continue;
            }
            ProviderErrorMapper mapper = (ProviderErrorMapper) type.getConstructor().newInstance();
            // The registry must return an instance of this class for the id the mapper reports.
            // orElse(null) turns a missing entry into a failed assertion that names the class.
            assertInstanceOf(type, ProviderErrorMappers.forProvider(mapper.providerId()).orElse(null), type.getName());
            mappers++;
        }
        // The floor of 30 catches a scan that finds few or no mapper files.
        assertTrue(mappers >= 30, "found " + mappers);
    }
}
