// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    protected DynamicTexture() { }
    public DynamicTexture(String a0, int a1, int a2, boolean a3) { }
    public NativeImage getPixels() { return null; }
    public void upload() { }
}
