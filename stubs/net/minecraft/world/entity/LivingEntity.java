/* Stand-in for the game's living entity (see README): position, rotation and the fields the mod reads; no physics. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LivingEntity {
    private final Component name;
    private final UUID uuid = UUID.randomUUID();
    protected double x, y, z;
    protected float yRot, xRot;
    protected Vec3 deltaMovement = Vec3.ZERO;
    protected boolean sprinting, crouching;
    public double xo, yo, zo;
    public int hurtTime, noJumpDelay, tickCount, attackStrengthTicker;
    public double fallDistance;
    public boolean swinging, horizontalCollision;

    public LivingEntity(Component name) {
        this.name = name;
    }

    public void setPos(double x, double y, double z) {
        this.x = xo = x;
        this.y = yo = y;
        this.z = zo = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /**
     * Health is fixed at 20 here, and the entity is always alive and on the ground, while the game
     * tracks all three.
     */
    public float getHealth() {
        return 20.0F;
    }

    public boolean onGround() {
        return true;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public boolean isCrouching() {
        return crouching;
    }

    public boolean isAlive() {
        return true;
    }

    public Component getName() {
        return name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double distanceToSqr(LivingEntity o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public AABB getBoundingBox() {
        return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * Also resets attackStrengthTicker, which the game leaves to its attack code, and keeps no
     * swing time or hand.
     */
    public void swing() {
        attackStrengthTicker = 0;
        swinging = true;
    }
}
