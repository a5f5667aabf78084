// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.client.renderer.entity.layers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    protected RenderLayer() { }
    public RenderLayer(RenderLayerParent<S, M> a0) { }
    protected void submit(PoseStack a0, SubmitNodeCollector a1, int a2, S a3, float a4, float a5) { }
}
