// Stand-in for the host API (Minecraft's LivingEntityRenderState): render state of a living entity.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float yRot;
    public float xRot;

    public LivingEntityRenderState() {
    }
}
