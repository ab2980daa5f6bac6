/*
 * Runs one remote-inference session. A background thread POSTs a session request, polls until the
 * GPU node is ready, opens a certificate-pinned TLS socket and sends the ticket. It then drains an
 * outbox of frames while a second thread decodes fixed-size replies into actions. The game thread
 * only calls send, newFight, takeAction and stop, which touch queues, atomics and volatile fields
 * and never the network. State moves forward only through advance and fail, which share one
 * monitor with stop, so a later step cannot undo a stop. On every exit the socket is closed and,
 * once the API has given an id, a DELETE ends the session.
 */
package com.nortador.smoketest;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One session with the API and its GPU node: the request, the wait for the GPU, pinned TLS with
 * the ticket, then frames out and replies in. The network work runs on the session's own threads;
 * the game thread only reads the volatile fields, sends frames and takes actions.
 */
final class SessionClient {
    /**
     * REQUESTING through STREAMING count as active(). DONE and FAILED are final, because stop,
     * advance and fail all do nothing once the session is inactive.
     */
    enum State { REQUESTING, GPU_STARTING, CONNECTING, STREAMING, DONE, FAILED }

    /** One reply of the model: the frame it answers, the camera turn in degrees and Driver's key bits. */
    record Action(int tick, float yawDelta, float pitchDelta, int keys) {
        /**
         * True when any bit of the mask is set. For example, keys 33 (1|32) gives has(32) true and
         * has(128) false.
         */
        boolean has(int bit) {
            return (keys & bit) != 0;
        }
    }

    /** An action answering a frame more than this many ticks old is too late to apply. */
    private static final int MAX_TICKS_LATE = 3;
    /**
     * Reply layout that readReplies reads, little-endian: int tick, float yaw, float pitch, int
     * keys, then three timing floats, 7 × 4 = 28 bytes.
     */
    private static final int REPLY_BYTES = 28;
    private static final Gson GSON = new Gson();

    final boolean play;
    final String model;
    final int seconds;
    final Stats stats = new Stats();
    /**
     * Written only under the monitor but read without it on the game thread, hence volatile.
     */
    volatile State state = State.REQUESTING;
    /**
     * Stays "?" until the POST response names the region.
     */
    volatile String region = "?";
    /**
     * Shows the wait counter while the GPU starts, is cleared when it is ready, and holds the
     * reason after a failure.
     */
    volatile String detail = "";
    volatile boolean developer;
    /**
     * Stays 0 when the API response has no credits_per_min.
     */
    volatile double creditsPerMin;

    private final Config config;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Unbounded, so add never blocks the game thread. Only the session thread's loop removes from
     * it.
     */
    private final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    /**
     * Holds only the latest reply: a newer one replaces one that was not taken, and takeAction
     * empties it.
     */
    private final AtomicReference<Action> pending = new AtomicReference<>();
    /** Send time of each frame, by tick, for the reply's round trip. */
    private final AtomicLongArray sentAt = new AtomicLongArray(256);
    /**
     * Stays 0 until connect returns, so elapsed() reports 0 before streaming.
     */
    private volatile long streamStart;
    /**
     * Set by request once the API has created the session. In run's finally, non-null means a
     * DELETE is owed.
     */
    private String id;

    /**
     * model and seconds are read once here, so later edits to config do not change a running
     * session.
     */
    SessionClient(Config config, boolean play) {
        this.config = config;
        this.play = play;
        this.model = config.model;
        this.seconds = config.seconds;
    }

    /**
     * Daemon, so the session thread never keeps the JVM alive. All network work stays off the
     * caller's thread.
     */
    void start() {
        Thread t = new Thread(this::run, "mca-session");
        t.setDaemon(true);
        t.start();
    }

    /** Ends the session; the session thread closes the stream and tells the API. */
    synchronized void stop() {
        // Only the state changes here. The streaming loop notices within one 100 ms poll, a GPU
        // wait notices after its 1 s sleep, and run's finally then closes the socket and sends the
        // DELETE.
        if (active()) state = State.DONE;
    }

    boolean active() {
        // Reads the volatile once, so all four comparisons see the same value.
        State s = state;
        return s == State.REQUESTING || s == State.GPU_STARTING || s == State.CONNECTING || s == State.STREAMING;
    }

    boolean streaming() {
        return state == State.STREAMING;
    }

    /** Seconds since streaming began. */
    double elapsed() {
        // For example, 2.5e9 ns after the stream began this gives 2.5.
        return streamStart == 0 ? 0 : (System.nanoTime() - streamStart) / 1e9;
    }

    void send(byte[] frame, int tick) {
        // Frames sent before the connection or after a stop are dropped, not queued.
        if (!streaming()) return;
        // The slot is tick & 255, so tick 300 and tick 44 share slot 44. A reply is timed against
        // the latest frame sent in its slot.
        sentAt.set(tick & 255, System.nanoTime());
        byte[] m = new byte[frame.length + 1];
        // A leading type byte: 'F' carries a frame, while newFight sends a lone 'N'.
        m[0] = 'F';
        System.arraycopy(frame, 0, m, 1, frame.length);
        outbox.add(m);
        stats.sent();
    }

