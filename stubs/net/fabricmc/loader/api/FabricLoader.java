/* Stand-in for Fabric Loader (see README): the config folder in the game dir (run/, or the gameDir property). */
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The folder is not created here, while Fabric Loader creates it when it is missing.
     */
    public Path getConfigDir() {
        return Path.of(System.getProperty("gameDir", "run"), "config");
    }
}
