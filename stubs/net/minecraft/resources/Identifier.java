// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;


public class Identifier {
    public static Identifier fromNamespaceAndPath(String a0, String a1) { return null; }
    public static Identifier parse(String a0) { return null; }
    public static Identifier tryParse(String a0) { return null; }
    public String getNamespace() { return null; }
    public String getPath() { return null; }
}
