package com.nortador.smoketest;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;

/**
 * Applies one decoded action to the client through the player's inputs: the camera turns
 * through {@code player.turn}, movement keys are held through {@code KeyMapping.setDown},
 * and an attack is one {@code KeyMapping.click} on the attack key.
 */
final class Driver {
    /**
     * Bits 1 to 64 are the seven movement keys. Bit 128 is the attack click and is never held.
     */
    private static final int MOVE_BITS = 127;

    private int held; // bit per key, for releasing on disconnect

    /** Attack cooldown just before this tick's click, or -1 when there was no click. */
    private int tickerBefore = -1;

    void apply(Minecraft mc, SessionClient.Action a) {
        LocalPlayer me = mc.player;
        // player.turn scales its arguments by 0.15, so dividing first applies the deltas as
        // degrees. A yaw delta of 3 becomes 20, which turns 3 degrees.
        me.turn(a.yawDelta() / 0.15D, a.pitchDelta() / 0.15D);
        Options o = mc.options;
        int want = a.keys() & MOVE_BITS;
        hold(o.keyUp, want, 1);
        hold(o.keyDown, want, 2);
        hold(o.keyLeft, want, 4);
        hold(o.keyRight, want, 8);
        hold(o.keyJump, want, 16);
        hold(o.keySprint, want, 32);
        hold(o.keyShift, want, 64);
        // Recorded only after the hold calls, because they compare against the previous tick's
        // bits.
        held = want;
        tickerBefore = -1;
        if (a.has(128) && !o.keyAttack.isUnbound()) {
            // One press of the attack key; remember the cooldown to tell afterwards whether it swung.
            tickerBefore = me.attackStrengthTicker;
            KeyMapping.click(InputConstants.getKey(o.keyAttack.saveString()));
        }
    }

    /**
     * Whether this tick's click actually swung: the attack cooldown did not climb past its
     * value before the click. Consumes the reading.
     */
    boolean swungThisTick(Minecraft mc) {
        // A swing resets the cooldown, so a reading at or below the one taken before the click
        // means it swung. With a before value of 12, a reading of 0 swung and 13 did not.
        boolean swung = tickerBefore >= 0 && mc.player != null && mc.player.attackStrengthTicker <= tickerBefore;
        tickerBefore = -1;
        return swung;
    }

    /** Release everything the AI could be holding: on disconnect, on toggle-off, on fault. */
    void release(Minecraft mc) {
        // With nothing held there is nothing to release; this also guards against null options.
        if (held != 0 && mc.options != null) {
            Options o = mc.options;
            hold(o.keyUp, 0, 1);
            hold(o.keyDown, 0, 2);
            hold(o.keyLeft, 0, 4);
            hold(o.keyRight, 0, 8);
            hold(o.keyJump, 0, 16);
            hold(o.keySprint, 0, 32);
            hold(o.keyShift, 0, 64);
        }
        held = 0;
        tickerBefore = -1;
    }

    private void hold(KeyMapping k, int want, int bit) {
        boolean down = (want & bit) != 0;
        // Keys the AI neither held nor wants are left alone, so the player's own presses are not
        // released.
        if ((held & bit) == 0 && !down) {
            return;
        }
        if (k.isDown() == down) {
            return;
        }
        k.setDown(down);
        // If the mapping did not take the new state, latch it down.
        if (k.isDown() != down) {
            k.setDown(true);
        }
    }
}
