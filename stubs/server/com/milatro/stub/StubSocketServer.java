// Stands in for the SDK's server (chat, calls, rooms): a TLS socket on 127.0.0.1, one JSON packet per line.
package com.milatro.stub;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import org.json.JSONObject;

public class StubSocketServer implements Closeable {
    public static final String KEYSTORE = "stubs/server/stub-keystore.p12";
    public static final char[] PASSWORD = "changeit".toCharArray();

    private final SSLServerSocket server;
    private final Recorded<JSONObject> received = new Recorded<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile Driver driver;

    /** Builds the replies to a received packet (null or empty: none). */
    public interface Driver {
        List<JSONObject> reply(JSONObject packet) throws Exception;
    }

    public StubSocketServer(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        start(this::accept);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The replies go back on the socket the packet came from. */
    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    /** Every packet received so far, in order. */
    public List<JSONObject> packets() {
        return received.all();
    }

    /** The next received packet with this service code not yet returned here, or null after millis. */
    public JSONObject awaitPacket(int code, long millis) {
        return received.await(packet -> packet.optInt("service", -1) == code, millis);
    }

    /** Sends a packet to every connected client. */
    public void send(JSONObject packet) {
        if (clients.isEmpty()) throw new IllegalStateException("no client connected");
        for (Socket s : clients) write(s, packet);
    }

    private void write(Socket s, JSONObject packet) {
        try {
            synchronized (s) {
                OutputStream out = s.getOutputStream();
                out.write((packet + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            clients.remove(s);
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                clients.add(s);
                start(() -> read(s));
            }
        } catch (Exception closed) {
        }
    }

    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) continue;
                JSONObject packet = new JSONObject(line);
                received.add(packet);
                Driver d = driver;
                List<JSONObject> replies = d == null ? null : d.reply(packet);
                if (replies != null) for (JSONObject r : replies) write(s, r);
            }
        } catch (Exception e) {
        } finally {
            clients.remove(s);
        }
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "stub-socket-server");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() {
        try {
            server.close();
            for (Socket s : clients) s.close();
        } catch (Exception ignored) {
        }
    }
}
