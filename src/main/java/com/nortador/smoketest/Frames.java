package com.nortador.smoketest;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

/**
 * The local client's state, packed into the little-endian frame sent to the model:
 * our own state, the target's state, then tick, ping, sensitivity and the swing flag.
 */
final class Frames {
    /**
     * Own block is 112 bytes, the opponent block 93, and the tail 16 (tick, ping, sensitivity,
     * swing flag, 3 padding): 112 + 93 + 16 = 221. Both opponent branches must write exactly 93.
     */
    static final int FRAME_BYTES = 221;
    /** Nearest player within this is the target. */
    static final double PLAYER_RANGE = 32.0;
    /**
     * Without a player nearby, fight the nearest hostile mob within this range instead.
     * This is what makes the AI playable in singleplayer, where no player is ever near.
     */
    static final double MOB_RANGE = 16.0;

    /**
     * The opponent the AI fights this tick: the nearest player, or the nearest hostile
     * mob as a fallback, or else a fixed dummy point.
     */
    static final class Target {
        /** The entity in the opponent block; null when neither a player nor a mob is in range. */
        LivingEntity entity;
        /** With no entity of either kind: the fixed dummy the AI keeps fighting. */
        Vec3 dummy;

        boolean real() {
            return entity != null;
        }

        /** Name for the on-screen status line. */
        String describe() {
            if (entity instanceof AbstractClientPlayer p) {
                return p.getGameProfile().name();
            }
            return entity != null ? entity.getName().getString() : "nobody (dummy target)";
        }
    }

    private Frames() {
    }

    /**
     * The nearest living player other than us within {@link #PLAYER_RANGE}; failing that,
     * (when {@code mobs} is enabled) the nearest hostile mob within {@link #MOB_RANGE};
     * failing both, a stationary target a few blocks ahead.
     *
     * <p>The dummy is kept from the previous target if that one was a dummy too.
     */
    static Target pickTarget(Minecraft mc, Target previous, boolean mobs) {
        LocalPlayer me = mc.player;
        Target picked = new Target();
        // Squared distances avoid square roots. The strict < excludes a player at exactly 32
        // blocks and keeps the first of a tie.
        double best = PLAYER_RANGE * PLAYER_RANGE;
        for (AbstractClientPlayer p : mc.level.players()) {
            if (p == me || !p.isAlive() || p.isSpectator()) {
                continue;
            }
            double d = p.distanceToSqr(me);
            if (d < best) {
                best = d;
                picked.entity = p;
            }
        }
        // Players win even when a mob is closer. Mobs are only searched when no player is in
        // range.
        if (picked.entity == null && mobs) {
            best = MOB_RANGE * MOB_RANGE;
            // The inflated box is a cube; the squared-distance check trims it to a 16-block
            // sphere.
            for (Monster m : mc.level.getEntitiesOfClass(Monster.class, me.getBoundingBox().inflate(MOB_RANGE))) {
                if (!m.isAlive()) {
                    continue;
                }
                double d = m.distanceToSqr(me);
                if (d < best) {
                    best = d;
                    picked.entity = m;
                }
            }
        }
        // Only the horizontal part of the look counts. Looking 60 degrees down, a new dummy lands
        // 1.5 blocks ahead, not 3.
        if (picked.entity == null) {
            // Reuse the previous dummy so it stays in place; otherwise put one 3 blocks ahead.
            picked.dummy = previous != null && previous.entity == null && previous.dummy != null
                ? previous.dummy
                : me.position().add(me.getLookAngle().multiply(3.0, 0.0, 3.0));
        }
        return picked;
    }

    static boolean sameTarget(Target a, Target b) {
        if (a == null || b == null) {
            return false;
        }
        // Entities compare by identity; with no entity on either side, the dummies are compared by
        // position. A null on either side counts as a change.
        return a.entity == b.entity && (a.entity != null || a.dummy.equals(b.dummy));
    }

