/* Stand-in for Fabric API's key mapping registration (see README): every mapping is already live, so it hands it back. */
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    /**
     * Returns the mapping unchecked, where Fabric API throws when the same mapping or its name is
     * registered twice.
     */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return mapping;
    }
}
