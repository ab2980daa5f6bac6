/* Stand-in for the game's input constants (see README): the keys the mod and the console use. */
package com.mojang.blaze3d.platform;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    public enum Type { KEYSYM, MOUSE }

    public record Key(Type type, int value, String name) {}

    /**
     * This stub knows only these keys, while the game's table covers every keyboard and mouse key.
     */
    private static final List<Key> KEYS = new ArrayList<>();
    public static final Key UNKNOWN = add(Type.KEYSYM, GLFW.GLFW_KEY_UNKNOWN, "key.keyboard.unknown");

    static {
        for (int i = 0; i < 12; i++) add(Type.KEYSYM, GLFW.GLFW_KEY_F1 + i, "key.keyboard.f" + (i + 1));
        for (char c = 'a'; c <= 'z'; c++) add(Type.KEYSYM, GLFW.GLFW_KEY_A + c - 'a', "key.keyboard." + c);
        add(Type.KEYSYM, GLFW.GLFW_KEY_SPACE, "key.keyboard.space");
        add(Type.KEYSYM, GLFW.GLFW_KEY_ENTER, "key.keyboard.enter");
        add(Type.KEYSYM, GLFW.GLFW_KEY_ESCAPE, "key.keyboard.escape");
        add(Type.KEYSYM, GLFW.GLFW_KEY_LEFT_CONTROL, "key.keyboard.left.control");
        add(Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, "key.keyboard.left.shift");
        add(Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.mouse.left");
    }

    private InputConstants() {
    }

    private static Key add(Type type, int value, String name) {
        Key k = new Key(type, value, name);
        KEYS.add(k);
        return k;
    }

    public static Key getKey(String name) {
        return KEYS.stream().filter(k -> k.name().equals(name)).findFirst().orElse(UNKNOWN);
    }

    public static Key getKey(Type type, int value) {
        return KEYS.stream().filter(k -> k.type() == type && k.value() == value).findFirst().orElse(UNKNOWN);
    }
}
