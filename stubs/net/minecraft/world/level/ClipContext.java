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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    protected ClipContext() { }
    public ClipContext(Vec3 a0, Vec3 a1, ClipContext.Block a2, ClipContext.Fluid a3, Entity a4) { }
    public enum Block {
        COLLIDER, OUTLINE;
    }
    public enum Fluid {
        NONE;
    }
}
