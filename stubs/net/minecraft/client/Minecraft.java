/* Stand-in for the game's client (see README): its world, screen, options and the tick of host-standin.md. */
package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    /** The GUI-scaled window: 1280 x 720 at scale 2. */
    public static final int WIDTH = 640, HEIGHT = 360;
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public ClientLevel level;
    public ClientPacketListener connection;
    public Screen screen;
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Gui gui = new Gui();
    public final Font font = new Font();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Opens a screen, sized and initialised; null with no world is the title screen. */
    public void setScreen(Screen s) {
        // Like the game, this opens the title screen with no world, but it never opens a death
        // screen and never calls removed on the old screen.
        if (s == null && level == null) s = new TitleScreen();
        screen = s;
        if (s != null) {
            s.init(this, WIDTH, HEIGHT);
            mouseHandler.releaseMouse();
        } else {
            mouseHandler.grabMouse();
        }
    }

    /**
     * Always true here, while the game reports whether its window has focus.
     */
    public boolean isWindowActive() {
        return true;
    }

    public ClientPacketListener getConnection() {
        return level == null ? null : connection;
    }

    /** One tick: listeners, the screen, queued attacks, the player's step unless a pause screen is open. */
    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoke(this);
        if (screen != null) screen.tick();
        if (player != null) player.swinging = false;
        while (options.keyAttack.consumeClick()) {
            if (player != null) player.swing();
        }
        if (player != null && (screen == null || !screen.isPauseScreen())) player.tick(options);
        ClientTickEvents.END_CLIENT_TICK.invoke(this);
    }
}
