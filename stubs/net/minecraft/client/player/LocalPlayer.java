/* Stand-in for the game's own player (see README): turns, and walks 0.2 blocks a tick for each held movement key. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(GameProfile profile) {
        super(profile);
    }

    /** Yaw and pitch grow by 0.15 times each argument; pitch is held to -90..90. */
    public void turn(double yaw, double pitch) {
        yRot += (float) (yaw * 0.15);
        xRot = Math.max(-90.0F, Math.min(90.0F, xRot + (float) (pitch * 0.15)));
    }

    /** One game tick: a step along the yaw for the held movement keys, 0.3 forward while sprint is held. */
    public void tick(Options o) {
        xo = x;
        yo = y;
        zo = z;
        // Jump is never read and y never changes here, while the game's sprint also needs enough
        // food and no blocking collision.
        sprinting = o.keySprint.isDown() && o.keyUp.isDown();
        crouching = o.keyShift.isDown();
        double forward = (o.keyUp.isDown() ? (sprinting ? 0.3 : 0.2) : 0) - held(o.keyDown);
        double left = held(o.keyLeft) - held(o.keyRight);
        double yaw = Math.toRadians(yRot), sin = Math.sin(yaw), cos = Math.cos(yaw);
        deltaMovement = new Vec3(-sin * forward + cos * left, 0, cos * forward + sin * left);
        x += deltaMovement.x;
        z += deltaMovement.z;
        tickCount++;
        attackStrengthTicker++;
    }

    private static double held(KeyMapping k) {
        return k.isDown() ? 0.2 : 0;
    }
}
