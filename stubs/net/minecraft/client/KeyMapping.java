/* Stand-in for the game's key mapping (see README): a bound key, its held state and its queued presses. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    /** Every mapping made, as the game keeps them all for its controls. */
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final InputConstants.Key key;
    private boolean down;
    private int clicks;

    /**
     * The name and category are dropped here, while the game keeps them for its controls screen
     * and options file.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.key = InputConstants.getKey(type, keyCode);
        ALL.add(this);
    }

    public boolean isUnbound() {
        return key.value() == InputConstants.UNKNOWN.value();
    }

    /** The key's short name: key.keyboard.f9 is F9, key.keyboard.left.control Left Control, key.mouse.left Left Button. */
    public Component getTranslatedKeyMessage() {
        String[] words = key.name().replaceFirst("^key\\.(keyboard|mouse)\\.", "").split("\\.");
        StringBuilder s = new StringBuilder();
        for (String w : words) s.append(s.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return Component.literal(key.type() == InputConstants.Type.MOUSE ? s + " Button" : s.toString());
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public String saveString() {
        return key.name();
    }

    /** Queues one press on each mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        // Every mapping bound to the key gets the press, while the game's click finds only one
        // mapping per key.
        for (KeyMapping k : ALL) {
            if (k.key.equals(key)) k.clicks++;
        }
    }
}
