package com.nortador.smoketest;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side wiring: hotkeys, the per-tick capture and action loop, and the HUD.
 */
public final class SmokeTestMod implements ClientModInitializer {
    static final Logger LOG = LoggerFactory.getLogger("mca-smoketest");
    /** Display names for Config.MODELS, same order. */
    static final String[] NAMES = {"V32", "Reforge", "V29 (Pro)"};
    /**
     * Set in onInitializeClient, so get() returns null until the client initializer has run.
     */
    private static SmokeTestMod instance;

    static SmokeTestMod get() {
        return instance;
    }

    Config config;
    KeyMapping playKey, testKey, menuKey, hudKey;
    boolean hudVisible = true;
    KeyMapping modelKey, apiKeyKey;

    SessionClient session;
    private final Driver driver = new Driver();
    private Frames.Target target;
    private LocalPlayer lastPlayer;
    /** Frame counter sent with each capture; lastTickCount is the player's
     * tickCount at the last capture, so a paused or frozen game is never driven. */
    private int tick;
    private int lastTickCount = -1;
    /** Wall-clock time of the last real tick advance: the pause watchdog stops
     * the session when the tick count freezes for too long. */
    private long lastFrameMs;
    /** True while the mouse was released for the AI; unlockCamera grabs it back
     * on any stop path. */
    private boolean cameraLocked;
    /** Chat hint about the hotkeys, shown once per client. */
    private boolean hinted;
    /** Short-lived HUD message. */
    String notice = "";
    private long noticeUntil;

    @Override
    public void onInitializeClient() {
        instance = this;
        config = Config.load();
        KeyMapping.Category cat = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("mca_smoketest", "main"));
        playKey = bind("key.mca_smoketest.play", GLFW.GLFW_KEY_F9, cat);
        testKey = bind("key.mca_smoketest.test", GLFW.GLFW_KEY_F10, cat);
        menuKey = bind("key.mca_smoketest.menu", GLFW.GLFW_KEY_F7, cat);
        hudKey = bind("key.mca_smoketest.hud", GLFW.GLFW_KEY_F8, cat);
        modelKey = bind("key.mca_smoketest.model", GLFW.GLFW_KEY_UNKNOWN, cat);
        apiKeyKey = bind("key.mca_smoketest.apikey", GLFW.GLFW_KEY_UNKNOWN, cat);

