package com.nortador.smoketest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** Drives the stand-in client as its console does: the mod loaded from fabric.mod.json, one command a tick. */
final class Host {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * Has 8 + 40 + 3 = 51 characters, a shape that Config accepts as an API key.
     */
    static final String DEV_KEY = "mca_dev_" + "a1B2c3D4e5".repeat(4) + "xyz";

    private Host() {
    }

    /** Starts the client in gameDir, with this config file if it is not null. */
    static SmokeTestMod boot(Path gameDir, String config) throws Exception {
        // Must be set before Main.boot so that the mod's config is read from this directory.
        System.setProperty("gameDir", gameDir.toString());
        if (config != null) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/mca-smoketest.properties"), config);
        }
        // Loads the mod through fabric.mod.json, as the real loader would.
        Main.boot();
        return SmokeTestMod.get();
    }

    static void run(String... commands) {
        for (String c : commands) {
            Main.command(c);
            // One tick per command, so each command's effect is visible before the next runs.
            MC.tick();
        }
    }

    /** Ticks at the game's pace until done holds; fails after the seconds. */
    static void until(double seconds, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!done.getAsBoolean()) {
            // Fails the test once the deadline passes while done is still false.
            assertTrue(System.nanoTime() < end, "timed out");
            MC.tick();
            // 50 ms matches the game's 20 ticks a second.
            Thread.sleep(50);
        }
    }
}
