/* Stand-in for the game's client-side player (see README): another player stands still. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;

public class AbstractClientPlayer extends LivingEntity {
    private final GameProfile profile;
    private final FoodData food = new FoodData();

    public AbstractClientPlayer(GameProfile profile) {
        super(Component.literal(profile.name()));
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    /**
     * Always false here, while the game reads the game mode from the player's list entry.
     */
    public boolean isSpectator() {
        return false;
    }

    public FoodData getFoodData() {
        return food;
    }
}
