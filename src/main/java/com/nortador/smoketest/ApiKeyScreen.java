package com.nortador.smoketest;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** A single text field: paste the key, save, done. Stores it in the local config. */
final class ApiKeyScreen extends Screen {
    private final Screen parent;
    private final Config config;
    private EditBox field;
    private String status = "";

    ApiKeyScreen(Screen parent, Config config) {
        super(Component.literal("MCA API Client"));
        this.parent = parent;
        this.config = config;
    }

    @Override
    protected void init() {
        // The field and buttons are at most 320 px wide and keep at least a 20 px margin each
        // side. On a 200 px screen, w is 160 and x is 20.
        int w = Math.min(320, width - 40);
        int x = (width - w) / 2;
        int y = height / 2 - 20;
        field = new EditBox(font, x, y, w, 20, Component.literal("API key"));
        // A valid key is at most 52 characters (mca_live_ plus 43). The extra room holds pasted
        // whitespace that save() trims off.
        field.setMaxLength(80);
        field.setHint(Component.literal("mca_live_…"));
        field.setValue(config.apiKey);
        addRenderableWidget(field);
        setInitialFocus(field);
        // The two buttons split w between them with an 8 px gap.
        addRenderableWidget(
            Button.builder(Component.literal("Save"), b -> save()).bounds(x, y + 30, w / 2 - 4, 20).build());
        addRenderableWidget(
            Button.builder(Component.literal("Not now"), b -> onClose())
                .bounds(x + w / 2 + 4, y + 30, w / 2 - 4, 20)
                .build());
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Enter on either keyboard saves from anywhere on the screen and consumes the key, so the
        // field never receives it.
        if (e.input() == GLFW.GLFW_KEY_ENTER || e.input() == GLFW.GLFW_KEY_KP_ENTER) {
            save();
            return true;
        }
        return super.keyPressed(e);
    }

    private void save() {
        String v = field.getValue().trim();
        // An invalid key leaves the config untouched and keeps the screen open with the reason
        // shown.
        if (!Config.KEY.matcher(v).matches()) {
            status = "That is not an API key (mca_live_ or mca_dev_ followed by 43 characters).";
            return;
        }
        config.apiKey = v;
        config.prompted = true;
        config.save();
        onClose();
    }

    @Override
    public void onClose() {
        // Leaving by "Not now" or Esc also records that the prompt was shown, even when no key was
        // saved.
        config.prompted = true;
        config.save();
        minecraft.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        super.extractRenderState(g, mx, my, delta);
        int cx = width / 2;
        int y = height / 2 - 20;
        g.centeredText(font, "MCA API Client", cx, y - 70, SmokeTestMod.WHITE);
        g.centeredText(
            font, "Paste your API key from service.example/account.html", cx, y - 50, SmokeTestMod.GRAY);
        g.centeredText(
            font,
            "Kept only in config/mca-smoketest.properties on this computer.",
            cx,
            y - 38,
            0xFF8090A0);
        SmokeTestMod m = SmokeTestMod.get();
        g.centeredText(
            font,
            "In game: " + SmokeTestMod.keyName(m.playKey) + " starts the AI, "
                + SmokeTestMod.keyName(m.testKey) + " runs a latency test, "
                + SmokeTestMod.keyName(m.menuKey) + " opens the control panel.",
            cx,
            y - 26,
            0xFF8090A0);
        // Drawn under the buttons, which end at y + 50.
        if (!status.isEmpty()) {
            g.centeredText(font, status, cx, y + 60, SmokeTestMod.RED);
        }
        g.centeredText(
            font, "The AI and the test cost the model's rate while they stream", cx, y + 74, 0xFF8090A0);
        g.centeredText(font, "(V32: 1 credit a minute). Developer keys are free.", cx, y + 86, 0xFF8090A0);
    }
}
