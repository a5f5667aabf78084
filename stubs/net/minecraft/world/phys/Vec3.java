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


public class Vec3 {
    protected Vec3() { }
    public Vec3(double a0, double a1, double a2) { }
    public static Vec3 ZERO = null;
    public Vec3 add(Vec3 a0) { return null; }
    public double distanceToSqr(Vec3 a0) { return 0.0; }
    public double dot(Vec3 a0) { return 0.0; }
    public double horizontalDistanceSqr() { return 0.0; }
    public double lengthSqr() { return 0.0; }
    public Vec3 normalize() { return null; }
    public Vec3 scale(double a0) { return null; }
    public Vec3 subtract(Vec3 a0) { return null; }
    public double x;
    public double y;
    public double z;
}
