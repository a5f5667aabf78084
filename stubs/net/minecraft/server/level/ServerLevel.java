// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public boolean addFreshEntity(Entity a0) { return false; }
    public Iterable<Entity> getAllEntities() { return null; }
    public ServerChunkCache getChunkSource() { return null; }
    public Entity getEntity(UUID a0) { return null; }
    public long getOverworldClockTime() { return 0L; }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer a0, T a1, boolean a2, boolean a3, double a4, double a5, double a6, int a7, double a8, double a9, double a10, double a11) { return false; }
}
