/* Stand-in for the game's hostile mob (see README): it stands still. */
package net.minecraft.world.entity.monster;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class Monster extends LivingEntity {
    /**
     * The game's Monster is built from an entity type and a level; this stub takes only a name.
     */
    public Monster(Component name) {
        super(name);
    }
}
