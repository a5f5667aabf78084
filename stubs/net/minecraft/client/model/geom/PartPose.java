// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.client.model.geom;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public class PartPose {
    public static PartPose ZERO = null;
    public static PartPose offset(float a0, float a1, float a2) { return null; }
    public static PartPose offsetAndRotation(float a0, float a1, float a2, float a3, float a4, float a5) { return null; }
}
