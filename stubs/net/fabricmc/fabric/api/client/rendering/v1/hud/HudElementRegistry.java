/* Stand-in for Fabric API's HUD registry (see README): the elements drawn in a world, in order. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final List<HudElement> ELEMENTS = new ArrayList<>();

    private HudElementRegistry() {
    }

    /**
     * The id is dropped here, while Fabric API keeps each element under its id so it can later be
     * replaced or removed.
     */
    public static void addLast(Identifier id, HudElement element) {
        ELEMENTS.add(element);
    }

    public static void extractAll(GuiGraphicsExtractor g, DeltaTracker delta) {
        for (HudElement e : ELEMENTS) e.extractRenderState(g, delta);
    }
}
