/*
 * Draws a spirit as a stack of SpiritModel instances. MobRenderer draws the CLOTH model with the
 * FABRIC texture and the CLOTH tint. Lining, patch and stitch layers follow, each with its own
 * model, texture and colour, and last comes a full-bright translucent eye layer tinted with the
 * entity's colour. Every added layer returns early for a player who can't see the entity.
 * extractRenderState copies the spirit colour and wraps any bubble from BubbleStore into at most
 * six lines, which submit then stacks as name tags above the head.
 */
package dev.drateren.chronicles.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.drateren.chronicles.entity.SpiritEntity;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public class SpiritRenderer extends MobRenderer<SpiritEntity, SpiritRenderState, SpiritModel> {
    /**
     * WRAP_WIDTH is measured in font pixels per bubble line. BUBBLE_HEIGHT is the gap between the
     * top of the bounding box and the lowest bubble line.
     */
    private static final int WRAP_WIDTH = 170;
    private static final int MAX_BUBBLE_LINES = 6;
    private static final double BUBBLE_HEIGHT = 0.35D;

    public SpiritRenderer(EntityRendererProvider.Context context) {
        // A shadow radius of 0 means the spirit casts no shadow.
        super(context, new SpiritModel(SpiritModel.Layer.CLOTH), 0.0F);
        SpiritMaterials.register();
        addClothLayer(SpiritModel.Layer.LINING, SpiritMaterials.FLAT, SpiritMaterials.LINING);
        addClothLayer(SpiritModel.Layer.PATCHES, SpiritMaterials.FABRIC, SpiritMaterials.PATCH);
        addClothLayer(SpiritModel.Layer.STITCHES, SpiritMaterials.FLAT, SpiritMaterials.STITCH);
        addLayer(new RenderLayer<>(this) {
            // The eye geometry lives in its own model instance, because only this layer uses the
            // translucent emissive render type.
            private final SpiritModel eyes = new SpiritModel(SpiritModel.Layer.EYES);

            @Override
            public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
                               SpiritRenderState state, float yRot, float xRot) {
                if (state.isInvisibleToPlayer) {
                    return;
                }
                // Eyes glow at full brightness regardless of world light.
                collector.submitModel(
                        eyes, state, poseStack,
                        RenderTypes.entityTranslucentEmissive(SpiritMaterials.FLAT),
                        15728880,
                        OverlayTexture.NO_OVERLAY,
                        0xFF000000 | state.spiritColor,
                        null,
                        0
                );
            }
        });
    }

    /**
     * Each call creates its own model for the given kind. These layers use a cutout type with the
     * world's packedLight and a fixed colour, so unlike the eyes they darken in shadow.
     */
    private void addClothLayer(SpiritModel.Layer kind, Identifier texture, int color) {
        addLayer(new RenderLayer<>(this) {
            private final SpiritModel layer = new SpiritModel(kind);

            @Override
            public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
                               SpiritRenderState state, float yRot, float xRot) {
                if (state.isInvisibleToPlayer) {
                    return;
                }
                collector.submitModel(
                        layer, state, poseStack,
                        RenderTypes.entityCutout(texture),
                        packedLight,
                        OverlayTexture.NO_OVERLAY,
                        color,
                        null,
                        0
                );
            }
        });
    }

    @Override
    public SpiritRenderState createRenderState() {
        return new SpiritRenderState();
    }

    @Override
    public Identifier getTextureLocation(SpiritRenderState renderState) {
        return SpiritMaterials.FABRIC;
    }

    @Override
    protected int getModelTint(SpiritRenderState renderState) {
        return SpiritMaterials.CLOTH;
    }

    @Override
    protected void scale(SpiritRenderState renderState, PoseStack poseStack) {
        poseStack.scale(0.85F, 0.85F, 0.85F);
    }

    /**
     * Wrapping happens here, once per extraction, so submit only iterates ready-made strings.
     */
    @Override
    public void extractRenderState(SpiritEntity entity, SpiritRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.spiritColor = entity.spiritColor();
        BubbleStore.Bubble bubble = BubbleStore.get(entity.getId());
        if (bubble != null) {
            List<FormattedText> lines = getFont().splitIgnoringLanguage(Component.literal(bubble.text()), WRAP_WIDTH);
            int visibleCount = Math.min(MAX_BUBBLE_LINES, lines.size());
            state.bubbleLines = new String[visibleCount];
            for (int i = 0; i < visibleCount; i++) state.bubbleLines[i] = lines.get(i).getString();
            // When more than six lines come out of wrapping, the sixth is cut to WRAP_WIDTH − 12 =
            // 158 pixels and given an ellipsis. For example, nine wrapped lines show six, and the
            // last of them is truncated.
            if (lines.size() > visibleCount && visibleCount > 0) {
                state.bubbleLines[visibleCount - 1] = getFont().plainSubstrByWidth(
                        state.bubbleLines[visibleCount - 1], WRAP_WIDTH - 12) + "\u2026";
            }
            state.bubbleColor = bubble.color();
        } else {
            // The lines are reset explicitly, so none from an earlier extraction into the same
            // state object linger once the bubble is gone.
            state.bubbleLines = new String[0];
        }
    }

    @Override
    public void submit(SpiritRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        for (int i = 0; i < state.bubbleLines.length; i++) {
            double y = state.boundingBoxHeight + BUBBLE_HEIGHT
                    + (state.bubbleLines.length - 1 - i) * 0.28D;
            collector.submitNameTag(
                    poseStack, new Vec3(0, y, 0), 0,
                    Component.literal(state.bubbleLines[i])
                            .withStyle(style -> style.withColor(state.bubbleColor)),
                    true, state.lightCoords, camera
            );
        }
    }
}
