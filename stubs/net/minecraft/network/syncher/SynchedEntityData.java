// Stand-in for the host API (Minecraft's SynchedEntityData): per-entity field values; get/set store them.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values;
    private boolean dirty;

    private SynchedEntityData(Entity entity, Map<EntityDataAccessor<?>, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    /** Each class numbers its fields after those of its superclasses. */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        // Ids have no upper bound here; the game rejects a synched data id above 254.
        synchronized (NEXT_ID) {
            int id = NEXT_ID.computeIfAbsent(owner, SynchedEntityData::inheritedCount);
            NEXT_ID.put(owner, id + 1);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    private static int inheritedCount(Class<?> type) {
        for (Class<?> c = type.getSuperclass(); c != null; c = c.getSuperclass()) {
            Integer n = NEXT_ID.get(c);
            if (n != null) return n;
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor)) {
            throw new IllegalArgumentException("Data " + accessor + " is not defined for " + entity);
        }
        return (T) values.get(accessor);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor)) {
            throw new IllegalArgumentException("Data " + accessor + " is not defined for " + entity);
        }
        // A changed value only sets the dirty flag; the game also calls the entity's
        // onSyncedDataUpdated for the key.
        Object old = values.put(accessor, value);
        if (!java.util.Objects.equals(old, value)) dirty = true;
    }

    /** Host: true when a value changed since the last clearDirty(). */
    public boolean isDirty() {
        return dirty;
    }

    /** Host: marks the values as sent. */
    public void clearDirty() {
        dirty = false;
    }

    /** Host: copies every field the other entity's data shares with this one (client mirror). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void assignValues(SynchedEntityData other) {
        // Copies straight from another instance's map; the game instead applies a list of packed
        // values received over the network.
        for (Map.Entry<EntityDataAccessor<?>, Object> e : other.values.entrySet()) {
            if (values.containsKey(e.getKey())) {
                EntityDataAccessor accessor = e.getKey();
                set(accessor, accessor.serializer().copy(e.getValue()));
            }
        }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> SynchedEntityData.Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor)) {
                throw new IllegalArgumentException("Duplicate data " + accessor + " for " + entity.getClass());
            }
            values.put(accessor, value);
            return this;
        }

        public SynchedEntityData build() {
            // No check that every id up to the highest was defined, which the game's builder makes
            // before building.
            return new SynchedEntityData(entity, values);
        }
    }
}