        ClientTickEvents.START_CLIENT_TICK.register(this::startTick);
        ClientTickEvents.END_CLIENT_TICK.register(this::endTick);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("mca_smoketest", "hud"), this::hud);
    }

    private static KeyMapping bind(String name, int key, KeyMapping.Category cat) {
        return KeyMappingHelper.registerKeyMapping(
            new KeyMapping(name, InputConstants.Type.KEYSYM, key, cat));
    }

    static String keyName(KeyMapping k) {
        return k.isUnbound() ? "unbound" : k.getTranslatedKeyMessage().getString();
    }

    boolean playing() {
        return session != null && session.play && session.active();
    }

    boolean testing() {
        return session != null && !session.play && session.active();
    }

    /** Starts the AI, or stops the running session. */
    void togglePlay(Minecraft mc) {
        // A press while a latency test runs stops the test and then falls through to start the AI.
        if (session != null && session.active()) {
            boolean wasPlay = session.play;
            stopSession(mc);
            if (wasPlay) return; // second press stops; it does not start a test
        }
        begin(mc, true);
    }

    /** Starts a latency test, or stops the running session. */
    void toggleTest(Minecraft mc) {
        // Mirrors togglePlay: a press while the AI plays stops it and starts a test.
        if (session != null && session.active()) {
            boolean wasTest = !session.play;
            stopSession(mc);
            if (wasTest) return;
        }
        begin(mc, false);
    }

    /** Cycles the model (only between sessions). */
    void nextModel() {
        if (session != null && session.active()) {
            say("Stop the running session to change model.");
            return;
        }
        // An unknown model gives index -1, so the next pick is Config.MODELS[0]. With three
        // models, index 2 wraps to (2 + 1) % 3 = 0.
        int i = Arrays.asList(Config.MODELS).indexOf(config.model);
        config.model = Config.MODELS[(i + 1) % Config.MODELS.length];
        config.save();
    }

    private void begin(Minecraft mc, boolean play) {
        if (!config.hasKey()) {
            // No key yet: open the key screen instead of failing.
            mc.setScreen(new ApiKeyScreen(mc.screen, config));
            return;
        }
        if (mc.player == null) {
            say("Join a world first.");
            return;
        }
        hudVisible = true; // a hidden HUD during a session is invisible state
        session = new SessionClient(config, play);
        // Per-session state is reset before start(). lastTickCount -1 never matches a real
        // tickCount, and lastFrameMs 0 makes the watchdog seed itself on the first streaming tick.
        target = null;
        tick = 0;
        lastTickCount = -1;
        lastFrameMs = 0;
        lastPlayer = mc.player;
        session.start();
    }

    void stopSession(Minecraft mc) {
        // release and unlockCamera run even with no active session, so stopping twice is harmless.
        if (session != null && session.active()) session.stop();
        driver.release(mc);
        unlockCamera(mc);
    }

    /** Releases the grabbed mouse so the AI owns the camera. */
    private void lockCamera(Minecraft mc) {
        // Only a mouse grabbed in-world is released. Otherwise cameraLocked stays false, and
        // unlockCamera will not grab a mouse the player freed themselves.
        if (mc.screen == null && mc.mouseHandler.isMouseGrabbed()) {
            mc.mouseHandler.releaseMouse();
            cameraLocked = true;
        }
    }

    /** Grabs the mouse again if it was released for the AI, while no screen is
     * open and the window has focus. */
    private void unlockCamera(Minecraft mc) {
        if (!cameraLocked) return;
        // The flag is cleared even when the grab is skipped (screen open or window unfocused), so
        // a later call never grabs unexpectedly.
        cameraLocked = false;
        if (mc.screen == null && mc.isWindowActive()) {
            mc.mouseHandler.grabMouse();
        }
    }

    void say(String text) {
        notice = text;
        // Shown for 4 s; a newer say() replaces the text and restarts the timer.
        noticeUntil = System.currentTimeMillis() + 4000;
    }

    // ── Frame loop ──────────────────────────────────────────────────────────

    private void startTick(Minecraft mc) {
        // First run: open the key screen on the title screen.
        if (!config.prompted && !config.hasKey() && mc.screen instanceof TitleScreen title) {
            // Returning skips the hotkeys for this tick. The check is repeated each tick while the
            // title screen shows and no key is set, until config.prompted is true.
            mc.setScreen(new ApiKeyScreen(title, config));
            return;
        }
        // Hotkeys.
        while (apiKeyKey.consumeClick()) mc.setScreen(new ApiKeyScreen(mc.screen, config));
        while (menuKey.consumeClick()) {
            // The control panel opens only when no other screen is open.
            if (mc.screen == null) mc.setScreen(new ControlScreen(null));
        }
        while (hudKey.consumeClick()) hudVisible = !hudVisible;
        while (modelKey.consumeClick()) nextModel();
        while (playKey.consumeClick()) togglePlay(mc);
        while (testKey.consumeClick()) toggleTest(mc);

        // First in-world tick: one chat hint about the hotkeys.
        if (mc.player != null && !hinted) {
            hinted = true;
            mc.gui.getChat().addClientSystemMessage(Component.literal(
                "\u00a7b[MCA]\u00a7r " + keyName(playKey) + " starts the AI, "
                    + keyName(testKey) + " runs a latency test, " + keyName(menuKey)
                    + " opens the control panel."));
        }
        if (session == null) return;

        if (mc.player == null || mc.level == null) {
            // Left the world mid-session (disconnect, back to menu): stop and
            // release everything; a stray camera flag must not survive.
            if (session.active()) session.stop();
            driver.release(mc);
            // No world means no mouse to grab back, so only the flag is dropped.
            cameraLocked = false;
            return;
        }
        if (!session.play) return; // tests never move you

        if (!session.streaming()) {
            // Connecting / done: no keys held
            driver.release(mc);
            unlockCamera(mc);
            return;
        }

        // Runs every streaming tick. It is a no-op while a screen is open or the mouse is already
        // released.
        lockCamera(mc);

        SessionClient.Action a = session.takeAction(tick);
        boolean free = mc.screen == null && mc.player.isAlive()
            && target != null && target.real();
        // With free set and no action, the keys from the last applied action stay held. Only a
        // blocked tick (screen, death, no real target) releases them.
        if (a != null && free) {
            driver.apply(mc, a);
            session.stats.applied();
        } else if (!free) {
            driver.release(mc); // never hold keys against a screen or without a target
        }
    }

    /** At END the player has taken the tick's action, so capture is taken
     * there, once per game tick (~20 Hz). */
    private void endTick(Minecraft mc) {
        if (session == null) return;
        if (mc.player == null || mc.level == null) return;
        if (!session.active()) {
            driver.release(mc);
            return;
        }

        // Polled every tick, before the streaming check below.
        boolean swung = driver.swungThisTick(mc);

        if (!session.streaming()) return;

        // Pause watchdog: a tick must advance on the game clock now and then.
        long now = System.currentTimeMillis();
        // The first streaming tick starts the 20 s pause window.
        if (lastFrameMs == 0) lastFrameMs = now;

        // Player object changed (rejoin / respawn): new fight, new target.
        if (mc.player != lastPlayer) {
            lastPlayer = mc.player;
            lastTickCount = -1;
            target = null;
            session.newFight();
        }

        // Act on game ticks, never on rendered frames: a paused game freezes
        // the tick count and is never driven.
        if (mc.player.tickCount == lastTickCount) {
            // 20000 ms of wall time with no tick advance, about 400 missed ticks at 20 Hz.
            if (now - lastFrameMs > 20000) {
                // Paused for over 20 s: end the session.
                session.detail = "the game was paused for 20 s";
                stopSession(mc);
            }
            return;
        }
        lastTickCount = mc.player.tickCount;
        lastFrameMs = now;

        Frames.Target t = Frames.pickTarget(mc, target, config.mobs);
        // The first pick after a reset (target null) does not start a new fight; only a switch
        // away from an existing target does.
        if (target != null && !Frames.sameTarget(target, t)) session.newFight(); // target switched: start a new fight
        target = t;

        // tick is incremented before build, so the first frame is 1 and build and send get the
        // same number.
        session.send(Frames.build(mc, t, ++tick, swung), tick);
    }

    // ── HUD ─────────────────────────────────────────────────────────────────

    private record Line(String text, int colour) {}
    /**
     * ARGB with full alpha.
     */
    static final int WHITE = 0xFFFFFFFF, GRAY = 0xFFB0B8C4, DIM = 0xFF7F8A99,
        GREEN = 0xFF5BE0A8, YELLOW = 0xFFFFC15E, RED = 0xFFFF6E6E, BLUE = 0xFF6EC8FF;

    private void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Hidden by the HUD key, with the game GUI, or while the control panel is open.
        if (!hudVisible || mc.options.hideGui || mc.screen instanceof ControlScreen) return;
        List<Line> lines = new ArrayList<>();
        // Compact rows: the HUD never shows setup, driving or server-timing detail.
        for (String[] l : statusLines(true)) lines.add(new Line(l[0], colour(l[1])));
        if (System.currentTimeMillis() < noticeUntil) {
            lines.add(new Line(notice, YELLOW)); // one-shot messages live here
        }
        // Empty text is a spacer drawn at half line height.
        lines.add(new Line("", 0));
        lines.add(new Line(keyName(playKey) + " " + (playing() ? "stop AI" : "start AI")
            + "   " + keyName(testKey) + " " + (testing() ? "stop test" : "latency test"), DIM));
        lines.add(new Line(keyName(menuKey) + " control panel   " + keyName(hudKey)
            + " hide", DIM));
        String[] badge = badge();
        draw(g, mc.font, "MCA API", badge[0], colour(badge[1]), lines);
    }

    /** State pill: label + colour name. */
    String[] badge() {
        if (session == null) return new String[] {"IDLE", "gray"};
        return switch (session.state) {
            case REQUESTING, GPU_STARTING, CONNECTING -> new String[] {"STARTING", "yellow"};
            case STREAMING -> session.play
                ? new String[] {"AI PLAYING", "green"}
                : new String[] {"TESTING", "blue"};
            case DONE -> new String[] {"STOPPED", "gray"};
            case FAILED -> new String[] {"ERROR", "red"};
        };
    }

    /** Status rows as text + colour name; {@code compact} drops the detail rows. */
    List<String[]> statusLines(boolean compact) {
        List<String[]> out = new ArrayList<>();
        // The running session's model, else the configured one; an unknown name falls back to
        // NAMES[0] rather than index -1.
        String model = session != null && session.active() ? session.model : config.model;
        int shown = Math.max(0, Arrays.asList(Config.MODELS).indexOf(model));
        out.add(new String[] {"Model " + NAMES[shown]
            + (session != null && !session.region.equals("?") ? "   Region " + session.region : "")
            + "   Key " + config.keyPreview(), "gray"});
        if (!config.hasKey()) {
            out.add(new String[] {"No API key yet: press " + keyName(menuKey) + " and add one", "yellow"});
            return out;
        }
        if (session == null) {
            out.add(new String[] {"Ready. " + keyName(playKey) + " starts the AI near an opponent.", "white"});
            return out;
        }
        Stats.Snapshot s = session.stats.snapshot();
        switch (session.state) {
            case REQUESTING -> out.add(new String[] {"Asking the API for a session\u2026", "yellow"});
            case GPU_STARTING -> out.add(new String[] {"Starting a GPU (1-4 min the first time) " + session.detail, "yellow"});
            case CONNECTING -> out.add(new String[] {"Connecting to the GPU (pinned TLS)\u2026", "yellow"});
            case STREAMING -> {
                if (session.play) {
                    if (target != null && target.real()) {
                        out.add(new String[] {"AI is fighting " + target.describe()
                            + "  (" + fmtTime(session.elapsed()) + ")", "green"});
                    } else {
                        out.add(new String[] {"Waiting for an opponent (player within 32 blocks"
                            + (config.mobs ? ", or a monster within 16" : "") + ")", "yellow"});
                    }
                    out.add(new String[] {"The AI owns the camera (mouse released). "
                        + keyName(playKey) + " gives you control back.", "gray"});
                } else {
                    out.add(new String[] {String.format("Latency test %.0f / %d s against %s",
                        session.elapsed(), session.seconds,
                        target == null ? "\u2026" : target.describe()), "blue"});
                    out.add(new String[] {"Keep the mouse still: the test never moves you.", "gray"});
                }
            }
            case DONE -> out.add(new String[] {
                (session.play ? "AI stopped" : "Test finished")
                    + (session.detail.isEmpty() ? "." : ": " + session.detail + ".")
                    + " " + keyName(session.play ? playKey : testKey) + " to start again.", "white"});
            case FAILED -> out.add(new String[] {"Failed: " + session.detail, "red"});
        }
        // p50 and p95 are NaN until a reply arrives, so latency rows wait for one.
        if (s.received() > 0) {
            out.add(new String[] {String.format("Latency p50 %.0f ms  p95 %.0f ms   %d tick%s behind   lost %.1f%%",
                s.p50(), s.p95(), s.ticksBehind(), s.ticksBehind() == 1 ? "" : "s", s.lossPercent()), "white"});
            // Tests always show the verdict. Play sessions show it only in the full view.
            if (!session.play || !compact) {
                out.add(Stats.verdict(s));
            }
        }
        if (!compact && session.stats.apiMs > 0) {
            out.add(new String[] {String.format("Setup: API %.0f ms   GPU wait %.0f s   TLS + ticket %.0f ms",
                session.stats.apiMs, session.stats.gpuWaitS, session.stats.connectMs), "gray"});
        }
        if (!compact && session.play) {
            long[] d = session.stats.driving();
            out.add(new String[] {String.format("Actions applied %d   too late %d", d[0], d[1]), "gray"});
        }
        // Network estimate = p50 minus both server passes, floored at 0. For example, p50 60 ms,
        // core 5 ms, node 15 ms gives about 40 ms.
        if (session.developer && !Double.isNaN(session.stats.serverNodeMs)
                && s.received() > 0 && !compact) {
            out.add(new String[] {String.format("Server: features %.2f ms, model %.2f ms -> network about %.0f ms",
                session.stats.serverCoreMs, session.stats.serverNodeMs,
                Math.max(0, s.p50() - session.stats.serverCoreMs - session.stats.serverNodeMs)), "gray"});
        }
        // Cost is shown to non-developer sessions while they are active.
        if (session.creditsPerMin > 0 && !session.developer && session.active()) {
            out.add(new String[] {String.format("Cost %.1f credits/min%s", session.creditsPerMin,
                Double.isNaN(session.stats.balance) ? "" : String.format("   balance %.1f", session.stats.balance)), "gray"});
        }
        return out;
    }

    /**
     * Fractions are truncated: 125.7 s shows as 2:05.
     */
    private static String fmtTime(double s) {
        int t = (int) s;
        return String.format("%d:%02d", t / 60, t % 60);
    }

    private static void draw(GuiGraphicsExtractor g, Font font, String title, String badge, int badgeColour, List<Line> lines) {
        int pad = 5, lh = font.lineHeight + 2;
        // Panel width is the wider of the header (title, 12 px gap, badge, 8 px) and the widest
        // row.
        int w = font.width(title) + 12 + font.width(badge) + 8;
        for (Line l : lines) w = Math.max(w, font.width(l.text()));
        int x = 6, y = 6;
        // Header height plus one line per row, or half a line for spacer rows; draw advances y by
        // the same rule, so they must stay in step.
        int h = lh + 4;
        for (Line l : lines) h += l.text().isEmpty() ? lh / 2 : lh;
        g.fill(x - pad, y - pad, x + w + pad, y + h + pad - 4, 0xC0101418);
        g.fill(x - pad, y - pad, x - pad + 2, y + h + pad - 4, badgeColour);  // left accent bar by state
        g.text(font, title, x + 2, y, WHITE, false);
        // Badge is right-aligned with a 4 px inset from the panel's right edge.
        int bx = x + w - font.width(badge) - 4;
        // Keeps the badge's RGB with alpha 0x40: GREEN 0xFF5BE0A8 becomes 0x405BE0A8.
        g.fill(bx - 3, y - 2, x + w + 1, y + font.lineHeight, (badgeColour & 0x00FFFFFF) | 0x40000000);
        g.text(font, badge, bx, y, badgeColour, false);
        y += lh + 4;
        for (Line l : lines) {
            if (!l.text().isEmpty()) g.text(font, l.text(), x + 2, y, l.colour(), false);
            y += l.text().isEmpty() ? lh / 2 : lh;
        }
    }

    /**
     * Unknown names, including "white", map to WHITE.
     */
    static int colour(String c) {
        return switch (c) {
            case "green" -> GREEN;
            case "yellow" -> YELLOW;
            case "red" -> RED;
            case "blue" -> BLUE;
            case "gray" -> GRAY;
            default -> WHITE;
        };
    }
}
