// Stand-in for the host API (Minecraft's SubmitNodeCollector): receives what an entity renderer draws.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public interface SubmitNodeCollector {
    /**
     * These default bodies discard whatever is submitted; in the game, submitted models and name
     * tags are queued for drawing.
     */
    default <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int tintColor, Object sprite, int outlineColor) {
    }

    default void submitNameTag(PoseStack poseStack, Vec3 offset, int order, Component text, boolean seeThrough,
            int lightCoords, CameraRenderState camera) {
    }

    /** Host side: keeps every submitted model and name tag. */
    class Recording implements SubmitNodeCollector {
        public record SubmittedModel(Model<?> model, RenderType renderType, int tintColor, int lightCoords) {
        }

        public final List<SubmittedModel> models = new ArrayList<>();
        public final List<String> nameTags = new ArrayList<>();

        @Override
        public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                int lightCoords, int overlayCoords, int tintColor, Object sprite, int outlineColor) {
            models.add(new SubmittedModel(model, renderType, tintColor, lightCoords));
        }

        @Override
        public void submitNameTag(PoseStack poseStack, Vec3 offset, int order, Component text, boolean seeThrough,
                int lightCoords, CameraRenderState camera) {
            nameTags.add(text == null ? "" : text.getString());
        }
    }
}