    /** Packs one frame of {@link #FRAME_BYTES} bytes. */
    static byte[] build(Minecraft mc, Target t, int tick, boolean swung) {
        LocalPlayer me = mc.player;
        ByteBuffer b = ByteBuffer.allocate(FRAME_BYTES).order(ByteOrder.LITTLE_ENDIAN);
        // Our position, previous position, velocity and rotation.
        Vec3 v = me.getDeltaMovement();
        b.putDouble(me.getX()).putDouble(me.getY()).putDouble(me.getZ());
        b.putDouble(me.xo).putDouble(me.yo).putDouble(me.zo);
        b.putDouble(v.x).putDouble(v.y).putDouble(v.z);
        b.putFloat(me.getYRot()).putFloat(Math.max(-90.0F, Math.min(90.0F, me.getXRot())));
        // Health, fall distance, saturation.
        b.putFloat(clamp(me.getHealth(), 0, 2048));
        // Fall distance is clamped to -1..100000 before narrowing to float.
        b.putFloat((float) Math.max(-1.0, Math.min(100000.0, me.fallDistance)));
        b.putFloat(clamp(me.getFoodData().getSaturationLevel(), 0, 100));
        // Hurt time, jump delay, food level, attack cooldown.
        b.putInt(Math.max(0, Math.min(100, me.hurtTime)));
        b.putInt(Math.max(0, Math.min(100, me.noJumpDelay)));
        b.putInt(Math.max(0, Math.min(100, me.getFoodData().getFoodLevel())));
        b.putInt(Math.max(0, Math.min(1_000_000, me.attackStrengthTicker)));
        // Our flags.
        b.put(flag(me.onGround())).put(flag(me.isSprinting())).put(flag(me.isCrouching()))
                .put(flag(me.horizontalCollision));
        // The opponent block.
        if (t.entity != null) {
            LivingEntity o = t.entity;
            Vec3 ov = o.getDeltaMovement();
            b.putDouble(o.getX()).putDouble(o.getY()).putDouble(o.getZ());
            b.putDouble(o.xo).putDouble(o.yo).putDouble(o.zo);
            b.putDouble(ov.x).putDouble(ov.y).putDouble(ov.z);
            b.putFloat(o.getYRot()).putFloat(Math.max(-90.0F, Math.min(90.0F, o.getXRot())));
            b.putFloat(clamp(o.getHealth(), 0, 2048));
            b.putInt(Math.max(0, Math.min(100, o.hurtTime)));
            b.put(flag(o.onGround())).put(flag(o.isSprinting())).put(flag(o.isCrouching())).put(flag(o.swinging))
                    .put(flag(o.isCrouching()));
        } else {
            // The dummy: facing the player, still, full health, on the ground, never swinging.
            Vec3 d = t.dummy;
            // Yaw that faces the player. Minecraft looks along (-sin yaw, cos yaw), so a player
            // due south (+z) of the dummy gives 0 degrees.
            float face = (float) Math.toDegrees(Math.atan2(-(me.getX() - d.x), me.getZ() - d.z));
            b.putDouble(d.x).putDouble(d.y).putDouble(d.z);
            b.putDouble(d.x).putDouble(d.y).putDouble(d.z);
            b.putDouble(0.0).putDouble(0.0).putDouble(0.0);
            b.putFloat(face).putFloat(0f);
            b.putFloat(20f);
            b.putInt(0);
            // On-ground is 1; sprint, crouch, swing and the fifth flag are 0, matching the five
            // flag bytes of the entity branch.
            b.put((byte) 1).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
        }
        // Tick, our ping in ms and the mouse sensitivity option (0..1).
        b.putInt(tick);
        b.putInt(ownPing(mc));
        b.putFloat((float) Math.max(0.0, Math.min(1.0, mc.options.sensitivity().get())));
        b.put(flag(swung)); // whether our click swung this tick
        b.put((byte) 0).put((byte) 0).put((byte) 0); // padding
        return b.array();
    }

    private static int ownPing(Minecraft mc) {
        // With no connection, or no player-list entry for us, the ping sent is 0. Otherwise it is
        // clamped to 0..10000 ms.
        if (mc.getConnection() == null || mc.player == null) {
            return 0;
        }
        PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
        return info == null ? 0 : Math.max(0, Math.min(10_000, info.getLatency()));
    }

    private static byte flag(boolean v) {
        return (byte) (v ? 1 : 0);
    }

    private static float clamp(float v, float lo, float hi) {
        // NaN or infinity maps to the low bound, so a NaN health is sent as 0.
        return Float.isFinite(v) ? Math.max(lo, Math.min(hi, v)) : lo;
    }
}
