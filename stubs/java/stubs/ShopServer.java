/*
 * Stand-in for the shop's backend, used by the tests (the real server can't be had). Not app code:
 * it lives in stubs/ and builds with the tests (pom.xml adds stubs/java as a test source root and
 * stubs/data as a test resource folder).
 *
 * Start it by hand (from the project folder; it runs until stopped, printing what it does, e.g. SMS codes):
 *
 *   mvn -q -B test-compile exec:java -Dexec.mainClass=stubs.ShopServer -Dexec.classpathScope=test
 *
 * Tests start it in-process with ShopServer.start() (once per JVM) and call reset() for a clean state.
 *
 * HTTP: the app's endpoint HttpsConfig.API_DOMAIN = System.getProperty("ishop.api", "http://127.0.0.1:8380/api");
 * this server reads the same property and listens on its host, port and path (loopback only). Form,
 * multipart and query params; dispatch on "action"; answers {"result_code","result_msg","datas"} (1000 =
 * success), uploadpic {"result_code","url"}. It also serves the images its answers name (/img/NAME-WxH.png,
 * drawn as plain colour), the uploaded files (/files/...) and plain H5 pages (/h5/...).
 * Socket pushes: TCP 127.0.0.1:8290 (see Pushes). State: in memory, seeded from stubs/data/seed.json.
 */
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

public class ShopServer {

    public static final int SOCKET_PORT = 8290;
    static volatile boolean verbose;
    private static ShopServer instance;

    private final Store store;
    private final Map<String, Object[]> actions = new HashMap<>();   // action -> {target, method}
    private final Map<String, byte[]> images = new HashMap<>();
    private final String seed;
    private final Path uploads;
    private final java.util.concurrent.atomic.AtomicInteger uploaded = new java.util.concurrent.atomic.AtomicInteger();

