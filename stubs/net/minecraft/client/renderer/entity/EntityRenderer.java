// Stand-in for the host API (Minecraft's EntityRenderer): extracts a render state from an entity and submits it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final Font font;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    public abstract S createRenderState();

    /** Copies what is drawn from the entity: position, age, size, visibility. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        Minecraft client = Minecraft.getInstance();
        // lightCoords is never set here, so it keeps its default; Minecraft reads the light at the
        // entity.
        state.isInvisibleToPlayer = client.player != null && entity.isInvisibleTo(client.player);
    }

    public Font getFont() {
        return font;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    /** Host side: a fresh state extracted from the entity. */
    public final S extract(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }
}
