// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.network.syncher;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    public static <T> EntityDataAccessor<T> defineId(Class<? extends Entity> a0, EntityDataSerializer<T> a1) { return null; }
    public <T> T get(EntityDataAccessor<T> a0) { return null; }
    public <T> void set(EntityDataAccessor<T> a0, T a1) { }
    public static class Builder {
        public <T> SynchedEntityData.Builder define(EntityDataAccessor<T> a0, T a1) { return null; }
    }
}
