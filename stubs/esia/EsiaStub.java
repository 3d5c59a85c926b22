/*
 * EsiaStub: a plain stand-in for ESIA (Gosuslugi, the Russian state sign-in service), which can't be
 * reached from here. It is not ESIA: it answers only what EsiaIdentityProvider calls, and signs in OID
 * at once, with no login page.
 *
 *   java stubs/esia/EsiaStub.java PORT DATA_DIR OID
 *
 * GET  /aas/oauth2/ac  issues a code and redirects to redirect_uri with code and state.
 * POST /aas/oauth2/te  a token whose payload holds OID and the scope asked for, for a code issued here:
 *                      authorization_code for the person, client_credentials for the org scopes.
 * GET  other paths     DATA_DIR/<path>.json with an ETag made from its bytes; 404 where there is none.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EsiaStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Paths.get(args[1]).toAbsolutePath().normalize();
        String oid = args[2];
        Set<String> codes = ConcurrentHashMap.newKeySet();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/aas/oauth2/ac", exchange -> {
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            String code = UUID.randomUUID().toString();
            codes.add(code);
            exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "&code=" + code
                    + "&state=" + URLEncoder.encode(query.get("state"), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/aas/oauth2/te", exchange -> {
            Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean granted = "authorization_code".equals(form.get("grant_type")) || "client_credentials".equals(form.get("grant_type"));
            // Codes are never removed, and client_secret is not checked, so any signature passes
            // and a code works again. ESIA verifies the signature and accepts each code once.
            if (!granted || !codes.contains(form.get("code"))) {
                send(exchange, 400, "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            String payload = String.format("{\"urn:esia:sbj_id\":\"%s\",\"scope\":\"%s\"}", oid, form.getOrDefault("scope", ""));
            // Unsigned token (alg none), unlike ESIA, which signs its tokens.
            String token = base64("{\"alg\":\"none\"}") + "." + base64(payload) + "." + base64("esia-stub");
            String body = String.format("{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":3600}", token);
            send(exchange, 200, body.getBytes(StandardCharsets.UTF_8), null);
        });
        server.createContext("/", exchange -> {
            Path file = data.resolve(exchange.getRequestURI().getPath().substring(1) + ".json").normalize();
            if (!file.startsWith(data) || !Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0], null);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            send(exchange, 200, body, etag(body));
        });
        server.start();
        System.out.println("ESIA stand-in on http://127.0.0.1:" + port + " for " + oid);
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String base64(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String etag(byte[] body) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body);
            return "\"" + Base64.getUrlEncoder().withoutPadding().encodeToString(digest) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String etag) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (etag != null) {
            exchange.getResponseHeaders().set("ETag", etag);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
