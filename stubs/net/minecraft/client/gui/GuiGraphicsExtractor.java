/* Stand-in for the game's drawing context (see README): it keeps the text drawn, row by row, for the console. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    /** Text by row (y), then by column (x). */
    private final Map<Integer, Map<Integer, String>> rows = new TreeMap<>();

    public void fill(int x1, int y1, int x2, int y2, int colour) {
        // No pixels in the console.
    }

    public void text(Font font, String s, int x, int y, int colour, boolean shadow) {
        rows.computeIfAbsent(y, k -> new TreeMap<>()).merge(x, s, (a, b) -> a + " " + b);
    }

    public void text(Font font, FormattedCharSequence s, int x, int y, int colour, boolean shadow) {
        text(font, s.text(), x, y, colour, shadow);
    }

    public void centeredText(Font font, String s, int x, int y, int colour) {
        text(font, s, x - font.width(s) / 2, y, colour, false);
    }

    /** The rows drawn so far, top to bottom, each row's texts left to right. */
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        for (Map<Integer, String> row : rows.values()) out.add(String.join("  ", row.values()));
        return out;
    }
}
