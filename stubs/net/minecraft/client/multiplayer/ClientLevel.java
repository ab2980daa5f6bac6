/* Stand-in for the game's client world (see README): the entities in it. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public class ClientLevel {
    private final List<LivingEntity> entities = new ArrayList<>();

    public void addEntity(LivingEntity e) {
        entities.add(e);
    }

    public List<AbstractClientPlayer> players() {
        return getEntitiesOfClass(AbstractClientPlayer.class, null);
    }

    /** The entities of that class whose box meets the given one (all of them for null). */
    public <T extends LivingEntity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (LivingEntity e : entities) {
            if (type.isInstance(e) && (box == null || box.intersects(e.getBoundingBox()))) out.add(type.cast(e));
        }
        return out;
    }
}
