// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.phys.Vec3;

public class BlockPos {
    protected BlockPos() { }
    public BlockPos(int a0, int a1, int a2) { }
    public static BlockPos containing(Vec3 a0) { return null; }
    public BlockPos above() { return null; }
    public BlockPos below() { return null; }
    public BlockPos below(int a0) { return null; }
    public int getX() { return 0; }
    public int getY() { return 0; }
    public int getZ() { return 0; }
}
