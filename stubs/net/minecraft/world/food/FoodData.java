/* Stand-in for the game's hunger state (see README): a fed player. */
package net.minecraft.world.food;

public class FoodData {
    /**
     * Fixed values here, unlike the game, where food and saturation change with eating and hunger.
     */
    public int getFoodLevel() {
        return 20;
    }

    public float getSaturationLevel() {
        return 5.0F;
    }
}
