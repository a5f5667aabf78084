// Stand-in for the host API (Minecraft / Fabric / Mojang libraries): only what the mod calls.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public interface SubmitNodeCollector {
    default <S> void submitModel(Model<? super S> a0, S a1, PoseStack a2, RenderType a3, int a4, int a5, int a6, Object a7, int a8) { }
    default void submitNameTag(PoseStack a0, Vec3 a1, int a2, Component a3, boolean a4, int a5, CameraRenderState a6) { }
}