    /** Hands the pending action over once; one answering a frame too old for this tick is dropped. */
    Action takeAction(int tick) {
        // getAndSet hands an action out at most once, even if two calls race.
        Action a = pending.getAndSet(null);
        // With tick 5, an action for tick 1 is dropped (1 < 5 − 3 = 2) and counted as skipped.
        // With tick 9, an action for tick 6 is kept (6 < 6 is false).
        if (a != null && a.tick() < tick - MAX_TICKS_LATE) {
            stats.skipped();
            return null;
        }
        return a;
    }

    /** Tells the model a new fight begins (new target or new player). */
    void newFight() {
        // Queued behind frames already waiting, so the marker keeps its place among them.
        if (streaming()) outbox.add(new byte[] {'N'});
    }

    // ── Session thread ──────────────────────────────────────────────────────

    private void run() {
        // Starts as null so that the finally can close it even if a failure comes before connect.
        SSLSocket socket = null;
        try {
            JsonObject node = request();
            // request returns null if the session was stopped during the GPU wait. advance refuses
            // if it was stopped just after.
            if (node == null || !advance(State.CONNECTING)) return;
            socket = connect(node);
            // Set before the move to STREAMING, so elapsed() is valid as soon as streaming() is
            // true.
            streamStart = System.nanoTime();
            if (!advance(State.STREAMING)) return;
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Replies are read on their own thread because this one blocks writing frames. Closing
            // the socket in the finally ends that thread's readFully with an IOException.
            Thread reader = new Thread(() -> readReplies(in), "mca-session-replies");
            reader.setDaemon(true);
            reader.start();
            OutputStream out = socket.getOutputStream();
            while (streaming()) {
                // A test with seconds = 5 stops on the first pass after 5 s of streaming. A play
                // session runs until it is stopped.
                if (!play && elapsed() >= seconds) {
                    stop(); // a latency test ends by itself
                    break;
                }
                // The 100 ms timeout lets the loop see a stop or the deadline even when no frames
                // arrive.
                byte[] m = outbox.poll(100, TimeUnit.MILLISECONDS);
                if (m != null) {
                    out.write(m);
                    out.flush();
                }
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // Some exceptions have a null message, so their toString is used instead. fail ignores
            // errors that come after a stop.
            fail(e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            // Runs on every exit. The DELETE happens even when the session failed, as long as the
            // API assigned an id.
            close(socket);
            if (id != null) delete();
        }
    }

    /** Asks the API for a session and waits for its GPU; null when stopped on the way. */
    private JsonObject request() throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        // The mode is "play" for a fight session and "test" for a latency test.
        body.addProperty("mode", play ? "play" : "test");
        body.addProperty("seconds", seconds);
        long t0 = System.nanoTime();
        JsonObject j = call(HttpRequest.newBuilder(uri("/v1/sessions"))
            .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))));
        // Time of the POST round trip in milliseconds.
        stats.apiMs = (System.nanoTime() - t0) / 1e6;
        // A missing field makes get return null, and getAsString then throws a
        // NullPointerException. run's catch turns that into FAILED.
        id = j.get("id").getAsString();
        region = j.get("region").getAsString();
        // Fields that are absent leave developer false and creditsPerMin 0.
        developer = j.has("developer") && j.get("developer").getAsBoolean();
        creditsPerMin = j.has("credits_per_min") ? j.get("credits_per_min").getAsDouble() : 0;
        if (j.has("balance")) stats.balance = j.get("balance").getAsDouble();
        // If a stop came during the POST this returns null, but id is already set, so the session
        // is still deleted.
        if (!advance(State.GPU_STARTING)) return null;

        long w0 = System.nanoTime();
        while (true) {
            JsonObject s = call(HttpRequest.newBuilder(uri("/v1/sessions/" + id)).GET());
            // The status is polled once a second. Any status other than "ready" or "starting"
            // fails the session with that status in the message.
            String status = s.get("status").getAsString();
            if (status.equals("ready")) {
                stats.gpuWaitS = (System.nanoTime() - w0) / 1e9;
                detail = "";
                return s;
            }
            if (!status.equals("starting")) throw new IOException("the GPU is " + status);
            // Whole seconds, by integer division: 3.7 s shows as "(3 s)".
            detail = "(" + (System.nanoTime() - w0) / 1_000_000_000L + " s)";
            Thread.sleep(1000);
            // Checked after the sleep, so a stop during the wait takes effect within about a
            // second.
            if (state != State.GPU_STARTING) return null;
        }
    }

    /** Pinned TLS to the node, then the ticket; the node answers OK. */
    private SSLSocket connect(JsonObject node) throws IOException {
        long t0 = System.nanoTime();
        String pin = node.get("pin").getAsString();
        SSLSocket s;
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            // Only the trust manager is supplied. Null key managers mean no client certificate is
            // sent.
            tls.init(null, new TrustManager[] {new PinnedTrust(pin)}, null);
            s = (SSLSocket) tls.getSocketFactory().createSocket(node.get("host").getAsString(), node.get("port").getAsInt());
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        try {
            // The handshake runs PinnedTrust.checkServerTrusted. A certificate that does not match
            // the pin fails here as an IOException.
            s.startHandshake();
            // The ticket goes in as one line ending in a newline, and must precede any frame.
            s.getOutputStream().write((node.get("ticket").getAsString() + "\n").getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
            // readNBytes returns fewer than 3 bytes at end of stream, so a connection the node
            // closes also fails this comparison.
            if (!new String(s.getInputStream().readNBytes(3), StandardCharsets.UTF_8).equals("OK\n")) {
                throw new IOException("the GPU refused the ticket");
            }
        } catch (IOException e) {
            // Closed here because the caller never receives a socket that failed.
            close(s);
            throw e;
        }
        // Covers the TCP connect, the TLS handshake and the ticket exchange.
        stats.connectMs = (System.nanoTime() - t0) / 1e6;
        return s;
    }

    private void readReplies(DataInputStream in) {
        byte[] r = new byte[REPLY_BYTES];
        try {
            while (true) {
                // Blocks until all 28 bytes arrive. End of stream throws EOFException, which is an
                // IOException.
                in.readFully(r);
                // The time is taken before decoding, so the round trip excludes the parsing.
                long now = System.nanoTime();
                ByteBuffer b = ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN);
                Action a = new Action(b.getInt(), b.getFloat(), b.getFloat(), b.getInt());
                // The round trip is the time now minus the send time stored in this reply's slot,
                // tick & 255, in milliseconds.
                stats.reply((now - sentAt.get(a.tick() & 255)) / 1e6);
                // The three floats after the action, bytes 16 to 27, go to the stats as they are.
                stats.timing(b.getFloat(), b.getFloat(), b.getFloat());
                pending.set(a);
            }
        } catch (IOException e) {
            // After a stop the state is DONE, so this is ignored.
            fail("connection to the GPU lost");
        }
    }

    /** Moves on to the next step unless the session was stopped or failed meanwhile. */
    private synchronized boolean advance(State next) {
        // For example, a stop during the POST makes advance(GPU_STARTING) return false, and the
        // session stays DONE.
        if (!active()) return false;
        state = next;
        return true;
    }

    /** FAILED with the reason; a stopped session stays DONE. */
    private synchronized void fail(String reason) {
        // Keeps DONE when the socket closing after a stop makes readReplies fail.
        if (!active()) return;
        detail = reason;
        state = State.FAILED;
    }

    private URI uri(String path) {
        return URI.create(config.api + path);
    }

    /** One API call with the key; a status other than 200 fails with the body's error. */
    private JsonObject call(HttpRequest.Builder req) throws IOException, InterruptedException {
        HttpResponse<String> r;
        try {
            r = http.send(req.header("Authorization", "Bearer " + config.apiKey)
                .header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
        } catch (ConnectException | HttpConnectTimeoutException e) {
            throw new IOException("the API cannot be reached at " + config.api);
        }
        JsonObject j = null;
        try {
            // Gson returns null for an empty body, so j may be null even when the parse succeeds.
            j = GSON.fromJson(r.body(), JsonObject.class);
        } catch (RuntimeException ignored) {
            // not JSON: only the status is known
        }
        if (r.statusCode() != 200) {
            // For example, a body of {"error":"no credits on this account"} becomes this
            // exception's message and then the session's detail.
            throw new IOException(j != null && j.has("error") ? j.get("error").getAsString() : "HTTP " + r.statusCode());
        }
        // Can return null on a 200 response whose body is not JSON. Callers then fail with a
        // NullPointerException.
        return j;
    }

    /** DELETE so the API stops charging; on the session thread, never the game thread. */
    private void delete() {
        try {
            // A failure is only logged, since the session thread is ending anyway.
            call(HttpRequest.newBuilder(uri("/v1/sessions/" + id)).DELETE());
        } catch (IOException | InterruptedException e) {
            SmokeTestMod.LOG.warn("could not end session {}: {}", id, e.toString());
        }
    }

    private static void close(SSLSocket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    /** Trusts only the certificate whose SHA-256 is the pin: no CA, no host name. */
    private record PinnedTrust(String pin) implements X509TrustManager {
        /**
         * Hashes only the leaf certificate, chain[0], over its DER bytes. HexFormat.of() gives
         * lowercase hex, so the pin must be 64 lowercase hex digits to match.
         */
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded()));
                if (!sha.equals(pin)) throw new CertificateException("the GPU's certificate does not match the pin");
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            }
        }

        /**
         * This manager is used only on the client side, so client certificates are always refused.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("not a server");
        }

        /**
         * An empty list means no CA is offered as an issuer.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
