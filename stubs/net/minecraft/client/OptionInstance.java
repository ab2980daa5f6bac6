/* Stand-in for the game's option value (see README). */
package net.minecraft.client;

public record OptionInstance<T>(T get) {}
