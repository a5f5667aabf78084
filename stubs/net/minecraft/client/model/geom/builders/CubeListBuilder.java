// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.client.model.geom.builders;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public class CubeListBuilder {
    public static CubeListBuilder create() { return null; }
    public CubeListBuilder addBox(float a0, float a1, float a2, float a3, float a4, float a5) { return null; }
    public CubeListBuilder texOffs(int a0, int a1) { return null; }
}
