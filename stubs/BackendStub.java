/*
 * Stand-in for the backend, an outside server that can't be had here: a small HTTP server on localhost,
 * at the port that src/main/assets/session.json names, serving the calls ApiClient makes
 * (createTester, verifyTester, uploadEvents). Testers are kept in memory; one line is printed per request.
 *
 * Run: java stubs/BackendStub.java [invited e-mail ...]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendStub {

    static final int PORT = 8765;

    record Tester(int id, String secret) {
        String json() {
            return "{\"testerId\": " + id + ", \"secret\": \"" + secret + "\"}";
        }
    }

    private final Map<String, Tester> testers = new LinkedHashMap<>();

    private final SecureRandom random = new SecureRandom();

    /** The tester of that e-mail, created on first sight. */
    Tester tester(String email) {
        return testers.computeIfAbsent(email.toLowerCase(),
                e -> new Tester(testers.size() + 1, Long.toHexString(random.nextLong())));
    }

    void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().replaceFirst("^/api/", "");
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        int status = 200;
        String answer;
        switch (method) {
            case "createTester" -> {
                Tester tester = tester(form.getOrDefault("email", ""));
                answer = tester.json();
            }
            case "verifyTester" -> {
                List<String> hashes = Arrays.asList(form.getOrDefault("hashedEmails", "").split(","));
                answer = "{\"message\": \"None of the accounts on this device is invited to test this build.\"}";
                for (Map.Entry<String, Tester> entry : testers.entrySet()) {
                    if (hashes.contains(md5(entry.getKey()))) {
                        answer = entry.getValue().json();
                    }
                }
            }
            case "uploadEvents" -> {
                int testerId = Integer.parseInt(form.getOrDefault("testerId", "0"));
                boolean known = testers.values().stream()
                        .anyMatch(t -> t.id() == testerId && t.secret().equals(form.get("secret")));
                if (testerId == 0 || known) {
                    answer = "{\"accepted\": " + form.getOrDefault("events", "").length() + "}";
                } else {
                    status = 403;
                    answer = "{\"message\": \"Unknown tester or wrong secret\"}";
                }
            }
            default -> {
                status = 404;
                answer = "{\"message\": \"No such method\"}";
            }
        }
        System.out.println(method + " email=" + form.get("email") + " tester=" + form.get("testerId")
                + " events=" + form.getOrDefault("events", "").length() + " bytes -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub();
        for (String email : args) {
            stub.tester(email);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/api/", stub::handle);
        server.start();
        System.out.println("Backend stand-in listening on http://localhost:" + PORT + "/api/ with " + args.length + " invited");
    }
}
