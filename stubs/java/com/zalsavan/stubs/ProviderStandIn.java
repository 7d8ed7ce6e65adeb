/*
 * STAND-IN, not part of the library: a small local HTTP server that answers in the wire format
 * of each remote LLM provider API the clients call, so that the clients, the decorators and the
 * example run on a machine that cannot reach the real services. Nothing is canned: each reply is
 * computed from the request (see Reply), a model named fail-NNN gets HTTP status NNN with that
 * provider's error body, and an OpenAI-format stream for a model named ...stream-cut breaks off
 * halfway. Start it in-process with start(0), or from the command line:
 * mvn -q test-compile exec:java -Dexec.mainClass=com.zalsavan.stubs.ProviderStandIn -Dexec.args=8089
 */
package com.zalsavan.stubs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/** The stand-in server: routes each request by path to the handler of its wire format. */
public final class ProviderStandIn implements AutoCloseable {

    static final ObjectMapper JSON = new ObjectMapper();

    /** The JSON body of the last request read, for tests that check what a client sent. */
    private static volatile Map<String, Object> lastRequest;

    private final HttpServer server;

    private ProviderStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0 for a free one). */
    public static ProviderStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ProviderStandIn standIn = new ProviderStandIn(server);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return standIn;
    }

    /** The base URL, {@code http://127.0.0.1:PORT}, without a trailing slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static Map<String, Object> lastRequest() {
        return lastRequest;
    }

    public static void main(String[] args) throws IOException {
        ProviderStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Provider stand-in listening on " + standIn.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call(exchange, url());
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/identity/token")) {
                WatsonxFormat.token(call);
            } else if (path.contains("/ml/v1/text/chat")) {
                WatsonxFormat.chat(call);
            } else if (path.endsWith("/chat/completions")) {
                OpenAIFormat.chat(call);
            } else if (path.endsWith("/api/chat") || path.endsWith("/api/tags")) {
                OllamaFormat.handle(call);
            } else if (path.endsWith("/v1/messages")) {
                AnthropicFormat.messages(call);
            } else if (path.contains(":generateContent") || path.contains(":streamGenerateContent")
                    || path.endsWith("/v1beta/models")) {
                GoogleFormat.handle(call);
            } else if (path.endsWith("/models")) {
                OpenAIFormat.models(call);
            } else if (path.endsWith("/chat")) {
                CohereFormat.chat(call);
            } else if (path.contains("/predictions")) {
                ReplicateFormat.handle(call);
            } else if (path.endsWith("/converse")) {
                BedrockFormat.converse(call);
            } else if (path.contains("/audio/")) {
                AudioFormat.handle(call);
            } else {
                call.json(404, Map.of("error", Map.of("message", "No stand-in route for " + path)));
            }
        } catch (Exception e) {
            call.json(500, Map.of("error", Map.of("message", "Stand-in failed: " + e)));
        } finally {
            exchange.close();
        }
    }

    /** One HTTP exchange, with the helpers each format needs to read and answer it. */
    static final class Call {
        final HttpExchange exchange;
        /** The stand-in's own base URL, for links that point back at it. */
        final String baseUrl;
        private byte[] body;
        /** Set by {@link #cutOff}: the next answer sends only half of its declared length. */
        private boolean cut;

        Call(HttpExchange exchange, String baseUrl) {
            this.exchange = exchange;
            this.baseUrl = baseUrl;
        }

        String path() {
            return exchange.getRequestURI().getPath();
        }

        String method() {
            return exchange.getRequestMethod();
        }

        /** The raw query string, or "" when there is none. */
        String query() {
            String query = exchange.getRequestURI().getRawQuery();
            return query == null ? "" : query;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        byte[] bytes() throws IOException {
            if (body == null) {
                body = exchange.getRequestBody().readAllBytes();
            }
            return body;
        }

        /** The request body parsed as a JSON object. */
        Map<String, Object> jsonBody() throws IOException {
            return lastRequest = JSON.readValue(bytes(), new TypeReference<Map<String, Object>>() {});
        }

        void json(int status, Object body) throws IOException {
            send(status, "application/json", JSON.writeValueAsBytes(body));
        }

        /** Server-sent events: one {@code data: } line per event, then {@code data: [DONE]} if asked. */
        void sse(List<?> events, boolean doneMarker) throws IOException {
            StringBuilder out = new StringBuilder();
            for (Object event : events) {
                out.append("data: ").append(JSON.writeValueAsString(event)).append("\n\n");
            }
            if (doneMarker) {
                out.append("data: [DONE]\n\n");
            }
            send(200, "text/event-stream", out.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Newline-delimited JSON: one object per line. */
        void ndjson(List<?> lines) throws IOException {
            StringBuilder out = new StringBuilder();
            for (Object line : lines) {
                out.append(JSON.writeValueAsString(line)).append('\n');
            }
            send(200, "application/x-ndjson", out.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** A dropped connection: the answer breaks off halfway, after its first pieces have gone out. */
        void cutOff() {
            cut = true;
        }

        void send(int status, String contentType, byte[] bytes) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes, 0, cut ? bytes.length / 2 : bytes.length);
            out.flush();
            // With bytes missing, closing the exchange drops the connection.
            exchange.close();
        }
    }
}
