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


public class ModelPart {
    public ModelPart getChild(String a0) { return null; }
    public boolean hasChild(String a0) { return false; }
    public float xRot;
    public float y;
    public float yRot;
    public float yScale;
    public float zRot;
}
