// Stand-in for the host API (Minecraft's RenderLayerParent): the renderer a layer belongs to.
package net.minecraft.client.renderer.entity.layers;

public interface RenderLayerParent<S, M> {
    M getModel();
}
