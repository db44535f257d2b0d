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
    /** The catalogue routes and the file in stubs/data/ each one serves. */
    static final Map<String, String> CATALOGUES = Map.of(
            "GET /hyperstack/v1/core/regions", "hyperstack-regions.json",
            "GET /hyperstack/v1/core/flavors", "hyperstack-flavors.json",
            "GET /civo/v2/regions", "civo-regions.json",
            "GET /civo/v2/sizes", "civo-sizes.json",
            "GET /latitude/regions", "latitude-regions.json",
            "GET /latitude/plans", "latitude-plans.json",
            "GET /latitude/plans/virtual_machines", "latitude-virtual-machines.json",
            "GET /leadergpu/api/v1/users/" + LEADERGPU_USER_ID + "/servers/products", "leadergpu-products.json",
            "GET /denvrdata/api/v1/clusters/GetAll", "denvrdata-clusters.json",
            "GET /denvrdata/api/v1/servers/virtual/GetConfigurations", "denvrdata-configurations.json");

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
            if (CATALOGUES.containsKey(route)) {
                if (authorized(exchange, route)) {
                    file(exchange, CATALOGUES.get(route));
                } else {
                    unauthorized(exchange);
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
            } else if (route.equals("GET /google/tokeninfo")) {
                // Any three-part token whose middle part decodes to text in braces has that
                // payload returned as is, with no check of signature, expiry or audience. Google's
                // tokeninfo endpoint, by contrast, answers with an error for a token it can't
                // verify.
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

    /** Whether the request carries the credential that the route's provider expects. */
    static boolean authorized(HttpExchange exchange, String route) {
        String provider = route.split("/")[1];
        String authorization = header(exchange, "Authorization");
        return switch (provider) {
            case "hyperstack" -> setting("hyperstack.api.key").equals(header(exchange, "api_key"));
            case "civo" -> ("Bearer " + setting("civo.api.key")).equals(authorization);
            case "latitude" -> setting("latitude.api.key").equals(authorization);
            case "leadergpu" -> leaderTokens.containsKey(String.valueOf(header(exchange, "X-AUTH-TOKEN")));
            default -> authorization != null && authorization.startsWith("Bearer ") && live(denvrAccessTokens, authorization.substring(7));
        };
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
