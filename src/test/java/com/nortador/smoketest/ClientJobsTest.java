/*
 * Walks a fresh client, started with no config file, through its screens and hotkeys. The tests
 * run in @Order on one booted client, and each depends on the files and state the previous one
 * left: the prompt flag, then the saved key, then the settings, then the HUD toggle. Screen and
 * HUD text are read back as plain lines through the extractor.
 */
package com.nortador.smoketest;

import static com.nortador.smoketest.Host.MC;
import static com.nortador.smoketest.Host.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.api.ApiServer;

/** The mod's screens and hotkeys, in the order a new user meets them: no config file at first. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClientJobsTest {
    /**
     * Static, so every test shares one game directory and one config file.
     */
    @TempDir
    static Path dir;
    static SmokeTestMod mod;

    @BeforeAll
    static void boot() throws Exception {
        mod = Host.boot(dir, null);
    }

    private static List<String> screenText() {
        // Renders the open screen into the extractor and returns its text lines.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        MC.screen.extractRenderState(g, 0, 0, 0);
        return g.lines();
    }

    private static List<String> hudText() {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        // Renders every registered HUD element. An empty list means the HUD is hidden.
        HudElementRegistry.extractAll(g, new DeltaTracker());
        return g.lines();
    }

    @Test
    @Order(1)
    void firstRunPromptOpensTheKeyScreenOnce() {
        // The first tick after a boot with no config opens the key prompt.
        MC.tick();
        assertInstanceOf(ApiKeyScreen.class, MC.screen);
        run("click Not now", "", "");
        assertInstanceOf(TitleScreen.class, MC.screen);
        // prompted is saved, so the prompt does not open again.
        assertTrue(Config.load().prompted);
    }

    @Test
    @Order(2)
    void keyScreenRefusesAMalformedKeyAndSavesAGoodOne() throws Exception {
        // F9 with no key opens the key screen instead of starting the AI.
        run("join", "key F9");
        assertInstanceOf(ApiKeyScreen.class, MC.screen, "F9 with no key opens the key screen");
        // A short key is refused: the screen stays open with an error and nothing is saved.
        run("type mca_dev_short", "key ENTER");
        assertInstanceOf(ApiKeyScreen.class, MC.screen);
        assertTrue(screenText().stream().anyMatch(l -> l.contains("That is not an API key")));
        assertFalse(mod.config.hasKey());

        // Escape closes the screen, F9 reopens it, and a well-formed key is accepted and closes
        // it.
        run("key ESCAPE", "key F9", "type " + Host.DEV_KEY, "key ENTER");
        assertNull(MC.screen);
        assertEquals(Host.DEV_KEY, Config.load().apiKey);
        Path file = dir.resolve("config/mca-smoketest.properties");
        // The key file must be readable and writable by its owner only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }

    @Test
    @Order(3)
    void playWithNoWorldSaysJoinFirst() {
        // With no world, F9 stays on the title screen and explains through the HUD.
        run("leave", "key F9");
        assertInstanceOf(TitleScreen.class, MC.screen);
        assertTrue(hudText().contains("Join a world first."));
    }

    @Test
    @Order(4)
    void controlPanelButtonsChangeAndSaveSettings() {
        run("join", "key F7");
        assertInstanceOf(ControlScreen.class, MC.screen);
        // Buttons are clicked by their current label, and each click moves the setting one step:
        // V32 to reforge, mobs ON to off, HUD shown to hidden.
        run("click Model: V32", "click Fight monsters too: ON", "click HUD: shown");
        // Reads the file back, which shows that each click saved at once.
        Config saved = Config.load();
        assertEquals("reforge", saved.model);
        assertFalse(saved.mobs);
        assertFalse(mod.hudVisible);
        run("click HUD: hidden", "click Done");
        assertTrue(mod.hudVisible);
        assertNull(MC.screen);
    }

    @Test
    @Order(5)
    void modelCyclesAndIsLockedWhileASessionRuns() throws Exception {
        // Starting from reforge, two steps go through v29 back to v32.
        mod.nextModel();
        mod.nextModel();
        assertEquals("v32", mod.config.model, "reforge, v29, then back to v32");
        try (ApiServer api = new ApiServer(0, 60_000)) {
            mod.config.api = "http://localhost:" + api.port();
            // F9 starts a session and F7 opens the control panel while it runs.
            run("key F9", "key F7");
            Host.until(5, () -> mod.session.state == SessionClient.State.GPU_STARTING);
            MC.tick();
            assertTrue(screenText().stream().anyMatch(l -> l.contains("(Model: V32)")), "the model button is inactive");
            mod.nextModel();
            assertEquals("v32", mod.config.model);
            assertEquals("Stop the running session to change model.", mod.notice);
            // Escape closes the panel and F9 stops the session.
            run("key ESCAPE", "key F9");
            assertFalse(mod.session.active());
        }
    }

    @Test
    @Order(6)
    void hudKeyHidesAndShowsTheHud() {
        // Text remains on the HUD after the session ended, and F8 toggles it.
        assertFalse(hudText().isEmpty());
        run("key F8");
        assertTrue(hudText().isEmpty());
        run("key F8");
        assertTrue(hudText().get(0).startsWith("MCA API"));
    }
}
