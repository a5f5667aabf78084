// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.phys;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public class AABB {
    protected AABB() { }
    public AABB(double a0, double a1, double a2, double a3, double a4, double a5) { }
    public AABB(Vec3 a0, Vec3 a1) { }
    public static AABB ofSize(Vec3 a0, double a1, double a2, double a3) { return null; }
    public Optional<Vec3> clip(Vec3 a0, Vec3 a1) { return null; }
    public boolean contains(Vec3 a0) { return false; }
    public AABB inflate(double a0) { return null; }
    public AABB move(Vec3 a0) { return null; }
}
