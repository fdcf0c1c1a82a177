/*
 * Stand-in for the shop's backend, used by the tests (the real server can't be had). Not app code.
 * Started by the tests with ShopServer.start(); by hand (as in the README) with
 *   mvn -q -B test-compile exec:java -Dexec.mainClass=stubs.ShopServer -Dexec.classpathScope=test
 *
 * Pushes: the socket side (TCP 127.0.0.1:8290, the port fixed in the app's network/SmpSocketTask).
 * On connect it sends {"type":"init","fd":...}; the app binds that fd to its login over HTTP
 * (bindsocketuid). Every message goes out in one write, followed by the separator the app splits on.
 * What the client sends ({"type":"ping"} every 60 s) is read and dropped.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

class Pushes {

    static final String SEP = "____aaabbbbccc____";

    private final Map<String, Socket> conns = new ConcurrentHashMap<>();
    private final Map<String, String> bound = new ConcurrentHashMap<>();   // fd -> userid
    private final AtomicInteger next = new AtomicInteger();
    private ServerSocket server;

    void start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "shop-push-accept");
        t.setDaemon(true);
        t.start();
    }

    private void accept() {
        while (true) {
            try {
                Socket sc = server.accept();
                String fd = String.valueOf(next.incrementAndGet());
                conns.put(fd, sc);
                send(fd, Store.o("type", "init", "fd", fd));
                Thread r = new Thread(() -> drain(fd, sc), "shop-push-" + fd);
                r.setDaemon(true);
                r.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads (and drops) the client's pings until it goes away. */
    private void drain(String fd, Socket sc) {
        byte[] buf = new byte[1024];
        try (InputStream in = sc.getInputStream()) {
            while (in.read(buf) >= 0) { /* ping */ }
        } catch (IOException ignored) {
        }
        close(fd);
    }

    private void close(String fd) {
        Socket sc = conns.remove(fd);
        bound.remove(fd);
        try {
            if (sc != null) sc.close();
        } catch (IOException ignored) {
        }
    }

    boolean bind(String fd, String userid) {
        if (!conns.containsKey(fd)) return false;
        bound.put(fd, userid);
        return true;
    }

    void unbindAll() { bound.clear(); }

    boolean isBound(String userid) { return bound.containsValue(userid); }

    void toAll(JSONObject m) {
        for (String fd : conns.keySet()) send(fd, m);
    }

    void toUser(String userid, JSONObject m) {
        for (Map.Entry<String, String> e : bound.entrySet()) if (e.getValue().equals(userid)) send(e.getKey(), m);
    }

    private void send(String fd, JSONObject m) {
        Socket sc = conns.get(fd);
        if (sc == null) return;
        byte[] bytes = (m.toString() + SEP).getBytes(StandardCharsets.UTF_8);
        synchronized (sc) {
            try {
                OutputStream os = sc.getOutputStream();
                os.write(bytes);
                os.flush();
            } catch (IOException e) {
                close(fd);
                return;
            }
        }
        if (ShopServer.verbose) System.out.println("[push " + fd + "] " + m);
    }
}
