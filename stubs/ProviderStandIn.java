/*
 * Stand-in for the outside hosts the service calls: the HyperStack, Civo, Latitude, LeaderGPU and
 * Denvrdata APIs and Google's tokeninfo. For local runs only; it is not those services.
 *
 * Run from the project root:  java stubs/ProviderStandIn.java [port]   (port 8090 by default)
 * Each host lives under its own path prefix (/hyperstack, /civo, /latitude, /leadergpu, /denvrdata,
 * /google). The credentials it accepts are read from stubs/standin.properties, the same file the
 * service is started with; catalogue bodies are read from stubs/data/ on every request.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProviderStandIn {

    static final Properties SETTINGS = new Properties();
    static final Path DATA = Path.of("stubs", "data");
    static final String LEADERGPU_USER_ID = "1001";
    /** LeaderGPU auth tokens issued by signin. */
    static final Map<String, Boolean> leaderTokens = new ConcurrentHashMap<>();
    /** Denvrdata tokens issued, with their expiry in epoch seconds. */
    static final Map<String, Long> denvrAccessTokens = new ConcurrentHashMap<>();
    static final Map<String, Long> denvrRefreshTokens = new ConcurrentHashMap<>();
    static final long ACCESS_SECONDS = 600;
    static final long REFRESH_SECONDS = 86400;

    public static void main(String[] args) throws IOException {
        try (FileReader reader = new FileReader("stubs/standin.properties")) {
            SETTINGS.load(reader);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ProviderStandIn::handle);
        server.start();
        System.out.println("Provider stand-in listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        System.out.println(route);
        try {
            if (route.startsWith("GET /hyperstack/")) {
                if (!setting("hyperstack.api.key").equals(header(exchange, "api_key"))) {
                    unauthorized(exchange);
                } else if (route.equals("GET /hyperstack/v1/core/regions")) {
                    file(exchange, "hyperstack-regions.json");
                } else if (route.equals("GET /hyperstack/v1/core/flavors")) {
                    file(exchange, "hyperstack-flavors.json");
                } else {
                    notFound(exchange);
                }
            } else if (route.startsWith("GET /civo/")) {
                if (!("Bearer " + setting("civo.api.key")).equals(header(exchange, "Authorization"))) {
                    unauthorized(exchange);
                } else if (route.equals("GET /civo/v2/regions")) {
                    file(exchange, "civo-regions.json");
                } else if (route.equals("GET /civo/v2/sizes")) {
                    file(exchange, "civo-sizes.json");
                } else {
                    notFound(exchange);
                }
            } else if (route.startsWith("GET /latitude/")) {
                if (!setting("latitude.api.key").equals(header(exchange, "Authorization"))) {
                    unauthorized(exchange);
                } else if (route.equals("GET /latitude/regions")) {
                    file(exchange, "latitude-regions.json");
                } else if (route.equals("GET /latitude/plans")) {
                    file(exchange, "latitude-plans.json");
                } else if (route.equals("GET /latitude/plans/virtual_machines")) {
                    file(exchange, "latitude-virtual-machines.json");
                } else {
                    notFound(exchange);
                }
            } else if (route.equals("POST /leadergpu/api/v1/users/signin")) {
                Map<String, String> form = parseForm(body);
                if (setting("leadergpu.username").equals(form.get("login")) && setting("leadergpu.password").equals(form.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    leaderTokens.put(token, true);
                    send(exchange, 200, "{\"auth_token\": \"" + token + "\", \"id\": \"" + LEADERGPU_USER_ID + "\"}");
                } else {
                    unauthorized(exchange);
                }
            } else if (route.startsWith("GET /leadergpu/")) {
                String token = header(exchange, "X-AUTH-TOKEN");
                if (token == null || !leaderTokens.containsKey(token)) {
                    unauthorized(exchange);
                } else if (route.equals("GET /leadergpu/api/v1/users/" + LEADERGPU_USER_ID + "/servers/products")) {
                    file(exchange, "leadergpu-products.json");
                } else {
                    notFound(exchange);
                }
            } else if (route.equals("POST /denvrdata/api/TokenAuth/Authenticate")) {
                if (setting("denvrdata.username").equals(jsonString(body, "userNameOrEmailAddress"))
                        && setting("denvrdata.password").equals(jsonString(body, "password"))) {
                    String access = issue(denvrAccessTokens, ACCESS_SECONDS);
                    String refresh = issue(denvrRefreshTokens, REFRESH_SECONDS);
                    send(exchange, 200, "{\"result\": {\"accessToken\": \"" + access + "\", \"refreshToken\": \"" + refresh
                            + "\", \"expireInSeconds\": " + ACCESS_SECONDS + "}, \"success\": true}");
                } else {
                    unauthorized(exchange);
                }
            } else if (route.equals("POST /denvrdata/api/TokenAuth/RefreshToken")) {
                if (live(denvrRefreshTokens, query.get("refreshToken"))) {
                    String access = issue(denvrAccessTokens, ACCESS_SECONDS);
                    send(exchange, 200, "{\"result\": {\"accessToken\": \"" + access + "\", \"expireInSeconds\": " + ACCESS_SECONDS + "}, \"success\": true}");
                } else {
                    unauthorized(exchange);
                }
            } else if (route.startsWith("GET /denvrdata/")) {
                String authorization = header(exchange, "Authorization");
                if (authorization == null || !authorization.startsWith("Bearer ") || !live(denvrAccessTokens, authorization.substring(7))) {
                    unauthorized(exchange);
                } else if (route.equals("GET /denvrdata/api/v1/clusters/GetAll")) {
                    file(exchange, "denvrdata-clusters.json");
                } else if (route.equals("GET /denvrdata/api/v1/servers/virtual/GetConfigurations")) {
                    file(exchange, "denvrdata-configurations.json");
                } else {
                    notFound(exchange);
                }
            } else if (route.equals("GET /google/tokeninfo")) {
                String claims = jwtPayload(query.get("id_token"));
                if (claims == null) {
                    send(exchange, 400, "{\"error\": \"invalid_token\", \"error_description\": \"Invalid Value\"}");
                } else {
                    send(exchange, 200, claims);
                }
            } else {
                notFound(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"error\": \"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    static String setting(String key) {
        return SETTINGS.getProperty(key, "");
    }

    static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /** The value of a top-level string field of a flat JSON object. */
    static String jsonString(String json, String field) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(field) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Issues a JWT-shaped token whose payload carries its expiry in "exp". */
    static String issue(Map<String, Long> tokens, long seconds) {
        long exp = System.currentTimeMillis() / 1000 + seconds;
        String token = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "."
                + base64Url("{\"sub\":\"" + setting("denvrdata.username") + "\",\"jti\":\"" + UUID.randomUUID() + "\",\"exp\":" + exp + "}") + "."
                + base64Url(UUID.randomUUID().toString());
        tokens.put(token, exp);
        return token;
    }

    static boolean live(Map<String, Long> tokens, String token) {
        Long exp = token == null ? null : tokens.get(token);
        return exp != null && exp > System.currentTimeMillis() / 1000;
    }

    /** The decoded payload of a JWT, or null when the text is not one. */
    static String jwtPayload(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).trim();
            return payload.startsWith("{") && payload.endsWith("}") ? payload : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static void file(HttpExchange exchange, String name) throws IOException {
        send(exchange, 200, Files.readString(DATA.resolve(name)));
    }

    static void unauthorized(HttpExchange exchange) throws IOException {
        send(exchange, 401, "{\"error\": \"unauthorized\"}");
    }

    static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "{\"error\": \"not found\"}");
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
