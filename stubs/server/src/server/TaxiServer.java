package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static server.Json.obj;

/**
 * Replacement for the app's backend, on this machine only (127.0.0.1). One HTTPS port, whose
 * certificate is issued by the CA in the app's R.raw.tm_ca_root_cert, serves the taxi caller API
 * (/taxi_caller_api/{version}/{method}) and the payment gate (/gate/{version}/...); one plain HTTP
 * port serves the clients that don't carry that CA: push registration (/api/{version}/...), the
 * geoservice (/geoservice/...), the 2GIS (/allalin/...) and Yandex (/yandex/geocode/) geocoders and the orders'
 * agreement PDFs (/agreement/{order_id}.pdf). Both ports
 * answer every path. Run: java -cp ... server.TaxiServer [httpsPort [httpPort [stepSeconds]]]
 */
public final class TaxiServer {
    public static final int HTTPS_PORT = 18443, HTTP_PORT = 8088;

    private final Object lock = new Object();
    private final World world;
    private final Gate gate;
    private final Geo geo;
    private final Map<String, JsonObject> pushTokens = new LinkedHashMap<>();
    private HttpsServer https;
    private HttpServer http;

    private TaxiServer(Path dir, long stepMillis) throws IOException {
        JsonObject company = JsonParser.parseString(Files.readString(dir.resolve("data/company.json"))).getAsJsonObject();
        geo = new Geo(JsonParser.parseString(Files.readString(dir.resolve("data/addresses.json"))).getAsJsonArray());
        gate = new Gate(stepMillis);
        world = new World(company, geo, gate, stepMillis);
        gate.world = world;
    }