    private ShopServer(URI api) throws IOException {
        InetAddress host = InetAddress.getByName(api.getHost());
        if (!host.isLoopbackAddress()) throw new IllegalArgumentException("ishop.api must name a loopback address: " + api);
        int port = api.getPort() < 0 ? 80 : api.getPort();
        String path = api.getPath().isEmpty() ? "/" : api.getPath();
        seed = readSeed();
        uploads = Files.createTempDirectory("ishop-uploads");
        Pushes pushes = new Pushes();
        store = new Store("http://" + api.getHost() + ":" + port + "/", pushes);
        store.load(seed);
        for (Acts a : new Acts[]{new Members(store), new Trade(store)})
            for (Method m : a.getClass().getDeclaredMethods())
                if (java.lang.reflect.Modifier.isPublic(m.getModifiers()) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == Acts.Req.class)
                    actions.put(m.getName(), new Object[]{a, m});
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 50);
        http.createContext(path, this::api);
        http.createContext("/img/", this::image);
        http.createContext("/files/", this::file);
        http.createContext("/h5/", this::page);
        http.setExecutor(Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "shop-http"); t.setDaemon(true); return t; }));
        http.start();
        pushes.start(SOCKET_PORT);
        System.out.println("[shop] stand-in backend on " + api + " (socket 127.0.0.1:" + SOCKET_PORT + "), " + actions.size() + " actions + uploadpic");
    }

    /** Starts the stand-in once per JVM (HTTP and socket) and returns it. */
    public static synchronized ShopServer start() {
        if (instance == null) {
            try {
                instance = new ShopServer(URI.create(System.getProperty("ishop.api", "http://127.0.0.1:8380/api")));
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the stand-in backend", e);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        verbose = true;
        start();
        System.out.println("[shop] seeded logins: 13800000001 / 123456, 13800000002 / 123456 (VIP), 13800000003 / 654321; Ctrl-C stops");
        Thread.currentThread().join();
    }

    /** The last SMS code the server "sent" to this phone (null if none is pending). */
    public String smsCode(String tel) {
        synchronized (store) {
            return store.sms.get(tel);
        }
    }

    /** Whether an app's push socket is bound to this user (bindsocketuid), so pushes to them arrive. */
    public boolean isBound(String userid) {
        return store.pushes.isBound(userid);
    }

    /** Back to the seed state (sessions and socket bindings dropped; the sockets keep running). */
    public void reset() {
        synchronized (store) {
            store.pushes.unbindAll();
            store.load(seed);
        }
    }

    private static String readSeed() throws IOException {
        try (InputStream in = ShopServer.class.getResourceAsStream("/seed.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return new String(Files.readAllBytes(Paths.get("stubs/data/seed.json")), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- the API endpoint

    private void api(HttpExchange ex) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> p = new LinkedHashMap<>();
            byte[][] file = new byte[1][];
            parseQuery(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) parseMultipart(body, type, p, file);
            else parseQuery(new String(body, StandardCharsets.UTF_8), p);
            answer = dispatch(p, file[0]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = Acts.ok("", new JSONObject());
            Store.put(answer, "result_code", Store.ERR);
            Store.put(answer, "result_msg", "服务器错误");
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject dispatch(Map<String, String> p, byte[] file) throws IOException {
        String action = p.getOrDefault("action", "");
        if (action.equals("uploadpic")) return upload(file);
        Object[] target = actions.get(action);
        JSONObject answer;
        synchronized (store) {
            String uid = store.sessions.get(p.getOrDefault("sessioncode", ""));
            JSONObject user = uid != null && uid.equals(p.getOrDefault("userid", uid)) ? store.users.get(uid) : null;
            try {
                if (target == null) throw Acts.fail("未知的请求：" + action);
                store.settle();
                answer = (JSONObject) ((Method) target[1]).invoke(target[0], new Acts.Req(p, user));
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof Store.Fail)) throw new IllegalStateException(action, e.getCause());
                Store.Fail f = (Store.Fail) e.getCause();
                answer = Store.o("result_code", f.code, "result_msg", f.getMessage(), "datas", new JSONObject());
            } catch (Store.Fail f) {
                answer = Store.o("result_code", f.code, "result_msg", f.getMessage(), "datas", new JSONObject());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (verbose) System.out.println("[http] " + p + " -> " + answer.optInt("result_code") + " " + answer.optString("result_msg"));
        return answer;
    }

    /** uploadpic: keeps the file and answers the url the server serves it back on. No session needed. */
    private JSONObject upload(byte[] file) throws IOException {
        if (file == null || file.length == 0) return Store.o("result_code", Store.ERR, "result_msg", "没有收到文件");
        String name = "up" + uploaded.incrementAndGet() + ".jpg";
        Files.write(uploads.resolve(name), file);
        if (verbose) System.out.println("[http] uploadpic " + file.length + " bytes -> " + name);
        return Store.o("result_code", Store.OK, "result_msg", "上传成功", "url", store.base + "files/" + name);
    }

    private static void parseQuery(String q, Map<String, String> p) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts go to the params, the part named "file" to file[0]. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> p, byte[][] file) {
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length + 2, next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (m.find()) {
                if (m.group(1).equals("file")) file[0] = value;
                else p.put(m.group(1), new String(value, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- what the answers point at

    /** /img/NAME-WxH.png: a plain image of that size, its colour taken from the name. */
    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(5);
        byte[] png;
        synchronized (images) {
            png = images.get(name);
            if (png == null) {
                JSONObject size = Store.img(name);
                int w = size.optInt("width"), h = size.optInt("height");
                if (w <= 0 || h <= 0 || w > 2000 || h > 2000) w = h = 100;
                BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = im.createGraphics();
                g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.9f));
                g.fillRect(0, 0, im.getWidth(), im.getHeight());
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(im, "png", out);
                images.put(name, png = out.toByteArray());
            }
        }
        send(ex, 200, "image/png", png);
    }

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(7);
        Path f = uploads.resolve(name);
        if (!name.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(f)) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, "image/jpeg", Files.readAllBytes(f));
    }

    /** /h5/KEY: the plain pages the boot links, the share and the invite links name. */
    private void page(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring(4);
        String title;
        synchronized (store) {
            title = store.cfg.optJSONObject("h5").optString(key, key).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3><p>本页由测试用的商城后台替身提供。</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
