/*
 * Stand-in for the game's start (see README): it loads the client entrypoints that fabric.mod.json names,
 * shows the title screen, then ticks 20 times a second and runs one console command a tick.
 */
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;

public final class Main {
    private static final Minecraft MC = Minecraft.getInstance();

    private Main() {
    }

    /**
     * The game's main reads launch options and hands over to the client's render loop, while this
     * loop only ticks, 20 times a second, and feeds in console lines.
     */
    public static void main(String[] args) throws Exception {
        boot();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) input.add(line);
            } catch (IOException ignored) {
                // the end of the input
            }
            input.add("quit");
        }, "console");
        console.setDaemon(true);
        console.start();
        long next = System.nanoTime(), resume = 0;
        while (true) {
            MC.tick();
            String c = System.nanoTime() >= resume ? input.poll() : null;
            if (c != null && c.startsWith("wait ")) {
                resume = System.nanoTime() + (long) (Double.parseDouble(c.substring(5).trim()) * 1e9);
            } else if (c != null && !command(c)) {
                return;
            }
            next += 50_000_000L;
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
    }

    /** Creates each entrypoints.client class of fabric.mod.json, initialises it, and shows the title screen. */
    public static void boot() throws Exception {
        try (Reader r = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
            // In the game, Fabric Loader runs these through language adapters, after every main
            // entrypoint; here only the client list is read, and each name must be a class with a
            // no-argument constructor.
            for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance())
                    .onInitializeClient();
            }
        }
        MC.setScreen(null);
    }

    /** Runs one console command; false for quit. */
    public static boolean command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "join" -> {
                MC.level = new ClientLevel();
                MC.connection = new ClientPacketListener();
                MC.player = new LocalPlayer(new GameProfile("Player"));
                MC.player.setPos(0, 64, 0);
                MC.level.addEntity(MC.player);
                MC.connection.addPlayer(MC.player.getUUID());
                MC.setScreen(null);
            }
            case "leave" -> {
                MC.player = null;
                MC.level = null;
                MC.connection = null;
                MC.setScreen(null);
            }
            case "spawn" -> {
                if (MC.level == null) {
                    System.out.println("join a world first");
                    return true;
                }
                boolean player = w[1].equals("player");
                LivingEntity e = player ? new AbstractClientPlayer(new GameProfile(w[2]))
                    : new Monster(Component.literal("Zombie"));
                e.setPos(Double.parseDouble(w[w.length - 2]), 64, Double.parseDouble(w[w.length - 1]));
                MC.level.addEntity(e);
                if (player) MC.connection.addPlayer(e.getUUID());
            }
            case "key" -> {
                // A press here only queues clicks and never marks a mapping as held, while the
                // game's keyboard handler also sets the mapping down until the key is released.
                InputConstants.Key k = InputConstants.getKey("key.keyboard." + w[1].toLowerCase());
                // The open screen first; a key it does not take goes on to the key mappings.
                if (MC.screen == null || !MC.screen.keyPressed(new KeyEvent(k.value()))) KeyMapping.click(k);
            }
            case "type" -> {
                if (MC.screen != null && MC.screen.getFocused() instanceof EditBox box) box.insertText(line.trim().substring(4).trim());
            }
            case "click" -> {
                String text = line.trim().substring(5).trim();
                Button hit = null;
                for (AbstractWidget wd : MC.screen == null ? List.<AbstractWidget>of() : MC.screen.children()) {
                    if (hit == null && wd instanceof Button b && b.active && b.getMessage().getString().contains(text)) hit = b;
                }
                if (hit != null) hit.onPress(); else System.out.println("no active button with " + text);
            }
            case "show" -> show();
            case "quit" -> {
                return false;
            }
            case "" -> { }
            default -> System.out.println("unknown command: " + line);
        }
        return true;
    }

    private static void show() {
        GuiGraphicsExtractor hud = new GuiGraphicsExtractor();
        HudElementRegistry.extractAll(hud, new DeltaTracker());
        hud.lines().forEach(l -> System.out.println("HUD    | " + l));
        if (MC.screen != null) {
            GuiGraphicsExtractor g = new GuiGraphicsExtractor();
            MC.screen.extractRenderState(g, 0, 0, 0);
            g.lines().forEach(l -> System.out.println("SCREEN | " + l));
        }
        Options o = MC.options;
        String held = List.of(o.keyUp, o.keyDown, o.keyLeft, o.keyRight, o.keyJump, o.keySprint, o.keyShift).stream()
            .filter(KeyMapping::isDown).map(k -> k.getTranslatedKeyMessage().getString()).collect(Collectors.joining(", "));
        String where = MC.player == null ? "no world" : String.format("at %.2f %.2f %.2f yaw %.1f pitch %.1f",
            MC.player.getX(), MC.player.getY(), MC.player.getZ(), MC.player.getYRot(), MC.player.getXRot());
        System.out.println("you    | " + where + "   held [" + held + "]   mouse "
            + (MC.mouseHandler.isMouseGrabbed() ? "grabbed" : "free"));
    }
}
