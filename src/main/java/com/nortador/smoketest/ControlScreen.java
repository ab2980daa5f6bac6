package com.nortador.smoketest;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The mod's control panel: buttons for the AI, the latency test, the model, monsters,
 * the API key and the HUD, with the live status, key bindings and instructions beside them.
 */
final class ControlScreen extends Screen {
    private static final int BW = 170;
    private static final int BH = 20;
    private static final int GAP = 4;

    private final Screen parent;
    private Button play;
    private Button test;
    private Button model;
    private Button mobs;
    private Button apiKey;
    private Button hud;

    ControlScreen(Screen parent) {
        super(Component.literal("MCA API Client"));
        this.parent = parent;
    }

    private SmokeTestMod mod() {
        return SmokeTestMod.get();
    }

    private boolean wide() {
        // At 538 px, the text column beside the buttons (starting at x 210) still gets 316 px: 538
        // - 210 - 12.
        return width >= 538;
    }

    @Override
    protected void init() {
        SmokeTestMod m = mod();
        // Wide layout puts the buttons in a left column. Narrow layout centres them and draws the
        // text below.
        int x = wide() ? 16 : (width - BW) / 2;
        int y = 40;
        // Labels start empty and refresh() fills them in.
        play = addRenderableWidget(Button.builder(Component.empty(), b -> m.togglePlay(minecraft))
            .bounds(x, y, BW, BH)
            .tooltip(Tooltip.create(Component.literal(
                "The model plays for you: it turns, moves, sprints, jumps and attacks. "
                    + "It fights the nearest player within 32 blocks (or a monster within 16, if enabled below). "
                    + "Charged per minute while it streams.")))
            .build());
        // Each y += moves down one 24 px row, and the extra 10 before the model and Done buttons
        // sets them apart as groups. The duration in this tooltip is read once here and only
        // changes when the screen is rebuilt.
        test = addRenderableWidget(Button.builder(Component.empty(), b -> m.toggleTest(minecraft))
            .bounds(x, y += BH + GAP, BW, BH)
            .tooltip(Tooltip.create(Component.literal(
                "Streams your own state for " + m.config.seconds + " s and times the replies. "
                    + "Never moves you. Tells you whether this connection is fast enough.")))
            .build());
        model = addRenderableWidget(Button.builder(Component.empty(), b -> m.nextModel())
            .bounds(x, y += BH + GAP + 10, BW, BH)
            .tooltip(Tooltip.create(Component.literal(
                "V32 (1 credit/min): 200-tick memory, aggressive sprint-hitter. "
                    + "Reforge (1/min): V32 re-trained through a league with an opponent model. "
                    + "V29 (2/min, Pro only): the crit lineage. Developer keys are free.")))
            .build());
        mobs = addRenderableWidget(Button.builder(Component.empty(), b -> {
                // Saved at once so the setting survives a restart.
                m.config.mobs = !m.config.mobs;
                m.config.save();
            })
            .bounds(x, y += BH + GAP, BW, BH)
            .tooltip(Tooltip.create(Component.literal(
                "When no player is near, fight the nearest hostile mob within 16 blocks. "
                    + "Handy for trying the AI in singleplayer.")))
            .build());
        apiKey = addRenderableWidget(
            Button.builder(Component.empty(), b -> minecraft.setScreen(new ApiKeyScreen(this, m.config)))
                .bounds(x, y += BH + GAP, BW, BH)
                .build());
        // Only the in-memory flag flips; nothing is written to Config here.
        hud = addRenderableWidget(
            Button.builder(Component.empty(), b -> m.hudVisible = !m.hudVisible)
                .bounds(x, y += BH + GAP, BW, BH)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
            .bounds(x, y + BH + GAP + 10, BW, BH)
            .build());
        // Filled now rather than on the first tick, so the first frame already shows labels.
        refresh();
    }

