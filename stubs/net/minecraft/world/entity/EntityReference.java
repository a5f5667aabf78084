// Stand-in for the host API (Minecraft's EntityReference): an entity known by UUID, resolved in a level.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class EntityReference<E extends Entity> {
    private final UUID uuid;
    private E entity;

    private EntityReference(UUID uuid, E entity) {
        this.uuid = uuid;
        this.entity = entity;
    }

    public static <E extends Entity> EntityReference<E> of(E entity) {
        return new EntityReference<>(entity.getUUID(), entity);
    }

    public static <E extends Entity> EntityReference<E> of(UUID uuid) {
        return new EntityReference<>(uuid, null);
    }

    public UUID getUUID() {
        return uuid;
    }

    /** The entity in that level (the known instance, else a lookup by UUID), if it has the class; else null. */
    public <T extends E> T getEntity(Level level, Class<T> type) {
        Entity found = entity != null && !entity.isRemoved() && entity.level() == level ? entity : null;
        if (found == null && level instanceof ServerLevel serverLevel) found = serverLevel.getEntity(uuid);
        return type.isInstance(found) ? type.cast(found) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityReference<?> other && uuid.equals(other.uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }
}
