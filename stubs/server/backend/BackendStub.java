// Stand-in for the app's web back end at http://api.example/, which can't be had here. It keeps
// accounts, orders and reported purchases in memory and answers from each request. The app reaches
// it through the JVM's proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Start it alone with: java stubs/server/backend/BackendStub.java 8080
// It never reports a payment itself: billing stays unpaid unless a test delivers a paid result.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStub {
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    public final List<Map<String, String>> orders = new ArrayList<>();
    public final List<Map<String, String>> paid = new ArrayList<>();
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    public BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String body;
        int status = 200;
        switch (path) {
            case "/account/metronome_register.php":
                body = accounts.putIfAbsent(q.getOrDefault("user", ""), q.getOrDefault("password", "")) == null
                        ? "{\"code\":0}" : "{\"code\":1,\"msg\":\"user name taken\"}";
                break;
            case "/account/metronome_login.php": {
                String password = accounts.get(q.getOrDefault("user", ""));
                body = password != null && password.equals(q.get("password"))
                        ? "{\"code\":0}" : "{\"code\":1,\"msg\":\"wrong user name or password\"}";
                break;
            }
            case "/alipay/orderinfo_metronome.php": {
                Map<String, String> order = newOrder(q);
                body = "out_trade_no=" + order.get("id") + "&subject=" + q.get("description") + "&total_amount=" + q.get("price");
                break;
            }
            case "/wechat/pre_id_metronome.php": {
                Map<String, String> order = newOrder(q);
                String nonce = Long.toHexString(random.nextLong());
                String timeStamp = Long.toString(System.currentTimeMillis() / 1000);
                body = "{\"prepay_id\":\"" + order.get("id") + "\",\"nonceStr\":\"" + nonce + "\",\"timeStamp\":\"" + timeStamp
                        + "\",\"paySign\":\"" + sha256(order.get("id") + nonce + timeStamp + q.get("price")) + "\"}";
                break;
            }
            case "/paid/metronome_paid_add.php":
                synchronized (paid) {
                    paid.add(q);
                }
                body = "{\"code\":0}";
                break;
            default:
                status = 404;
                body = "{\"code\":404}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, String> newOrder(Map<String, String> q) {
        Map<String, String> order = new HashMap<>(q);
        synchronized (orders) {
            order.put("id", "order" + (orders.size() + 1));
            orders.add(order);
        }
        return order;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("back-end stand-in on 127.0.0.1:" + stub.port());
    }
}
