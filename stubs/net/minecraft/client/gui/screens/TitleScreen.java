/* Stand-in for the game's title screen (see README). */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Draws only one centered text line, unlike the game's title screen with its buttons.
 */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title screen"));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.centeredText(font, "Title screen (type join to enter a world)", width / 2, height / 2, 0xFFFFFFFF);
    }
}
