/*
 * Stand-in for the MCA API and its GPU node (see README and session-protocol.md): one process, the API over
 * HTTP and the node as a TLS socket with a certificate made at start. Its model is a plain stand-in computed
 * from each frame; it has no GPU and no billing: mca_live_ keys are answered as unpaid.
 */
package standin.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * A POST on /v1/sessions creates a session, and GETs on /v1/sessions/{id} poll it until it is
 * ready, then give the node port, ticket and pin. The client opens the node socket with that
 * ticket to stream frames, and DELETE ends both the session and its stream.
 */
public final class ApiServer implements AutoCloseable {
    /** The key format the mod checks (Config.KEY). */
    private static final Pattern KEY = Pattern.compile("^mca_(live|dev)_[A-Za-z0-9_-]{43}$");
    private static final Gson GSON = new Gson();

    /**
     * The id names the session in URLs; the ticket is what a node connection must send to be
     * accepted.
     */
    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String ticket = UUID.randomUUID().toString();
        /**
         * Wall-clock ms when GET turns ready: with bootMs 3000, a first session made at t reads
         * starting until t+3000.
         */
        final long readyAt;
        /**
         * Written by the node thread that accepted the ticket and read by the HTTP thread handling
         * DELETE.
         */
        volatile Socket stream;

        Session(long readyAt) {
            this.readyAt = readyAt;
        }
    }

    private final HttpServer http;
    private final SSLServerSocket node;
    /** SHA-256 of the node's certificate, lowercase hex; a test may set another to see the client refuse. */
    public volatile String pin;
    private final long bootMs;
    private boolean booted;
    /**
     * Shared by HTTP handler threads, which add and remove entries, and node threads, which search
     * them by ticket.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** The API on this port of this machine (0: a free one), its first GPU booting for bootMs. */
    public ApiServer(int port, long bootMs) throws Exception {
        this.bootMs = bootMs;
        InetAddress local = InetAddress.getLoopbackAddress();
        Path dir = Files.createTempDirectory("mca-node");
        Path store = dir.resolve("node.p12");
        // The running JDK's keytool writes a self-signed EC key pair to a temporary PKCS12 store.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "node", "-keyalg", "EC", "-dname", "CN=gpu-node", "-validity", "30",
            "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "standin")
            .redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps keytool from stalling on a full pipe.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the node's certificate");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, "standin".toCharArray());
        }
        // Once loaded, the key lives only in memory.
        Files.delete(store);
        Files.delete(dir);
        // The pin is the SHA-256 of the certificate's DER encoding.
        pin = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(ks.getCertificate("node").getEncoded()));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free port, bound to loopback only.
        node = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 50, local);
        Thread accept = new Thread(this::acceptStreams, "gpu-node");
        accept.setDaemon(true);
        accept.start();

        http = HttpServer.create(new InetSocketAddress(local, port), 0);
        // Contexts match by path prefix, so /v1/sessions/{id} requests reach handle too.
        http.createContext("/v1/sessions", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        node.close();
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8787, 3000);
        System.out.println("stand-in API on http://localhost:" + api.port() + ", GPU node on port " + api.node.getLocalPort());
    }

    // ── API ─────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // A missing header or another scheme yields an empty key, which fails the pattern and
            // gets 401.
            String key = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (!KEY.matcher(key).matches()) {
                reply(ex, 401, error("unknown API key"));
                return;
            }
            // Live keys pass the format check but stop here, so only dev keys reach sessions.
            if (key.startsWith("mca_live_")) {
                reply(ex, 402, error("no credits on this account"));
                return;
            }
            // "/v1/sessions" splits to length 3, and "/v1/sessions/abc" splits to 4 with the id at
            // index 3; split drops a trailing empty part, so "/v1/sessions/" also counts as 3.
            String[] path = ex.getRequestURI().getPath().split("/");
            String method = ex.getRequestMethod();
            if (path.length == 3 && method.equals("POST")) {
                ex.getRequestBody().readAllBytes();
                Session s = newSession();
                sessions.put(s.id, s);
                JsonObject j = new JsonObject();
                j.addProperty("id", s.id);
                j.addProperty("region", "local");
                j.addProperty("developer", true);
                j.addProperty("credits_per_min", 0);
                reply(ex, 200, j);
                return;
            }
            // The id is checked before the method, so an unknown id gives 404 even where 405 would
            // fit.
            Session s = path.length == 4 ? sessions.get(path[3]) : null;
            if (s == null) {
                reply(ex, 404, error("unknown session"));
            } else if (method.equals("GET")) {
                JsonObject j = new JsonObject();
                boolean ready = System.currentTimeMillis() >= s.readyAt;
                j.addProperty("status", ready ? "ready" : "starting");
                if (ready) {
                    j.addProperty("host", "localhost");
                    j.addProperty("port", node.getLocalPort());
                    j.addProperty("ticket", s.ticket);
                    j.addProperty("pin", pin);
                }
                reply(ex, 200, j);
            } else if (method.equals("DELETE")) {
                // Removing the session stops its ticket matching again; closing the socket makes
                // the stream thread's blocked read throw, which ends that thread quietly.
                sessions.remove(s.id);
                if (s.stream != null) s.stream.close();
                reply(ex, 200, new JsonObject());
            } else {
                reply(ex, 405, error("method not allowed"));
            }
        }
    }

    /** The first session boots the GPU; later ones find it running. */
    private synchronized Session newSession() {
        // Only the first call adds bootMs; because the method is synchronized, just one caller can
        // see booted false.
        Session s = new Session(System.currentTimeMillis() + (booted ? 0 : bootMs));
        booted = true;
        return s;
    }

    private static JsonObject error(String text) {
        JsonObject j = new JsonObject();
        j.addProperty("error", text);
        return j;
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] b = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // The length is fixed here; even {} is two bytes, so the 0 that would ask for chunked
        // encoding never occurs.
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    // ── GPU node ────────────────────────────────────────────────────────────

    private void acceptStreams() {
        // close() shuts the server socket, so accept throws and the loop returns.
        while (!node.isClosed()) {
            try {
                Socket s = node.accept();
                Thread t = new Thread(() -> stream(s), "gpu-node-stream");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return; // closed
            }
        }
    }

    /** The ticket, OK, then one reply for each frame. */
    private void stream(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            StringBuilder ticket = new StringBuilder();
            // Reads the ticket a byte at a time up to the newline; if the stream ends first, the
            // connection is dropped.
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) return;
                ticket.append((char) c);
            }
            Session session = sessions.values().stream()
                .filter(s -> s.ticket.equals(ticket.toString())).findFirst().orElse(null);
            if (session == null) {
                out.write("NO\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Kept for DELETE; a second connection with the same ticket replaces it.
            session.stream = socket;
            out.write("OK\n".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Each frame message is one type byte followed by exactly 221 bytes.
            byte[] frame = new byte[221];
            for (int type; (type = in.read()) >= 0; ) {
                // Any other byte is skipped alone, with no payload read.
                if (type != 'F') continue; // 'N', a new fight: this model keeps no memory
                in.readFully(frame);
                out.write(model(frame));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away or the session was deleted
        }
    }

    /** Turns toward the opponent, runs at it, and attacks when near with the cooldown up. */
    static byte[] model(byte[] frame) {
        // t0 to t1 times the decoding and t1 to t2 the deciding; both spans go back in
        // milliseconds.
        long t0 = System.nanoTime();
        ByteBuffer f = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        double x = f.getDouble(0), z = f.getDouble(16), ox = f.getDouble(112), oz = f.getDouble(128);
        float yaw = f.getFloat(72), pitch = f.getFloat(76);
        int cooldown = f.getInt(104), tick = f.getInt(205);
        long t1 = System.nanoTime();
        double dx = ox - x, dz = oz - z, dist = Math.sqrt(dx * dx + dz * dz);
        // Yaw 0 faces +z and 90 faces -x, so atan2(-dx, dz) is the yaw that faces the opponent: an
        // opponent straight along +x gives -90.
        double turn = Math.toDegrees(Math.atan2(-dx, dz)) - yaw;
        // Wraps to [-180, 180): 350 gives -10 and -350 gives 10; adding 540 offsets Java's signed
        // remainder.
        turn = ((turn % 360) + 540) % 360 - 180;
        // Example: at distance 3 with cooldown 12 both tests hold, so keys = 1|32|128 = 161;
        // beyond 3.5 only 33 is set.
        int keys = (dist > 2.5 ? 1 | 32 : 0) | (dist < 3.5 && cooldown >= 10 ? 128 : 0);
        long t2 = System.nanoTime();
        // The 28-byte reply holds the tick echoed back, the turn and -pitch capped at ±30 so that
        // pitch heads back to 0, the key bits, both timings, and a zero float.
        return ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).putInt(tick)
            .putFloat((float) Math.max(-30, Math.min(30, turn))).putFloat(Math.max(-30, Math.min(30, -pitch)))
            .putInt(keys).putFloat((t1 - t0) / 1e6f).putFloat((t2 - t1) / 1e6f).putFloat(0).array();
    }
}
