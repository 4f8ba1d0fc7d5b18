/*
 * Stand-in for the taxi server, the directions service and the routing service, which can't be had
 * here. Start: java stubs/server/TaxiServer.java [port] [keystore]   (from the project's root)
 * - http://127.0.0.1:PORT/mc/cu/FILE.php: the app's calls, on its own data (data.properties,
 *   settings.json); /mc/pi/N.png: driver pictures, profile.png the fallback; /mc/cu/pay.php: the
 *   billing page, a stand-in that always answers unpaid.
 * - http://127.0.0.1:PORT/drv/CALL: the drivers' side (dispatch is a plain stand-in): accept, move,
 *   pickup, finish, cancel; and for tests: credit, log, reset.
 * - https on 127.0.0.1:443: /maps/api/directions/json and /routes/route/v1/driving/..., computed from
 *   the coordinates asked for. The app's JVM reaches it through a hosts file (stubs/hosts) and the
 *   trust store this program writes (keytool) when it is missing.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TaxiServer {
    static final Path DIR = Path.of("stubs", "server");
    static final String PASS = "stubpass";
    static String self;
    static String settings;
    static Properties data;
    static double radiusKm;
    static final SecureRandom random = new SecureRandom();

    static class User {
        int id;
        String mobile, pp = "";
        double balance;
        List<String> payments = new ArrayList<>();
    }

    static class Driver {
        int id, agency, code, carType;
        String agencyName, phone, car, colour, plate, name, mobile;
        double lat, lng;
        boolean acceptsAtOnce;
        int busyWith;
    }

    /** status: 0 waiting, 1 accepted, 2 picked up, 3 cancelled by the user, 4 by the driver, 5 finished */
    static class Service {
        int id, user, carType, status, star;
        Driver driver;
        double fromLat, fromLng, price, paid;
        String offcode, params;
        boolean reported;
    }

    static final Map<String, User> usersByMobile = new HashMap<>();
    static final Map<Integer, User> users = new HashMap<>();
    static final List<Driver> drivers = new ArrayList<>();
    static final Map<Integer, Service> services = new LinkedHashMap<>();
    static final List<String> log = new ArrayList<>();
    static int nextId;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String keystore = args.length > 1 ? args[1] : "target/stubs.jks";
        self = "127.0.0.1:" + port;
        reset();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", TaxiServer::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(keystore)));
        https.createContext("/", TaxiServer::handle);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.out.println("taxi server stand-in on http://" + self + " and https://127.0.0.1:443");
    }

    static SSLContext tls(String keystore) throws Exception {
        File ks = new File(keystore);
        if (!ks.exists()) {
            ks.getAbsoluteFile().getParentFile().mkdirs();
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=stubs", "-ext", "SAN=dns:maps.googleapis.com,dns:map.ir,dns:localhost,ip:127.0.0.1",
                    "-keystore", keystore, "-storetype", "JKS", "-storepass", PASS, "-keypass", PASS).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static synchronized void reset() throws Exception {
        settings = Files.readString(DIR.resolve("settings.json"));
        data = new Properties();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(DIR.resolve("data.properties").toFile()), StandardCharsets.UTF_8)) {
            data.load(r);
        }
        radiusKm = Double.parseDouble(data.getProperty("radius.km"));
        usersByMobile.clear();
        users.clear();
        services.clear();
        log.clear();
        drivers.clear();
        nextId = 1000;
        for (String key : data.stringPropertyNames()) {
            if (!key.startsWith("driver.")) continue;
            String[] f = data.getProperty(key).split("\\|");
            Driver d = new Driver();
            d.id = Integer.parseInt(key.substring(7));
            d.agency = Integer.parseInt(f[0]);
            d.agencyName = f[1];
            d.phone = f[2];
            d.code = Integer.parseInt(f[3]);
            d.car = f[4];
            d.colour = f[5];
            d.plate = f[6];
            d.name = f[7];
            d.mobile = f[8];
            d.lat = Double.parseDouble(f[9]);
            d.lng = Double.parseDouble(f[10]);
            d.carType = Integer.parseInt(f[11]);
            d.acceptsAtOnce = Boolean.parseBoolean(f[12]);
            drivers.add(d);
        }
        drivers.sort((a, b) -> a.id - b.id);
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> p = form(body);
            if (query != null) p.putAll(form(query));
            if (path.startsWith("/mc/pi/")) {
                Path f = DIR.resolve(path.substring(7));
                synchronized (TaxiServer.class) {
                    log.add(path.substring(4));
                }
                if (path.endsWith(".png") && Files.exists(f)) send(ex, 200, "image/png", Files.readAllBytes(f));
                else send(ex, 404, "text/plain", "not found".getBytes());
                return;
            }
            // the routing service answers after a while, as over a network; the app's screen
            // handles its position reply before the route arrives
            if (path.startsWith("/routes/")) Thread.sleep(100);
            String reply;
            synchronized (TaxiServer.class) {
                if (path.startsWith("/mc/cu/")) {
                    String file = path.substring(7).replace(".php", "");
                    if (!file.equals("pos") && !file.equals("svr3check")) log.add(file + "?" + (body.isEmpty() ? query : body));
                    reply = app(file, p);
                } else if (path.startsWith("/drv/")) reply = driverSide(path.substring(5), p);
                else if (path.equals("/maps/api/directions/json")) reply = directions(p);
                else if (path.startsWith("/routes/route/v1/driving/")) reply = route(path.substring(25));
                else reply = null;
            }
            if (reply == null) send(ex, 404, "text/plain", "not found".getBytes());
            else send(ex, 200, reply.startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes());
            } catch (Exception ignored) {
            }
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static double num(Map<String, String> p, String k) {
        try {
            return Double.parseDouble(p.get(k));
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    // ---- the app's calls ----

    static String app(String file, Map<String, String> p) {
        if (file.equals("login")) return login(p.get("mobile"));
        if (file.equals("pay")) return billing(p);
        if (file.equals("call")) return "ok";
        if (file.equals("pos") && !services.containsKey((int) num(p, "svr"))) return "{\"res\":10}";
        User u = users.get((int) num(p, "id"));
        // the keys are checked when they are sent (the agency address of serveronly gets none or uu only)
        if (u == null || (p.containsKey("uu") && !p.get("uu").equals("u" + u.id)) || (p.containsKey("pp") && !p.get("pp").equals(u.pp)))
            return file.startsWith("svr3") || file.equals("pos") || file.equals("mudebt") || file.equals("payreport") || file.equals("reserve") ? "{\"res\":0}" : "false";
        Service s = services.get((int) num(p, "svr"));
        if (s != null && s.user != u.id) s = null;
        switch (file) {
            case "svr3": return request(u, p);
            case "svr3check": {
                Service w = services.get((int) num(p, "svrid"));
                if (w == null || w.user != u.id) return "{\"res\":0}";
                if (w.status == 1 || w.status == 2) return "{\"res\":1,\"id\":" + w.id + ",\"driver\":" + driverJson(w.driver) + "}";
                return "{\"res\":" + (w.status == 0 ? 2 : -1) + "}";
            }
            case "cancel":
                if (s == null || s.status > 2) return "nosvr";
                close(s, 3);
                return "true";
            case "pos":
                if (s == null || s.reported) return "{\"res\":10}";
                if (s.status >= 3) {
                    s.reported = true;
                    return "{\"res\":1,\"status\":" + s.status + ",\"price\":" + s.price + "}";
                }
                if (s.driver == null) return "{\"res\":1,\"status\":0}";
                return "{\"res\":1,\"driverid\":" + s.driver.id + ",\"lat\":" + s.driver.lat + ",\"lng\":" + s.driver.lng + ",\"status\":" + s.status + "}";
            case "mudebt": {
                if (s == null) return "{\"res\":0}";
                String[] off = s.offcode == null ? null : data.getProperty("offcode." + s.offcode, "").split("\\|");
                boolean hasOff = off != null && off.length == 2;
                return "{\"res\":1,\"b\":" + u.balance + ",\"pay\":" + (s.paid > 0 ? String.valueOf(s.paid) : "null")
                        + ",\"offvalue\":" + (hasOff ? off[1] : "null") + ",\"offisstatic\":" + (hasOff && off[0].equals("fixed")) + "}";
            }
            case "setpay": {
                double v = num(p, "v");
                if (s == null || !(v > 0)) return "false";
                if (u.balance < v) return "nocreadit";
                u.balance -= v;
                s.paid += v;
                payment(u, -v, 1, "svr" + s.id);
                return "true";
            }
            case "payreport": {
                List<String> rows = new ArrayList<>();
                for (String r : u.payments)
                    if (!"1".equals(p.get("s")) || r.contains("\"Status\":1")) rows.add(r);
                return "{\"res\":" + (rows.isEmpty() ? -1 : 1) + ",\"b\":" + Math.round(u.balance) + ",\"r\":[" + String.join(",", rows) + "]}";
            }
            case "reserve": {
                String time = p.getOrDefault("time", "");
                Service r = time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d") ? trip(u, p) : null;
                if (r == null) return "{\"res\":0}";
                r.params = "reserve " + time;
                return "{\"res\":1,\"id\":" + r.id + "}";
            }
            case "star": {
                int star = (int) num(p, "star");
                if (s == null || s.status != 5 || star < 1 || star > 5) return "false";
                s.star = star;
                return "true";
            }
            default: return null;
        }
    }

    static String login(String mobile) {
        if (mobile == null || !mobile.matches("0?9\\d{9}")) return "{\"res\":0}";
        mobile = mobile.startsWith("0") ? mobile : "0" + mobile;
        User u = usersByMobile.get(mobile);
        if (u == null) {
            u = new User();
            u.id = users.size() + 1;
            u.mobile = mobile;
            usersByMobile.put(mobile, u);
            users.put(u.id, u);
        }
        u.pp = Long.toHexString(random.nextLong());
        return "{\"res\":1,\"id\":\"" + u.id + "\",\"uu\":\"u" + u.id + "\",\"pp\":\"" + u.pp + "\",\"set\":" + settings + "}";
    }

    static Service trip(User u, Map<String, String> p) {
        double lat = num(p, "fromlat"), lng = num(p, "fromlng"), price = num(p, "price"), t = num(p, "t");
        if (!(lat != 0) || Double.isNaN(lng) || Double.isNaN(price) || Double.isNaN(t) || Double.isNaN(num(p, "tolat"))) return null;
        Service s = new Service();
        s.id = ++nextId;
        s.user = u.id;
        s.fromLat = lat;
        s.fromLng = lng;
        s.price = price;
        s.carType = (int) t;
        s.offcode = p.get("offcode");
        s.params = String.valueOf(p);
        services.put(s.id, s);
        return s;
    }

    static String request(User u, Map<String, String> p) {
        if (Double.isNaN(num(p, "fromlat")) || Double.isNaN(num(p, "t"))) return "{\"res\":0}";
        if (data.getProperty("blocked", "").contains(u.mobile)) return "{\"res\":-3}";
        List<Driver> near = new ArrayList<>();
        for (Driver d : drivers)
            if (d.carType == (int) num(p, "t") && km(d.lat, d.lng, num(p, "fromlat"), num(p, "fromlng")) <= radiusKm) near.add(d);
        if (near.isEmpty()) return "{\"res\":-1}";
        near.removeIf(d -> d.busyWith != 0);
        if (near.isEmpty()) return "{\"res\":-2}";
        Service s = trip(u, p);
        if (s == null) return "{\"res\":0}";
        for (Driver d : near)
            if (d.acceptsAtOnce) {
                assign(s, d);
                return "{\"res\":-4,\"id\":" + s.id + ",\"driver\":" + driverJson(d) + "}";
            }
        return "{\"res\":1,\"id\":" + s.id + "}";
    }

    static void assign(Service s, Driver d) {
        s.driver = d;
        s.status = 1;
        d.busyWith = s.id;
    }

    static void close(Service s, int status) {
        s.status = status;
        if (s.driver != null) s.driver.busyWith = 0;
    }

    static String driverJson(Driver d) {
        return "{\"ID\":" + d.id + ",\"AjancID\":" + d.agency + ",\"Code\":" + d.code + ",\"CarTyp\":" + q(d.car) + ",\"CarColor\":" + q(d.colour)
                + ",\"Pelak\":" + q(d.plate) + ",\"Name\":" + q(d.name) + ",\"AjancName\":" + q(d.agencyName) + ",\"Phone\":" + q(d.phone)
                + ",\"Mobile\":" + q(d.mobile) + ",\"IP\":" + q(self) + "}";
    }

    static void payment(User u, double value, int status, String ref) {
        LocalDateTime now = LocalDateTime.now();
        u.payments.add(0, "{\"Value\":" + value + ",\"Status\":" + status + ",\"Date\":\"" + now.toLocalDate() + "\",\"Time\":\""
                + now.toLocalTime().withNano(0) + "\",\"ref\":" + q(ref) + "}");
    }

    /** The billing page: nothing is paid here; the attempt is listed as failed. */
    static String billing(Map<String, String> p) {
        User u = users.get((int) num(p, "id"));
        double v = num(p, "p");
        if (u != null && v > 0) payment(u, settings.matches("(?s).*\"is(rial|othercurency)\": true.*") ? v : v / 10, 0, null);
        return "<html><body><p>پرداخت انجام نشد</p></body></html>";
    }

    // ---- the drivers' side and the tests' calls ----

    static String driverSide(String call, Map<String, String> p) throws Exception {
        Service s = services.get((int) num(p, "svr"));
        Driver d = null;
        for (Driver x : drivers) if (x.id == (int) num(p, "driver")) d = x;
        switch (call) {
            case "accept":
                if (s == null || s.status != 0) return "false";
                if (d == null)
                    for (Driver x : drivers)
                        if (d == null && x.busyWith == 0 && x.carType == s.carType) d = x;
                if (d == null || d.busyWith != 0) return "false";
                assign(s, d);
                return "true";
            case "move":
                if (d == null) return "false";
                d.lat = num(p, "lat");
                d.lng = num(p, "lng");
                return "true";
            case "pickup":
                if (s == null || s.status != 1) return "false";
                s.status = 2;
                return "true";
            case "finish":
                if (s == null || s.status != 2) return "false";
                s.price = num(p, "price");
                close(s, 5);
                return "true";
            case "cancel":
                if (s == null || s.status > 2) return "false";
                s.price = 0;
                close(s, 4);
                return "true";
            case "credit": {
                User u = users.get((int) num(p, "id"));
                if (u == null) return "false";
                u.balance += num(p, "v");
                payment(u, num(p, "v"), 1, null);
                return "true";
            }
            case "service":
                return s == null ? "null" : "{\"id\":" + s.id + ",\"status\":" + s.status + ",\"star\":" + s.star + ",\"paid\":" + s.paid
                        + ",\"driver\":" + (s.driver == null ? 0 : s.driver.id) + ",\"params\":" + q(s.params) + "}";
            case "log":
                return String.join("\n", log);
            case "reset":
                reset();
                return "true";
            default:
                return null;
        }
    }

    // ---- directions and routing ----

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.PI / 180, a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lng2 - lng1) * r / 2), 2);
        return 6371.0088 * 2 * Math.asin(Math.sqrt(a));
    }

    /** seconds at 30 km/h */
    static long seconds(double metres) {
        return Math.round(metres / 30000 * 3600);
    }

    /** Two routes, the great-circle one and a longer alternative, as the service gives alternatives. */
    static String directions(Map<String, String> p) {
        String[] o = p.getOrDefault("origin", "").split(","), d = p.getOrDefault("destination", "").split(",");
        // Google's Directions API also accepts addresses or place names as origin and destination.
        // This takes only "lat,lng" pairs, and a part that is not a number throws, which handle
        // answers with a 500.
        if (o.length != 2 || d.length != 2) return "{\"routes\":[],\"status\":\"INVALID_REQUEST\"}";
        long m = Math.round(km(Double.parseDouble(o[0]), Double.parseDouble(o[1]), Double.parseDouble(d[0]), Double.parseDouble(d[1])) * 1000);
        // Each route has a single leg holding only the numeric distance in metres and duration in
        // seconds, with none of the steps, polylines or text fields Google sends. Example:
        // 35.70,51.40 to 35.76,51.41 is about 6.73 km, giving 808 s, and the alternative, 1.25
        // times as long, gives 1010 s.
        return "{\"routes\":[" + leg(m) + "," + leg(Math.round(m * 1.25)) + "],\"status\":\"OK\"}";
    }

    static String leg(long metres) {
        return "{\"legs\":[{\"distance\":{\"value\":" + metres + "},\"duration\":{\"value\":" + seconds(metres) + "}}]}";
    }

    /** lng,lat;lng,lat: one route whose steps run from the start to the end in five parts. */
    static String route(String coords) {
        String[] pts = coords.split(";");
        // Only the first two lng,lat pairs are read, so further waypoints are ignored. OSRM's
        // query options are ignored too, since the query is not part of the path passed in. Fewer
        // than two pairs throw, and handle answers with a 500.
        String[] a = pts[0].split(","), b = pts[1].split(",");
        double lng1 = Double.parseDouble(a[0]), lat1 = Double.parseDouble(a[1]), lng2 = Double.parseDouble(b[0]), lat2 = Double.parseDouble(b[1]);
        double metres = km(lat1, lng1, lat2, lng2) * 1000;
        List<String> steps = new ArrayList<>();
        // OSRM's distance follows roads, and its steps carry a maneuver type, modifier, bearings
        // and geometry. Here the distance is the great-circle one, and the six steps (i from 0 to
        // 5) hold only locations spaced evenly on the straight line. The route has no geometry
        // field.
        for (int i = 0; i <= 5; i++)
            steps.add("{\"maneuver\":{\"location\":[" + (lng1 + (lng2 - lng1) * i / 5) + "," + (lat1 + (lat2 - lat1) * i / 5) + "]}}");
        return "{\"code\":\"Ok\",\"routes\":[{\"distance\":" + metres + ",\"duration\":" + seconds(metres) + ",\"legs\":[{\"steps\":["
                + String.join(",", steps) + "]}]}]}";
    }
}
