/*
 * Checks how Config.load cleans each value read from the properties file. Every test writes the
 * whole file first, so the tests do not depend on each other.
 */
package com.nortador.smoketest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Config.load's rules for what it reads from the file. */
class ConfigTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void gameDir() throws Exception {
        // Config.load finds the file under this gameDir property, as Host does when it boots.
        System.setProperty("gameDir", dir.toString());
        Files.createDirectories(dir.resolve("config"));
    }

    private static Config load(String text) throws Exception {
        Files.writeString(dir.resolve("config/mca-smoketest.properties"), text);
        return Config.load();
    }

    @Test
    void secondsAreClampedAndANonNumberKeepsTheDefault() throws Exception {
        // Values are clamped to 5..600, and text that is not a number keeps the default of 30.
        assertEquals(5, load("seconds=2").seconds);
        assertEquals(600, load("seconds=1000").seconds);
        assertEquals(30, load("seconds=ten").seconds);
    }

    @Test
    void apiIsTakenOnlyAsHttpsOrLocalHttp() throws Exception {
        // Trailing slashes are removed. Plain http is kept only for localhost and otherwise
        // replaced by the default address.
        assertEquals("https://api.example.org", load("api=https://api.example.org//").api);
        assertEquals("http://localhost:8787", load("api=http://localhost:8787/").api);
        assertEquals("https://service.example", load("api=http://api.example.org").api);
    }

    @Test
    void unknownModelAndGarbledValuesFallBack() throws Exception {
        // Each bad value falls back on its own: an unknown model to v32, words other than true to
        // false, and a short key to no key.
        Config c = load("model=v99\nmobs=yes\nprompted=maybe\napi_key=mca_dev_short");
        assertEquals("v32", c.model);
        assertFalse(c.mobs);
        assertFalse(c.prompted);
        assertFalse(c.hasKey());
    }
}
