/* Stand-in for the game's options (see README): the default controls and mouse sensitivity. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Fixed default key bindings and a 0.5 sensitivity, never loaded or saved, unlike the game's
 * Options, which reads saved settings.
 */
public class Options {
    private static final KeyMapping.Category GAMEPLAY =
        KeyMapping.Category.register(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));

    public final KeyMapping keyUp = key("key.forward", GLFW.GLFW_KEY_W);
    public final KeyMapping keyDown = key("key.back", GLFW.GLFW_KEY_S);
    public final KeyMapping keyLeft = key("key.left", GLFW.GLFW_KEY_A);
    public final KeyMapping keyRight = key("key.right", GLFW.GLFW_KEY_D);
    public final KeyMapping keyJump = key("key.jump", GLFW.GLFW_KEY_SPACE);
    public final KeyMapping keySprint = key("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL);
    public final KeyMapping keyShift = key("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT);
    public final KeyMapping keyAttack =
        new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public boolean hideGui;
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);

    private static KeyMapping key(String name, int code) {
        return new KeyMapping(name, InputConstants.Type.KEYSYM, code, GAMEPLAY);
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }
}
