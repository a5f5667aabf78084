// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.level;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public class Level implements BlockGetter {
    public static ResourceKey<Level> OVERWORLD = null;
    public void addParticle(ParticleOptions a0, double a1, double a2, double a3, double a4, double a5, double a6) { }
    public boolean canSeeSky(BlockPos a0) { return false; }
    public BlockHitResult clip(ClipContext a0) { return null; }
    public ResourceKey<Level> dimension() { return null; }
    public Holder<Biome> getBiome(BlockPos a0) { return null; }
    public BlockState getBlockState(BlockPos a0) { return null; }
    public ChunkSource getChunkSource() { return null; }
    public List<Entity> getEntities(Entity a0, AABB a1, Predicate<? super Entity> a2) { return null; }
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> a0, AABB a1, Predicate<? super T> a2) { return null; }
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> a0, AABB a1) { return null; }
    public FluidState getFluidState(BlockPos a0) { return null; }
    public int getMinY() { return 0; }
    public MinecraftServer getServer() { return null; }
    public WorldBorder getWorldBorder() { return null; }
    public boolean hasChunkAt(BlockPos a0) { return false; }
    public boolean isClientSide() { return false; }
    public boolean isRaining() { return false; }
    public boolean isThundering() { return false; }
    public boolean noBlockCollision(Entity a0, AABB a1) { return false; }
    public RegistryAccess registryAccess() { return null; }
}
