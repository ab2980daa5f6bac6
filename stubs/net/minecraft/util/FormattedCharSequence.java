/* Stand-in for the game's wrapped text line (see README). */
package net.minecraft.util;

public record FormattedCharSequence(String text) {}
