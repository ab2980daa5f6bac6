/* Stand-in for the game's key event (see README): the GLFW key code. */
package net.minecraft.client.input;

public record KeyEvent(int input) {}
