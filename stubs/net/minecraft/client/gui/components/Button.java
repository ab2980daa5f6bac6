/* Stand-in for the game's button (see README): a label and what a press does. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress {
        void onPress(Button button);
    }

    public boolean active = true;
    private Component message;
    private final OnPress onPress;

    private Button(Component message, OnPress onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    /**
     * Bounds that are never set stay 0 here, while the game's builder defaults to 150 by 20.
     */
    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(new Button(message, onPress));
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font) {
        String label = active ? "[" + message.getString() + "]" : "(" + message.getString() + ")";
        g.text(font, label, x + (width - font.width(label)) / 2, y, 0xFFFFFFFF, false);
    }

    public static final class Builder {
        private final Button button;

        private Builder(Button button) {
            this.button = button;
        }

        public Builder bounds(int x, int y, int width, int height) {
            button.x = x;
            button.y = y;
            button.width = width;
            button.height = height;
            return this;
        }

        /**
         * The tooltip is dropped, while the game's builder sets it on the button.
         */
        public Builder tooltip(Tooltip tooltip) {
            return this;
        }

        public Button build() {
            return button;
        }
    }
}
