// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;

public class BoundingBox {
    protected BoundingBox() { }
    public BoundingBox(int a0, int a1, int a2, int a3, int a4, int a5) { }
    public boolean isInside(BlockPos a0) { return false; }
}