    /** Starts the server on 127.0.0.1; an order stays stepMillis in each of its states. */
    public static TaxiServer start(int httpsPort, int httpPort, long stepMillis) throws Exception {
        Path dir = Path.of(System.getProperty("taxi.server.dir", "stubs/server"));
        TaxiServer s = new TaxiServer(dir, stepMillis);
        // Both servers bind only to the loopback address, so only clients on this machine can
        // reach them. The public backend and geocoders the app normally calls are reached over the
        // network.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        s.https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir.resolve("tls/server.p12"))));
        s.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        s.world.documentsBase = "http://" + loopback.getHostAddress() + ":" + s.http.getAddress().getPort();
        for (HttpServer server : new HttpServer[]{s.https, s.http}) {
            server.createContext("/", s::exchange);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "taxi-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return s;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** The last confirmation code sent to the phone (what the SMS would carry). */
    public String lastCode(String phone) {
        synchronized (lock) {
            return world.lastCodes.get(phone);
        }
    }

    /** The push server's registration of a device's push token; null when it is not registered. */
    public JsonObject pushToken(String token) {
        synchronized (lock) {
            return pushTokens.get(token);
        }
    }

    /** The last amount held on a card being bound by the owner, or the code of a payment of the app. */
    public String lastGateCode(String ownerOrApp) {
        synchronized (lock) {
            return gate.lastConfirmCodes.get(ownerOrApp);
        }
    }

    private static SSLContext sslContext(Path keystore) throws Exception {
        char[] password = "taxophone".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject answer;
        byte[] document = null, page = null;
        try {
            List<String> path = new ArrayList<>();
            for (String p : ex.getRequestURI().getRawPath().split("/")) if (!p.isEmpty()) path.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = new JsonObject();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (!raw.isBlank() && !raw.startsWith("{") && type != null && type.startsWith("application/x-www-form-urlencoded")) {
                // a browser's posted form (the gate's card form)
                for (Map.Entry<String, String> f : query(raw).entrySet()) body.addProperty(f.getKey(), f.getValue());
            } else if (!raw.isBlank()) {
                JsonElement e = JsonParser.parseString(raw);
                if (e.isJsonObject()) body = e.getAsJsonObject();
            }
            synchronized (lock) {
                String root = path.isEmpty() ? "" : path.get(0);
                if (root.equals("taxi_caller_api") && path.size() == 3) {
                    answer = world.handle(path.get(2), query, body);
                } else if (root.equals("gate") && path.size() >= 2) {
                    Gate.Answer a = gate.handle(ex.getRequestMethod(), path.subList(2, path.size()), query, body);
                    status = a.status;
                    answer = a.body;
                    if (a.page != null) page = a.page.getBytes(StandardCharsets.UTF_8);
                    if (a.location != null) ex.getResponseHeaders().set("Location", a.location);
                } else if (root.equals("api") && path.size() >= 3) {
                    answer = push(path.subList(2, path.size()), query, body);
                } else if (root.equals("geoservice")) {
                    answer = geo.geoservice(ex.getRequestURI().getPath(), query);
                } else if (root.equals("allalin")) {
                    answer = geo.doubleGis(query);
                } else if (root.equals("yandex") && path.size() >= 2 && path.get(1).equals("geocode")) {
                    answer = geo.yandex(query);
                } else if (root.equals("agreement") && path.size() == 2 && path.get(1).endsWith(".pdf")) {
                    document = world.agreementPdf(Long.parseLong(path.get(1).replace(".pdf", "")));
                    status = document == null ? 404 : 200;
                    answer = document == null ? obj("message", "Not Found") : null;
                } else {
                    status = 404;
                    answer = obj("message", "Not Found");
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = obj("message", String.valueOf(e));
        }
        byte[] out = document != null ? document : page != null ? page : answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", document != null ? "application/pdf" : page != null ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Push registration: a device's push token, the client it belongs to and the taxi service whose cities it hears about. */
    private JsonObject push(List<String> path, Map<String, String> q, JsonObject body) {
        String call = String.join("/", path);
        switch (call) {
            case "tokens": {
                String token = Json.str(q, body, "token");
                World.User user = world.usersByToken.get(Json.str(q, body, "auth_token"));
                if (token == null || token.isEmpty()) return World.answer(World.BAD_REQUEST, obj("message", "token required"));
                if (user == null) return World.answer(World.NOT_AUTHORIZED, obj("message", "not authorized"));
                JsonObject entry = obj("token", token, "client_id", user.id, "vtm_key", Json.str(q, body, "vtm_key"),
                        "registered_iso8601", Json.iso(System.currentTimeMillis()));
                pushTokens.put(token, entry);
                return World.answer(World.OK, entry);
            }
            case "tokens/delete":
                return pushTokens.remove(Json.str(q, body, "token")) == null
                        ? World.answer(World.NOT_FOUND, obj()) : World.answer(World.OK, obj());
            case "cities": {
                World.User user = world.usersByToken.get(Json.str(q, body, "auth_token"));
                if (user == null) return World.answer(World.NOT_AUTHORIZED, obj("message", "not authorized"));
                String key = world.company.getAsJsonObject("company").get("tm_key").getAsString();
                JsonArray cities = new JsonArray();
                for (JsonObject entry : pushTokens.values()) {
                    if (entry.get("client_id").getAsLong() == user.id && key.equals(Json.str(Map.of(), entry, "vtm_key"))) {
                        for (JsonElement c : world.company.getAsJsonArray("cities")) cities.add(c.getAsJsonObject().get("id").getAsString());
                        break;
                    }
                }
                return World.answer(World.OK, obj("cities", cities));
            }
            default:
                return World.answer(World.NOT_FOUND, obj("message", "unknown call " + call));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            q.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    public static void main(String[] args) throws Exception {
        int httpsPort = args.length > 0 ? Integer.parseInt(args[0]) : HTTPS_PORT;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : HTTP_PORT;
        long step = args.length > 2 ? Long.parseLong(args[2]) * 1000 : 15_000;
        start(httpsPort, httpPort, step);
        System.out.println("[server] https://127.0.0.1:" + httpsPort + "/ and http://127.0.0.1:" + httpPort + "/ " + Arrays.toString(args));
        Thread.currentThread().join();
    }
}
