package com.nortador.smoketest;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reads and writes config/mca-smoketest.properties, a plain text file you can
 * also edit in any text editor. It holds the API key, the model and the other settings.
 */
final class Config {
    /**
     * The prefix is followed by exactly 43 characters from letters, digits, '_' and '-'. hasKey()
     * and the key screen both check against this pattern.
     */
    static final Pattern KEY = Pattern.compile("^mca_(live|dev)_[A-Za-z0-9_-]{43}$");
    /**
     * load() replaces any model not listed here with v32. ControlScreen shows SmokeTestMod.NAMES
     * at the same index, so the order matters.
     */
    static final String[] MODELS = {"v32", "reforge", "v29"};

    String apiKey = "";
    String model = "v32";
    int seconds = 30;
    String api = "https://service.example";
    /** Whether the API key prompt has already been shown. */
    boolean prompted = false;

    boolean mobs = true;

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("mca-smoketest.properties");
    }

    static Config load() {
        Config c = new Config();
        Path p = path();
        if (!Files.exists(p)) {
            return c; // first run: defaults, no file yet
        }
        try {
            // Owner read/write only, reapplied on every load because the file holds the key.
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | IOException ignored) {
            // best effort; Windows has no chmod
        }
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            props.load(r);
        } catch (IOException e) {
            // An unreadable file gives all defaults rather than a partial read.
            return c;
        }
        c.apiKey = props.getProperty("api_key", "").trim();
        c.model = props.getProperty("model", "v32").trim();
        if (!Arrays.asList(MODELS).contains(c.model)) {
            c.model = "v32";
        }
        try {
            // Clamped to 5..600: "2" gives 5 and "1000" gives 600. A value that is not a number
            // keeps 30.
            c.seconds = Math.max(5, Math.min(600, Integer.parseInt(props.getProperty("seconds", "30").trim())));
        } catch (NumberFormatException ignored) {
            // keep the default
        }
        String api = props.getProperty("api", c.api).trim();
        // Only https, or plain http to the local machine, is accepted; anything else keeps the
        // default. Trailing slashes are removed.
        if (api.startsWith("https://") || api.startsWith("http://localhost") || api.startsWith("http://127.0.0.1")) {
            c.api = api.replaceAll("/+$", "");
        }
        // Anything other than "true" (any case) reads as false, so a garbled mobs value turns
        // monsters off.
        c.prompted = Boolean.parseBoolean(props.getProperty("prompted", "false"));
        c.mobs = Boolean.parseBoolean(props.getProperty("mobs", "true"));
        return c;
    }

    void save() {
        Properties props = new Properties();
        props.setProperty("api_key", apiKey);
        props.setProperty("model", model);
        props.setProperty("seconds", Integer.toString(seconds));
        props.setProperty("api", api);
        props.setProperty("prompted", Boolean.toString(prompted));
        props.setProperty("mobs", Boolean.toString(mobs));
        Path p = path();
        try {
            Files.createDirectories(p.getParent());
            // The file is created and restricted before the key is written into it.
            if (!Files.exists(p)) {
                Files.createFile(p);
            }
            try {
                Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException | IOException ignored) {
                // best effort
            }
            try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
                props.store(w, "MCA API client. Keep this file private: it holds your API key.");
            }
        } catch (IOException e) {
            // A failed write is only logged; the in-memory values stay as they were set.
            SmokeTestMod.LOG.warn("could not save {}: {}", p, e.toString());
        }
    }

    boolean hasKey() {
        return KEY.matcher(apiKey).matches();
    }

    /** Non-secret preview ("mca_live_abcd…") for display. */
    String keyPreview() {
        // Keeps the prefix plus four characters. For mca_live_ the index is 8, giving 13
        // characters; for mca_dev_ it is 7, giving 12.
        return hasKey() ? apiKey.substring(0, apiKey.indexOf('_', 4) + 5) + "…" : "none";
    }
}
