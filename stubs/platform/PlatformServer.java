// Stand-in for the platform's config, sign-in, analytics and billing servers, which can't be had
// here: a small HTTP server on 127.0.0.1 at a free port, for tests only.
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlatformServer {

    public static final String SITE_CODE = "site1";

    public volatile String key = "key1";  // key of the sign-in ck
    public volatile boolean paid;  // every order is unpaid unless a test sets this
    public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> orders = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> reply(exchange, "<config><loginUrl>" + url("/login")
                + "</loginUrl><analyzeUrl>" + url("/analyze") + "</analyzeUrl><payUrl>" + url("/pay")
                + "</payUrl></config>"));
        server.createContext("/login", exchange -> {
            String passport = "lp_" + query(exchange).get("device");
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            String ck = md5(SITE_CODE + time + key + passport);
            reply(exchange, "{\"passport\":\"" + passport + "\",\"siteCode\":\"" + SITE_CODE
                    + "\",\"time\":\"" + time + "\",\"ck\":\"" + ck + "\"}");
        });
        server.createContext("/analyze", exchange -> {
            events.add(query(exchange));
            reply(exchange, "{}");
        });
        server.createContext("/pay", exchange -> {
            orders.add(query(exchange));
            reply(exchange, paid ? "{\"paid\":true,\"msg\":\"已支付\"}" : "{\"paid\":false,\"msg\":\"未支付\"}");
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
