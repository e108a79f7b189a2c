// Stand-in for the SDK's backend, which can't be had here: a small HTTP server on 127.0.0.1 that
// answers every endpoint the SDK calls, keeps what it receives and answers from that state. JDK only.
//
//   java stubs/backend/com/norlenor/backend/BackendServer.java <port> [campaigns.json] [files-folder]
//
// campaigns.json holds an array (or object) of campaigns; "{base}" in it stands for this server's
// address, so template zips can point at the files folder, served under /files/.
package com.norlenor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackendServer {

    private final HttpServer server;
    private final Path campaignsFile;
    private final Path filesFolder;
    private final AtomicInteger sessionCounter = new AtomicInteger();
    /** Every JSON body received, by path. */
    private final Map<String, List<Map<String, Object>>> received = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Session id → the session data it was made for. */
    private final Map<String, Object> sessions = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Device id → the last token it sent, with its opt-in flags. */
    private final Map<String, Map<String, Object>> pushTokens = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Device id → the name it was registered under. */
    private final Map<String, String> testDevices = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Registration tokens already used; each registers one device once. */
    private final java.util.Set<String> usedTokens = Collections.synchronizedSet(new java.util.HashSet<>());
    /** Heap-dump timestamp → names of the chunks received. */
    private final Map<String, List<String>> heapDumpChunks = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean heapDumpWanted;

    private BackendServer(int port, Path campaignsFile, Path filesFolder) throws IOException {
        this.campaignsFile = campaignsFile;
        this.filesFolder = filesFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static BackendServer start(int port, Path campaignsFile, Path filesFolder) throws IOException {
        BackendServer backend = new BackendServer(port, campaignsFile, filesFolder);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        BackendServer backend = start(port, args.length > 1 ? Paths.get(args[1]) : null, args.length > 2 ? Paths.get(args[2]) : null);
        System.out.println("backend listening on http://127.0.0.1:" + backend.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Whether the next heap-dump question is answered with a request for a dump. */
    public void setHeapDumpWanted(boolean wanted) {
        heapDumpWanted = wanted;
    }

    /** The JSON bodies received on this path, oldest first. */
    public List<Map<String, Object>> received(String path) {
        synchronized (received) {
            return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
        }
    }

    public Map<String, Map<String, Object>> pushTokens() {
        return pushTokens;
    }

    public Map<String, String> testDevices() {
        return testDevices;
    }

    public Map<String, List<String>> heapDumpChunks() {
        return heapDumpChunks;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        System.out.println(method + " " + path + " " + body.length + " bytes");
        try {
            if (method.equals("GET") && path.startsWith("/files/") && filesFolder != null) {
                serveFile(exchange, path.substring("/files/".length()));
                return;
            }
            if (method.equals("PUT") && path.equals("/api/heapdump")) {
                answer(exchange, receiveChunk(exchange, body));
                return;
            }
            Map<String, Object> json = Json.asObject(Json.parse(new String(body, StandardCharsets.UTF_8)));
            synchronized (received) {
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(json);
            }
            answer(exchange, route(path, json));
        } catch (RuntimeException e) {
            System.out.println("  refused: " + e);
            send(exchange, 400, Json.write(result(false, null)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> route(String path, Map<String, Object> json) throws IOException {
        switch (path) {
            case "/api/deployment":
                Map<String, Object> deployment = new LinkedHashMap<>();
                deployment.put("countryCode", "");
                deployment.put("service_domain", "");
                return result(true, deployment);
            case "/api/sessionId":
                String sessionId = "session-" + sessionCounter.incrementAndGet();
                sessions.put(sessionId, json.get("sessionData"));
                return result(true, Collections.singletonMap("sessionId", sessionId));
            case "/api/logs":
                for (Object session : Json.asList(json.get("sessions"))) {
                    if (!sessions.containsKey(Json.asObject(session).get("sessionId"))) {
                        return result(false, null);
                    }
                }
                return result(true, null);
            case "/api/notification":
                pushTokens.put(String.valueOf(json.get("deviceId")), json);
                return result(true, null);
            case "/api/campaigns":
                return result(true, campaigns());
            case "/api/attribute_values":
                return result(json.get("attributes") instanceof List, null);
            case "/api/gdpr/collect":
            case "/api/gdpr/erasure":
                return result(json.get("token") != null, null);
            case "/api/data_wallet/policy":
                return result(false, null);
            case "/api/heapdump":
                Map<String, Object> heapDump = result(true, null);
                if (json.get("timestamp") == null) {
                    heapDump.put("send_file", heapDumpWanted);
                } else {
                    heapDump.put("send_file", true);
                    heapDump.put("uploaded_chunks", heapDumpChunks.getOrDefault(String.valueOf(json.get("timestamp")), new ArrayList<>()));
                }
                return heapDump;
            case "/api/user_test_devices/register_device_id":
                Object token = json.get("token");
                if (token == null || token.toString().isEmpty() || !usedTokens.add(token.toString())) {
                    Map<String, Object> refusal = result(false, null);
                    refusal.put("errorId", 3);
                    refusal.put("error_message", "This registration token is missing or was already used.");
                    return refusal;
                }
                String name = json.get("deviceModel") + " " + json.get("deviceId");
                testDevices.put(String.valueOf(json.get("deviceId")), name);
                return result(true, Collections.singletonMap("device", Collections.singletonMap("name", name)));
            default:
                throw new IllegalArgumentException("unknown endpoint " + path);
        }
    }

    private Map<String, Object> campaigns() throws IOException {
        Map<String, Object> campaigns = new LinkedHashMap<>();
        if (campaignsFile == null) {
            return campaigns;
        }
        String text = new String(Files.readAllBytes(campaignsFile), StandardCharsets.UTF_8)
                .replace("{base}", "http://127.0.0.1:" + port());
        Object parsed = Json.parse(text);
        if (parsed instanceof List) {
            for (Object campaign : (List<?>) parsed) {
                campaigns.put(String.valueOf(Json.asObject(campaign).get("identifier")), campaign);
            }
            return campaigns;
        }
        return Json.asObject(parsed);
    }

    private Map<String, Object> receiveChunk(HttpExchange exchange, byte[] chunk) {
        String name = exchange.getRequestHeaders().getFirst("X-Chunk-Name");
        String timestamp = exchange.getRequestHeaders().getFirst("X-Heapdump-Timestamp");
        String checksum = exchange.getRequestHeaders().getFirst("X-Chunk-Checksum");
        if (name == null || timestamp == null || !md5(chunk).equals(checksum)) {
            return result(false, null);
        }
        heapDumpChunks.computeIfAbsent(timestamp, k -> Collections.synchronizedList(new ArrayList<>())).add(name);
        return result(true, null);
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        Path file = filesFolder.resolve(name).normalize();
        if (!file.startsWith(filesFolder.normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(file));
    }

    private static Map<String, Object> result(boolean success, Object result) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", success);
        if (result != null) {
            answer.put("result", result);
        }
        return answer;
    }

    private static void answer(HttpExchange exchange, Map<String, Object> json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The JSON the endpoints speak: objects are maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.pos != text.length()) {
                throw new IllegalArgumentException("trailing characters at " + json.pos);
            }
            return value;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> asObject(Object value) {
            if (!(value instanceof Map)) {
                throw new IllegalArgumentException("not a JSON object");
            }
            return (Map<String, Object>) value;
        }

        static List<?> asList(Object value) {
            if (!(value instanceof List)) {
                throw new IllegalArgumentException("not a JSON array");
            }
            return (List<?>) value;
        }

        private Object value() {
            skipSpace();
            char c = peek();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                skipSpace();
                if (peek() == '}') {
                    pos++;
                    return map;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    map.put(key, value());
                    skipSpace();
                } while (take() == ',');
                pos--;
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (peek() == ']') {
                    pos++;
                    return list;
                }
                do {
                    list.add(value());
                    skipSpace();
                } while (take() == ',');
                pos--;
                expect(']');
                return list;
            }
            if (c == '"') {
                return string();
            }
            if (text.startsWith("true", pos)) {
                pos += 4;
                return Boolean.TRUE;
            }
            if (text.startsWith("false", pos)) {
                pos += 5;
                return Boolean.FALSE;
            }
            if (text.startsWith("null", pos)) {
                pos += 4;
                return null;
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String number = text.substring(start, pos);
            if (number.isEmpty()) {
                throw new IllegalArgumentException("unexpected character at " + pos);
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            char c;
            while ((c = take()) != '"') {
                if (c == '\\') {
                    char escaped = take();
                    switch (escaped) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u':
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                            pos += 4;
                            break;
                        default: out.append(escaped);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private char peek() {
            if (pos >= text.length()) {
                throw new IllegalArgumentException("unexpected end of JSON");
            }
            return text.charAt(pos);
        }

        private char take() {
            char c = peek();
            pos++;
            return c;
        }

        private void expect(char c) {
            if (take() != c) {
                throw new IllegalArgumentException("expected " + c + " at " + (pos - 1));
            }
        }

        static String write(Object value) {
            if (value == null) {
                return "null";
            }
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    if (out.length() > 1) {
                        out.append(',');
                    }
                    out.append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<?>) value) {
                    if (out.length() > 1) {
                        out.append(',');
                    }
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        out.append('\\').append(c);
                    } else if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
