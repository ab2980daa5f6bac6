package com.nortador.smoketest;

import static com.nortador.smoketest.Host.MC;
import static com.nortador.smoketest.Host.run;
import static com.nortador.smoketest.Host.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.api.ApiServer;

/** Sessions against the stand-in API and GPU node, in this process on a free port. */
class SessionTest {
    @TempDir
    static Path dir;
    static ApiServer api;
    static SmokeTestMod mod;

    @BeforeAll
    static void start() throws Exception {
        api = new ApiServer(0, 500);
        // seconds=5 keeps the latency test short, and prompted=true skips the first-run key
        // screen.
        mod = Host.boot(dir, "api_key=" + Host.DEV_KEY + "\napi=http://localhost:" + api.port() + "\nprompted=true\nseconds=5\n");
    }

    @AfterAll
    static void stop() throws Exception {
        api.close();
    }

    private static boolean status(String text) {
        // A status line matches when its first column contains the text.
        return mod.statusLines(false).stream().anyMatch(l -> l[0].contains(text));
    }

    private static boolean anyHeld() {
        var o = MC.options;
        return List.of(o.keyUp, o.keyDown, o.keyLeft, o.keyRight, o.keyJump, o.keySprint, o.keyShift).stream()
            .anyMatch(KeyMapping::isDown);
    }

    /**
     * Builds a play session outside the mod and returns once it streams or has ended, within 10 s.
     */
    private static SessionClient session(String key) throws InterruptedException {
        Config c = new Config();
        c.apiKey = key;
        c.api = "http://localhost:" + api.port();
        SessionClient s = new SessionClient(c, true);
        s.start();
        until(10, () -> !s.active() || s.streaming());
        return s;
    }

    @Test
    void aiTurnsWalksAndSwingsAtTheNearestOpponentUntilStopped() throws Exception {
        // Zombie 6 blocks toward +x, then F9 starts the AI.
        run("join", "spawn zombie 6 0", "key F9");
        // Near the zombie, a swing resets the cooldown that has been climbing since the join.
        until(15, () -> MC.player.getX() > 3 && MC.player.attackStrengthTicker < 3);
        // A yaw of −90 faces +x, within a tolerance of 10 degrees.
        assertEquals(-90, MC.player.getYRot(), 10);
        assertTrue(status("AI is fighting Zombie"));
        assertFalse(MC.mouseHandler.isMouseGrabbed(), "the AI owns the camera");
        // A player spawned nearby becomes the new target.
        run("spawn player Bob 9 0", "");
        until(2, () -> status("AI is fighting Bob"));

        // F9 again stops the session, releases every key and hands the mouse back.
        run("key F9");
        assertEquals(SessionClient.State.DONE, mod.session.state);
        assertTrue(status("AI stopped. F9 to start again."));
        assertFalse(anyHeld());
        assertTrue(MC.mouseHandler.isMouseGrabbed());

        // A new session is started, then the world is left while keys are held.
        run("join", "spawn zombie 0 8", "key F9");
        until(5, () -> anyHeld());
        run("leave");
        assertFalse(mod.session.active());
        assertFalse(anyHeld(), "leaving mid-session releases every key");
    }

    @Test
    void latencyTestEndsByItselfAndNeverMovesThePlayer() throws Exception {
        // F10 starts a latency test, shown by a TESTING badge.
        run("join", "spawn zombie 2 0", "key F10");
        until(5, () -> mod.session.streaming());
        assertEquals("TESTING", mod.badge()[0]);
        // The test ends by itself after the 5 configured seconds, as DONE.
        until(10, () -> !mod.session.active());
        assertEquals(SessionClient.State.DONE, mod.session.state);
        assertTrue(status("Test finished. F10 to start again."));
        // More than 50 replies must arrive, while the player never moves or turns.
        assertTrue(mod.session.stats.snapshot().received() > 50);
        assertEquals(0, MC.player.getX());
        assertEquals(0, MC.player.getYRot());
    }

    @Test
    void unpaidKeyIsRefused() throws Exception {
        // A live key with no credits is refused, and the API's error becomes detail.
        SessionClient s = session("mca_live_" + "x".repeat(43));
        assertEquals(SessionClient.State.FAILED, s.state);
        assertEquals("no credits on this account", s.detail);
    }

    @Test
    void nodeWhoseCertificateDoesNotMatchThePinIsRefused() throws Exception {
        String pin = api.pin;
        // A pin of all zeros makes the node's real certificate fail the check.
        api.pin = "0".repeat(64);
        try {
            SessionClient s = session(Host.DEV_KEY);
            assertEquals(SessionClient.State.FAILED, s.state);
            assertTrue(s.detail.contains("pin"), s.detail);
        } finally {
            // Restored for the other tests, which share the API server.
            api.pin = pin;
        }
    }

    @Test
    void actionOverThreeTicksLateIsDroppedAndOneInTimeIsHandedOverOnce() throws Exception {
        SessionClient s = session(Host.DEV_KEY);
        byte[] frame = new byte[Frames.FRAME_BYTES];
        // The tick is written at offset 205, where the node reads it back into its reply.
        ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).putInt(205, 1);
        s.send(frame, 1);
        until(5, () -> s.stats.snapshot().received() == 1);
        // At tick 5 the reply for tick 1 is too late (1 < 2), so it is dropped and counted as
        // skipped.
        assertNull(s.takeAction(5));
        assertEquals(1, s.stats.driving()[1]);

        ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).putInt(205, 6);
        s.send(frame, 6);
        until(5, () -> s.stats.snapshot().received() == 2);
        // At tick 9 the reply for tick 6 is in time (6 < 6 is false) and is handed over once, then
        // null.
        assertEquals(6, s.takeAction(9).tick());
        assertNull(s.takeAction(9));
        s.stop();
    }
}
