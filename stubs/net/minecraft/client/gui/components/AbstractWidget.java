/* Stand-in for the game's widget base (see README): bounds and a label drawn as text. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public abstract class AbstractWidget {
    protected int x, y, width, height;

    /** Draws the widget's label where it stands. */
    public abstract void extractRenderState(GuiGraphicsExtractor g, Font font);
}
