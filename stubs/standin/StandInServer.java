// Stands in for the SDK's account, payment and report server (what RemoteRequests and
// CollectApiRequest call at <host>/api/<name>), which is not reachable from here. It registers
// users, issues captchas and tokens, records zones, creates orders, checks purchases against the
// orders it created and delivers each once, and keeps price reports, activations and reports.
// Every answer is computed from the request and what it stored. The data collector's server is
// stood in for by CollectorEndpoints on the same HTTP server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    private static final long TOKEN_MILLIS = 30L * 60 * 1000;
    private static final long LONG_TOKEN_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final String MERCHANT_ID = "1";
    private static final String SERVER_ID = "1";
    /** Captcha characters and their 3x5 glyphs, row by row ('#' = ink). */
    private static final String GLYPHS = "0123456789ACEFHLPU";
    private static final String[] FONT = {"### #.# #.# #.# ###", ".#. ##. .#. .#. ###", "### ..# ### #.. ###",
            "### ..# ### ..# ###", "#.# #.# ### ..# ..#", "### #.. ### ..# ###", "### #.. ### #.# ###",
            "### ..# ..# ..# ..#", "### #.# ### #.# ###", "### #.# ### ..# ###", ".#. #.# ### #.# #.#",
            "### #.. #.. #.. ###", "### #.. ### #.. ###", "### #.. ### #.. #..", "#.# #.# ### #.# #.#",
            "#.. #.. #.. #.. ###", "### #.# ### #.. #..", "#.# #.# #.# #.# ###"};

    public CollectorEndpoints collector;
    private HttpServer http;
    private ExecutorService workers;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();

    private final Map<String, String> captchas = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> touristByDevice = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Map<String, String>> zones = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final List<Map<String, String>> payInfos = new ArrayList<>();
    private final Map<String, Map<String, String>> activations = new LinkedHashMap<>();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private volatile boolean down;
    private volatile boolean touristRechargeClosed;
    private String lastCaptcha;
    private int serial;

    private interface Route {
        Object answer(Map<String, String> p) throws Refusal;
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class User {
        String uid, username, passwordHash, nickname;
        boolean tourist;
        long lastLogin;
    }

    private static final class Token {
        String uid, access, refresh;
        long expires, longExpires;
        boolean revoked;
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        workers = Executors.newCachedThreadPool();
        http.setExecutor(workers);
        routes.put("config", this::config);
        routes.put("agreement", p -> "<html><body><h1>Agreement</h1><p>Terms of use for game "
                + p.get("app_id") + ".</p></body></html>");
        routes.put("captcha", this::captcha);
        routes.put("register", this::register);
        routes.put("login", p -> loginAnswer(checkPassword(p.get("username"), p.get("password"))));
        routes.put("login_tourist", this::loginTourist);
        routes.put("logout", p -> {
            token(p.get("uid"), p.get("access_token"), -2, false).revoked = true;
            return new JSONObject();
        });
        routes.put("user_info", p -> userJson(token(p.get("uid"), p.get("access_token"), -101, false)));
        routes.put("refresh", p -> userJson(issueToken(token(p.get("uid"), p.get("access_token"), -2, true).uid)));
        routes.put("notify_zone", this::notifyZone);
        routes.put("pay_order", this::payOrder);
        routes.put("verify_purchase", this::verifyPurchase);
        routes.put("pay_info", this::payInfo);
        routes.put("activate", this::activate);
        routes.put("collect", this::collect);
        http.createContext("/api/", this::serve);
        collector = new CollectorEndpoints(http);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Route route = routes.get(exchange.getRequestURI().getPath().substring("/api/".length()));
            if (down) {
                send(exchange, 503, "application/json", error(-503, "server unavailable"));
            } else if (route == null) {
                send(exchange, 404, "application/json", error(-404, "no such api"));
            } else {
                Map<String, String> params = params(exchange);
                Object answer;
                synchronized (this) {
                    try {
                        answer = route.answer(params);
                    } catch (Refusal refusal) {
                        answer = json("code", refusal.code, "message", refusal.getMessage());
                    }
                }
                if (answer instanceof byte[]) {
                    send(exchange, 200, "image/png", (byte[]) answer);
                } else if (answer instanceof String) {
                    send(exchange, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
                } else {
                    JSONObject json = (JSONObject) answer;
                    if (!json.has("code")) {
                        json.put("code", 0);
                    }
                    send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "application/json", error(-500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    // ---- endpoints ----

    private Object config(Map<String, String> p) throws Refusal {
        return json("server_time", now(), "agreement_switch", 1,
                "agreement_url", url() + "/api/agreement?app_id=" + required(p, "app_id"),
                "merchant_id", MERCHANT_ID, "game_id", p.get("app_id"), "server_id", SERVER_ID);
    }

    private Object captcha(Map<String, String> p) throws Refusal {
        String key = required(p, "captcha_key");
        StringBuilder text = new StringBuilder();
        for (int i = 4 + random.nextInt(5); i > 0; i--) {
            text.append(GLYPHS.charAt(random.nextInt(GLYPHS.length())));
        }
        lastCaptcha = text.toString();
        captchas.put(key, lastCaptcha);
        return png(lastCaptcha);
    }

    private Object register(Map<String, String> p) throws Refusal {
        String expected = captchas.get(p.get("captcha_key"));
        refuseIf(expected == null || !expected.equalsIgnoreCase(p.get("captcha")), -105, "captcha does not match");
        User user = addAccount(p.get("username"), p.get("password"));
        captchas.remove(p.get("captcha_key"));
        return loginAnswer(user);
    }

    private Object loginTourist(Map<String, String> p) throws Refusal {
        String device = required(p, "device_id");
        User user = users.get(touristByDevice.get(device));
        if (user == null) {
            user = new User();
            user.uid = String.valueOf(900000 + ++serial);
            user.nickname = "guest" + user.uid;
            user.tourist = true;
            users.put(user.uid, user);
            touristByDevice.put(device, user.uid);
        }
        return loginAnswer(user);
    }

    private Object notifyZone(Map<String, String> p) throws Refusal {
        Token token = token(p.get("uid"), p.get("access_token"), -101, false);
        Map<String, String> zone = new LinkedHashMap<>();
        for (String key : new String[]{"zone_id", "zone_name", "gsid", "role_name"}) {
            zone.put(key, required(p, key));
        }
        zones.put(token.uid, zone);
        return new JSONObject();
    }

    private Object payOrder(Map<String, String> p) throws Refusal {
        String payer = p.containsKey("login_uid") && !p.get("login_uid").isEmpty() ? p.get("login_uid") : p.get("uid");
        Token token = token(payer, p.get("access_token"), -101, false);
        refuseIf(users.get(token.uid).tourist && touristRechargeClosed, -15, "recharge is closed to tourists");
        String product = required(p, "out_trade_no");
        try {
            refuseIf(new BigDecimal(required(p, "money")).signum() < 0, -400, "money is negative");
        } catch (NumberFormatException e) {
            throw new Refusal(-400, "money is not an amount");
        }
        Map<String, String> order = new LinkedHashMap<>(p);
        order.put("payer", token.uid);
        order.put("product_id", product);
        order.put("bs_trade_no", "BS" + now() + (++serial));
        order.put("recharge_order_no", "RO" + now() + serial);
        order.put("delivered", "false");
        orders.put(order.get("recharge_order_no"), order);
        return json("bs_trade_no", order.get("bs_trade_no"), "product_id", product,
                "recharge_order_no", order.get("recharge_order_no"));
    }

    private Object verifyPurchase(Map<String, String> p) throws Refusal {
        JSONObject purchase;
        try {
            purchase = new JSONObject(required(p, "purchase_data"));
        } catch (JSONException e) {
            throw new Refusal(-10001, "purchase data is not JSON");
        }
        String payload = purchase.optString("developerPayload");
        Map<String, String> order = orders.get(p.get("recharge_order_no"));
        if (order == null) {
            order = orders.get(payload);
        }
        refuseIf(order == null, -404, "no such order");
        refuseIf(!payload.equals(order.get("recharge_order_no"))
                || !purchase.optString("productId").equals(order.get("product_id")), -400,
                "purchase does not match the order");
        refuseIf(purchase.optInt("purchaseState", -1) != 0, -400, "purchase is not paid");
        // the billing stand-in signs with the Base64 SHA-256 of the purchase data
        refuseIf(!hash(p.get("purchase_data")).equals(required(p, "signature")), -3, "purchase is not signed");
        String uid = p.getOrDefault("uid", "");
        refuseIf(!uid.isEmpty() && !uid.equals(order.get("payer")), -403, "purchase is not the payer's");
        refuseIf("true".equals(order.get("delivered")), -1002, "order already delivered");
        order.put("delivered", "true");
        order.put("purchase_order_id", purchase.optString("orderId"));
        return json("bs_trade_no", order.get("bs_trade_no"), "delivered", true);
    }

    private Object payInfo(Map<String, String> p) throws Refusal {
        refuseIf(!orders.containsKey(p.get("recharge_order_no")), -404, "no such order");
        Map<String, String> info = new LinkedHashMap<>();
        for (String key : new String[]{"recharge_order_no", "uid", "price", "currency"}) {
            info.put(key, required(p, key));
        }
        payInfos.add(info);
        return json("recorded", true);
    }

    private Object activate(Map<String, String> p) throws Refusal {
        String device = required(p, "device_id");
        boolean first = !activations.containsKey(device);
        if (first) {
            Map<String, String> activation = new LinkedHashMap<>();
            activation.put("device_id", device);
            activation.put("app_id", required(p, "app_id"));
            activation.put("time", String.valueOf(now()));
            activation.put("reported", "false");
            activations.put(device, activation);
        }
        return json("first", first);
    }

    private Object collect(Map<String, String> p) throws Refusal {
        String event = required(p, "event");
        if ("60100".equals(event)) {
            Map<String, String> activation = activations.get(p.get("device_id"));
            refuseIf(activation == null, 500010, "device was not activated");
            activation.put("reported", "true");
        } else if ("60300".equals(event)) {
            try {
                new JSONObject(required(p, "data"));
            } catch (JSONException e) {
                throw new Refusal(-10001, "role data is not JSON");
            }
        }
        reports.add(new LinkedHashMap<>(p));
        return json("received", reports.size());
    }

    // ---- accounts and tokens ----

    private User addAccount(String name, String password) throws Refusal {
        refuseIf(name == null || name.length() > 20, 500005, "user name too long");
        refuseIf(!name.matches("[A-Za-z0-9_.@-]{3,20}"), 500007, "user name format");
        refuseIf(password == null || password.length() < 6 || password.length() > 31, 500006,
                "password must have 6 to 31 characters");
        refuseIf(byName(name) != null, 500008, "user name exists");
        User user = new User();
        user.uid = String.valueOf(10000 + ++serial);
        user.username = name;
        user.nickname = name;
        user.passwordHash = hash(password);
        users.put(user.uid, user);
        return user;
    }

    private User checkPassword(String name, String password) throws Refusal {
        User user = byName(name);
        refuseIf(user == null, 500003, "no such user");
        refuseIf(!user.passwordHash.equals(hash(String.valueOf(password))), 500002, "wrong password");
        return user;
    }

    private User byName(String name) {
        for (User user : users.values()) {
            if (!user.tourist && user.username.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    private Object loginAnswer(User user) {
        user.lastLogin = now();
        return userJson(issueToken(user.uid));
    }

    private Token issueToken(String uid) {
        Token token = new Token();
        token.uid = uid;
        token.access = randomHex();
        token.refresh = randomHex();
        token.expires = now() + TOKEN_MILLIS;
        token.longExpires = now() + LONG_TOKEN_MILLIS;
        tokens.put(token.access, token);
        return token;
    }

    /** The token named, if it belongs to uid and is still good (to its long expiry for a refresh). */
    private Token token(String uid, String access, int code, boolean refresh) throws Refusal {
        Token token = tokens.get(access);
        if (token == null || token.revoked || !token.uid.equals(uid)
                || now() >= (refresh ? token.longExpires : token.expires)) {
            throw new Refusal(code, code == -101 ? "not logged in" : "access key invalid");
        }
        return token;
    }

    private JSONObject userJson(Token token) {
        User user = users.get(token.uid);
        Object uid = user.tourist ? (Object) Long.parseLong(user.uid) : user.uid;
        return json("uid", uid, "username", user.tourist ? "" : user.username, "nickname", user.nickname,
                "access_token", token.access, "refresh_token", token.refresh, "expire_times", token.expires,
                "long_expire_times", token.longExpires, "last_login_time", user.lastLogin, "avatar", "", "s_avatar", "");
    }

    // ---- for tests ----

    public synchronized String addUser(String name, String password) throws Exception {
        return addAccount(name, password).uid;
    }

    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    /** uid, username and nickname of the account with this name, or null. */
    public synchronized Map<String, String> userNamed(String name) {
        User user = byName(name);
        if (user == null) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("uid", user.uid);
        fields.put("username", user.username);
        fields.put("nickname", user.nickname);
        return fields;
    }

    public synchronized Map<String, String> zoneOf(String uid) {
        return zones.containsKey(uid) ? new LinkedHashMap<>(zones.get(uid)) : null;
    }

    public synchronized void revokeTokens(String uid) {
        for (Token token : tokens.values()) {
            if (token.uid.equals(uid)) {
                token.revoked = true;
            }
        }
    }

    /** While down, every /api/ call answers HTTP 503. */
    public void setDown(boolean down) {
        this.down = down;
    }

    public void setTouristRechargeClosed(boolean closed) {
        touristRechargeClosed = closed;
    }

    public synchronized int orderCount() {
        return orders.size();
    }

    /** Whether the order with this bs_trade_no (or recharge order no) has been delivered. */
    public synchronized boolean isDelivered(String tradeNo) {
        for (Map<String, String> order : orders.values()) {
            if (tradeNo.equals(order.get("bs_trade_no")) || tradeNo.equals(order.get("recharge_order_no"))) {
                return "true".equals(order.get("delivered"));
            }
        }
        return false;
    }

    /** "price currency" of the last price report for the order, or null. */
    public synchronized String priceReport(String rechargeOrderNo) {
        String found = null;
        for (Map<String, String> info : payInfos) {
            if (info.get("recharge_order_no").equals(rechargeOrderNo)) {
                found = info.get("price") + " " + info.get("currency");
            }
        }
        return found;
    }

    public synchronized List<Map<String, String>> activations() {
        return new ArrayList<>(activations.values());
    }

    /** The params of every report received with this event number, oldest first. */
    public synchronized List<Map<String, String>> reportsOf(String event) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> report : reports) {
            if (event.equals(report.get("event"))) {
                found.add(report);
            }
        }
        return found;
    }

    // ---- helpers ----

    private long now() {
        return System.currentTimeMillis();
    }

    private static void refuseIf(boolean refused, int code, String message) throws Refusal {
        if (refused) {
            throw new Refusal(code, message);
        }
    }

    private static String required(Map<String, String> p, String key) throws Refusal {
        String value = p.get(key);
        if (value == null) {
            throw new Refusal(-400, "missing " + key);
        }
        return value;
    }

    private String randomHex() {
        return new BigInteger(128, random).toString(16);
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text in dark glyphs on a light ground with some noise, as a PNG. */
    private byte[] png(String text) {
        int scale = 6;
        BufferedImage image = new BufferedImage((text.length() * 4 + 1) * scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xf4f4f4));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x203060));
        for (int i = 0; i < text.length(); i++) {
            String glyph = FONT[GLYPHS.indexOf(text.charAt(i))].replace(" ", "");
            for (int cell = 0; cell < 15; cell++) {
                if (glyph.charAt(cell) == '#') {
                    g.fillRect((i * 4 + 1 + cell % 3) * scale, (cell / 3 + 1) * scale, scale, scale);
                }
            }
        }
        g.setColor(Color.GRAY);
        for (int dot = image.getWidth() * image.getHeight() / 40; dot > 0; dot--) {
            g.fillRect(random.nextInt(image.getWidth()), random.nextInt(image.getHeight()), 2, 2);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static JSONObject json(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static byte[] error(int code, String message) {
        return json("code", code, "message", message).toString().getBytes(StandardCharsets.UTF_8);
    }

    static Map<String, String> params(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (String text : new String[]{exchange.getRequestURI().getRawQuery(), body}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
