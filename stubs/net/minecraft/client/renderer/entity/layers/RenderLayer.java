// Stand-in for the host API (Minecraft's RenderLayer): an extra pass drawn over a living entity's model.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class RenderLayer<S extends EntityRenderState, M extends EntityModel<? super S>> {
    private final RenderLayerParent<S, M> parent;

    protected RenderLayer(RenderLayerParent<S, M> parent) {
        this.parent = parent;
    }

    public M getParentModel() {
        return parent.getModel();
    }

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state,
            float yRot, float xRot);
}
