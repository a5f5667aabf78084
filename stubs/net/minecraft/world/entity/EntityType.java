// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public T create(Level a0, EntitySpawnReason a1) { return null; }
    public MobCategory getCategory() { return null; }
    public Component getDescription() { return null; }
    public static class Builder<T extends Entity> {
        public static <T extends Entity> EntityType.Builder<T> of(EntityType.EntityFactory<T> a0, MobCategory a1) { return null; }
        public EntityType<T> build(ResourceKey<EntityType<?>> a0) { return null; }
        public EntityType.Builder<T> clientTrackingRange(int a0) { return null; }
        public EntityType.Builder<T> sized(float a0, float a1) { return null; }
        public EntityType.Builder<T> updateInterval(int a0) { return null; }
    }
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> a0, Level a1);
    }
}
