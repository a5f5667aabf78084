// Stand-in for the host API (Minecraft's LivingEntityRenderer): poses its model, submits it, then its layers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected final M model;
    protected final float shadowRadius;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    @Override
    public M getModel() {
        return model;
    }

    public final boolean addLayer(RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    public abstract Identifier getTextureLocation(S state);

    /** ARGB tint of the base model. */
    protected int getModelTint(S state) {
        return -1;
    }

    protected void scale(S state, PoseStack poseStack) {
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Only yRot is copied, without interpolation; the game also fills xRot, body rotation and
        // more, so xRot stays 0 here.
        state.yRot = entity.getYRot();
    }

    @Override
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Unlike the game, this stub applies no body rotation, flip or height offset to the stack;
        // only scale changes it.
        poseStack.pushPose();
        scale(state, poseStack);
        model.setupAnim(state);
        if (!state.isInvisibleToPlayer) {
            collector.submitModel(model, state, poseStack, RenderTypes.entityCutout(getTextureLocation(state)),
                    state.lightCoords, OverlayTexture.NO_OVERLAY, getModelTint(state), null, 0);
        }
        for (RenderLayer<S, M> layer : layers) {
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
        super.submit(state, poseStack, collector, camera);
    }
}