    /** Update labels and button states from the live state (called every tick). */
    private void refresh() {
        SmokeTestMod m = mod();
        boolean playing = m.playing();
        boolean testing = m.testing();
        play.setMessage(Component.literal((playing ? "■ Stop the AI" : "▶ Start the AI") + "  ["
            + SmokeTestMod.keyName(m.playKey) + "]"));
        test.setMessage(Component.literal((testing ? "■ Stop the test" : "Latency test (" + m.config.seconds + " s)")
            + "  [" + SmokeTestMod.keyName(m.testKey) + "]"));
        // Lock the model button while a session runs.
        boolean busy = m.session != null && m.session.active();
        // indexOf gives -1 for an unlisted model, which shows the first name instead of throwing.
        // NAMES must line up index for index with Config.MODELS.
        int mi = Math.max(0, Arrays.asList(Config.MODELS).indexOf(m.config.model));
        model.setMessage(Component.literal("Model: " + SmokeTestMod.NAMES[mi]));
        model.active = !busy;
        mobs.setMessage(Component.literal("Fight monsters too: " + (m.config.mobs ? "ON" : "OFF")));
        apiKey.setMessage(Component.literal(m.config.hasKey() ? "API key: " + m.config.keyPreview() : "Add your API key…"));
        hud.setMessage(Component.literal("HUD: " + (m.hudVisible ? "shown" : "hidden") + "  ["
            + SmokeTestMod.keyName(m.hudKey) + "]"));
    }

    @Override
    public void tick() {
        refresh();
    }

    @Override
    public boolean isPauseScreen() {
        return false; // the test keeps running while you configure; you are standing in the world
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractRenderState(g, mx, my, delta);
        SmokeTestMod m = mod();
        String[] badge = m.badge();
        int cx = width / 2;
        g.centeredText(font, "MCA API Client", cx, 12, SmokeTestMod.WHITE);
        g.centeredText(font, badge[0], cx, 24, SmokeTestMod.colour(badge[1]));

        int x;
        int y;
        if (wide()) {
            x = 16 + BW + 24;
            y = 40;
        } else {
            x = (width - BW) / 2 - 40;
            // Evaluates to 262, which is 38 px under the Done button (it ends at 224). x sits 40
            // px left of the button column.
            y = 40 + (BH + GAP) * 6 + 16 + BH + 42;
        }
        // Width left for wrapped text, keeping a 12 px right margin.
        int maxW = width - x - 12;

        y = section(g, "Status", x, y, maxW);
        for (String[] l : m.statusLines(false)) {
            y = wrap(g, l[0], x, y, maxW, SmokeTestMod.colour(l[1]));
        }
        y += 8;
        y = section(g, "Keys (change them in Options > Controls)", x, y, maxW);
        y = key(g, m.playKey, "start / stop the AI", x, y);
        y = key(g, m.testKey, "start / stop a latency test", x, y);
        y = key(g, m.menuKey, "this panel", x, y);
        y = key(g, m.hudKey, "show / hide the HUD", x, y);
        y = key(g, m.modelKey, "next model", x, y);
        y += 8;
        y = section(g, "How to play", x, y, maxW);
        for (String s : List.of(
            "1. Add your API key (service.example, account page).",
            "2. Stand near your opponent and press " + SmokeTestMod.keyName(m.playKey) + ".",
            "3. The first start boots a GPU (1-4 min); later ones are instant.",
            "4. The AI owns the camera while it runs (the mouse is released).",
            "5. Press " + SmokeTestMod.keyName(m.playKey) + " again to take back control.")) {
            y = wrap(g, s, x, y, maxW, SmokeTestMod.GRAY);
        }
    }

    private int section(GuiGraphicsExtractor g, String title, int x, int y, int w) {
        g.text(font, title, x, y, SmokeTestMod.BLUE, false);
        // A 1 px underline one pixel below the title, never wider than 260 px.
        g.fill(x, y + font.lineHeight + 1, x + Math.min(w, 260), y + font.lineHeight + 2, 0x606EC8FF);
        return y + font.lineHeight + 5;
    }

    private int key(GuiGraphicsExtractor g, KeyMapping k, String what, int x, int y) {
        String name = SmokeTestMod.keyName(k);
        // The key badge is at least 24 px wide with 3 px padding around the name. The description
        // starts 6 px after the badge.
        int kw = Math.max(font.width(name) + 6, 24);
        g.fill(x, y - 1, x + kw, y + font.lineHeight, 0x40FFFFFF);
        g.text(font, name, x + (kw - font.width(name)) / 2, y, SmokeTestMod.WHITE, false);
        g.text(font, what, x + kw + 6, y, SmokeTestMod.GRAY, false);
        return y + font.lineHeight + 3;
    }

    private int wrap(GuiGraphicsExtractor g, String s, int x, int y, int w, int colour) {
        // Wraps to at least 80 px even if the column is narrower, so on a very narrow screen lines
        // can run past the right margin.
        for (FormattedCharSequence line : font.split(Component.literal(s), Math.max(80, w))) {
            g.text(font, line, x, y, colour, false);
            y += font.lineHeight + 1;
        }
        // One extra pixel between paragraphs.
        return y + 1;
    }
}
