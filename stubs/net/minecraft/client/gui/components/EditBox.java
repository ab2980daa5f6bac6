/* Stand-in for the game's text field (see README): its value, hint and length limit. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Component hint = Component.empty();
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component narration) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getValue() {
        return value;
    }

    /** Typed text goes in at the end. */
    public void insertText(String text) {
        // Text always goes at the end, while the game inserts at the cursor, replaces any
        // selection and drops characters chat does not allow.
        setValue(value + text);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font) {
        g.text(font, "> " + (value.isEmpty() ? hint.getString() : value) + " <", x, y, 0xFFFFFFFF, false);
    }
}
