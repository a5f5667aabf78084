// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected S createRenderState() { return null; }
    protected void extractRenderState(T a0, S a1, float a2) { }
    public Font getFont() { return null; }
    protected void submit(S a0, PoseStack a1, SubmitNodeCollector a2, CameraRenderState a3) { }
}
