// Stand-in for the remote REST API and its OAuth 2 token endpoint, for trying the library and its
// example on this machine. Run: java stubs/ApiServer.java PORT REFRESH_TOKEN
// It listens on 127.0.0.1, prints each request and keeps its records in memory, one list a path.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class ApiServer {
    private static final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private static String refreshToken;

    public static void main(String[] args) throws IOException {
        refreshToken = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("Listening on http://127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + exchange.getRequestURI() + "\n" + exchange.getRequestHeaders().entrySet() + "\n" + body + "\n");
        Map<String, String> fields = parse(body);
        List<Map<String, String>> list = records.computeIfAbsent(path, p -> new ArrayList<>());
        int status = 200;
        String answer;
        if (path.equals("/token") && method.equals("POST")) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // In this stub, client credentials are only checked for presence, not their values. A
            // request that fails here also gets 400 invalid_grant, whereas RFC 6749 names a failed
            // client authentication invalid_client.
            boolean client = (auth != null && auth.startsWith("Basic ")
                    && new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).contains(":"))
                    || (fields.containsKey("client_id") && fields.containsKey("client_secret"));
            if (client && "refresh_token".equals(fields.get("grant_type")) && refreshToken.equals(fields.get("refresh_token"))) {
                refreshToken = UUID.randomUUID().toString();
                // The token answer has no token_type, which RFC 6749 requires in a successful
                // response.
                answer = "{\"access_token\": \"" + UUID.randomUUID() + "\", \"refresh_token\": \"" + refreshToken
                        + "\", \"expires_in\": 3600}";
            } else {
                status = 400;
                answer = "{\"error\": \"invalid_grant\"}";
            }
        } else if (method.equals("POST") || method.equals("PUT")) {
            list.add(fields);
            answer = json(fields);
        } else {
            if (method.equals("DELETE")) {
                Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
                list.removeIf(record -> record.entrySet().containsAll(query.entrySet()));
            }
            answer = list.stream().map(ApiServer::json).collect(Collectors.joining(", ", "[", "]"));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The fields of a "k=v&..." form or query, URL-decoded. */
    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : (form == null ? "" : form).split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return fields;
    }

    private static String json(Map<String, String> record) {
        return record.entrySet().stream().map(e -> quote(e.getKey()) + ": " + quote(e.getValue()))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
