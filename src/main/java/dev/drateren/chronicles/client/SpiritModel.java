/*
 * Builds the spirit's hooded-cloth model. Every instance gets the same tree of named parts: a body
 * holding a hood, a front panel and three drapes, plus two ribbons of two segments each on the
 * hood. Most of those parts carry no boxes of their own and only serve as pivots. The Layer passed
 * in decides which boxes are hung on them, so the renderer can stack one instance per layer, each
 * with its own texture and colour. setupAnim then gives every instance the same sway from the
 * render state's age, plus a blink for the instance that carries eyes.
 */
package dev.drateren.chronicles.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

final class SpiritModel extends EntityModel<SpiritRenderState> {
    /**
     * Each value yields a separate model whose boxes sit on the same pivots. Overlay layers place
     * their faces a few hundredths of a unit outside the surface they decorate. For example, the
     * PATCHES boxes start at z -3.34 against the hood sides' front face at -3.3.
     */
    enum Layer {
        CLOTH,
        LINING,
        PATCHES,
        STITCHES,
        EYES
    }

    /**
     * The root's only child. Every other part descends from it, so the bob and tilt that setupAnim
     * puts on it carry the whole model.
     */
    private final ModelPart body;

    SpiritModel(Layer layer) {
        // The mesh has to be baked before the base constructor runs, because that constructor
        // takes the root part. The body can only be fetched from the inherited root after super
        // returns.
        super(createLayer(layer).bakeRoot());
        body = root.getChild("body");
    }

    /**
     * Parts created with an empty CubeListBuilder are pure pivots. Their offsets fix where the
     * boxes of any layer end up and where the rotations from setupAnim are centred.
     */
    private static LayerDefinition createLayer(Layer layer) {
        MeshDefinition mesh = new MeshDefinition();
        // All other offsets in this method are relative to this pivot, 18 units along y from the
        // model origin.
        PartDefinition body = mesh.getRoot().addOrReplaceChild(
                "body",
                CubeListBuilder.create(),
                PartPose.offset(0.0F, 18.0F, 0.0F)
        );

        // PartPose.ZERO puts the hood pivot on the body's own origin, so the hood's x and z tilts
        // turn about the same point as the body.
        PartDefinition hood = body.addOrReplaceChild(
                "hood",
                CubeListBuilder.create(),
                PartPose.ZERO
        );

        // The three drapes sit to the front, left, right and back of the body pivot. setupAnim
        // rotates each one about its own top edge to make it swing.
        PartDefinition front = body.addOrReplaceChild(
                "front",
                CubeListBuilder.create(),
                PartPose.offset(0.0F, -0.5F, -2.25F)
        );
        PartDefinition left = body.addOrReplaceChild(
                "left_drape",
                CubeListBuilder.create(),
                PartPose.offset(-2.35F, -0.8F, 0.0F)
        );
        PartDefinition right = body.addOrReplaceChild(
                "right_drape",
                CubeListBuilder.create(),
                PartPose.offset(2.35F, -0.8F, 0.0F)
        );
        PartDefinition back = body.addOrReplaceChild(
                "back_drape",
                CubeListBuilder.create(),
                PartPose.offset(0.0F, -0.7F, 2.1F)
        );
        // This ribbon is a child of the hood, so it follows the hood's tilt on top of its own
        // swing. Its boxes are added only in the PATCHES case.
        PartDefinition backRibbon = hood.addOrReplaceChild(
                "ribbon",
                CubeListBuilder.create(),
                PartPose.offset(2.2F, -5.3F, 2.7F)
        );
        // The tip pivot is 3.8 along z, just short of the end of the ribbon's 4.1-long PATCHES
        // box. The tip therefore bends where the two segments overlap slightly.
        PartDefinition backRibbonTip = backRibbon.addOrReplaceChild(
                "tip",
                CubeListBuilder.create(),
                PartPose.offset(0.0F, 0.0F, 3.8F)
        );

        // This ribbon is shorter, and its boxes come from the CLOTH case. Its tip pivot sits at
        // 3.4, inside the 3.6-long first segment.
        PartDefinition sideRibbon = hood.addOrReplaceChild(
                "short_ribbon",
                CubeListBuilder.create(),
                PartPose.offset(2.2F, -3.6F, 2.7F)
        );
        PartDefinition sideRibbonTip = sideRibbon.addOrReplaceChild(
                "tip",
                CubeListBuilder.create(),
                PartPose.offset(0.0F, 0.0F, 3.4F)
        );

        // Child names such as "cloth", "patch" and "tip" repeat under different parents. They
        // don't clash, because addOrReplaceChild only replaces a child of the same name under the
        // same parent.
        switch (layer) {
            case CLOTH -> {
                // Two slabs tilted by -0.17 and +0.17 radians about z form a peaked roof. The left
                // box spans x -3.7 to 0.3 and the right one -0.3 to 3.7, so they overlap by 0.6 at
                // the ridge.
                hood.addOrReplaceChild(
                        "roof_left",
                        CubeListBuilder.create()
                                .texOffs(0, 0)
                                .addBox(-3.7F, -0.6F, -3.2F, 4.0F, 1.1F, 6.2F),
                        PartPose.offsetAndRotation(
                                0.0F,
                                -6.25F,
                                -0.1F,
                                0.0F,
                                0.0F,
                                -0.17F
                        )
                );
                hood.addOrReplaceChild(
                        "roof_right",
                        CubeListBuilder.create()
                                .texOffs(0, 0)
                                .addBox(-0.3F, -0.6F, -3.2F, 4.0F, 1.1F, 6.2F),
                        PartPose.offsetAndRotation(
                                0.0F,
                                -6.25F,
                                -0.1F,
                                0.0F,
                                0.0F,
                                0.17F
                        )
                );
                // The first two boxes are side walls reaching out to x ±3.7. The third is a back
                // wall spanning z 2.1 to 2.9. The last is a low front rim at y -1.2 that closes
                // the bottom of the face opening.
                hood.addOrReplaceChild(
                        "hood_sides",
                        CubeListBuilder.create()
                                .texOffs(2, 9)
                                .addBox(-3.7F, -5.6F, -3.3F, 1.1F, 4.8F, 6.2F)
                                .addBox(2.6F, -5.6F, -3.3F, 1.1F, 4.8F, 6.2F)
                                .addBox(-2.6F, -5.7F, 2.1F, 5.2F, 4.8F, 0.8F)
                                .addBox(-2.8F, -1.2F, -3.2F, 5.6F, 0.7F, 1.1F),
                        PartPose.ZERO
                );
                // The small second box hangs below the 5.1-tall panel and gives it a ragged lower
                // edge. The left and back drapes use the same trick.
                front.addOrReplaceChild(
                        "cloth",
                        CubeListBuilder.create()
                                .texOffs(0, 16)
                                .addBox(-1.65F, 0.0F, -0.3F, 3.3F, 5.1F, 0.55F)
                                .addBox(-0.7F, 5.0F, -0.3F, 1.3F, 1.1F, 0.55F),
                        PartPose.ZERO
                );
                left.addOrReplaceChild(
                        "cloth",
                        CubeListBuilder.create()
                                .texOffs(6, 13)
                                .addBox(-1.25F, 0.0F, -2.4F, 2.6F, 5.1F, 0.5F)
                                .addBox(-0.45F, 0.0F, -1.95F, 0.5F, 4.7F, 4.2F)
                                .addBox(-1.25F, 5.0F, -2.4F, 1.2F, 0.8F, 0.5F),
                        PartPose.ZERO
                );
                right.addOrReplaceChild(
                        "cloth",
                        CubeListBuilder.create()
                                .texOffs(6, 13)
                                .addBox(-1.35F, 0.0F, -2.4F, 2.6F, 4.6F, 0.5F)
                                .addBox(-0.05F, 0.0F, -1.95F, 0.5F, 4.4F, 4.2F),
                        PartPose.ZERO
                );
                back.addOrReplaceChild(
                        "cloth",
                        CubeListBuilder.create()
                                .texOffs(0, 14)
                                .addBox(-2.5F, 0.0F, -0.1F, 5.0F, 4.8F, 0.5F)
                                .addBox(0.2F, 4.7F, -0.1F, 1.5F, 0.9F, 0.5F),
                        PartPose.ZERO
                );
                sideRibbon.addOrReplaceChild(
                        "cloth",
                        CubeListBuilder.create()
                                .texOffs(12, 0)
                                .addBox(-0.65F, -0.18F, 0.0F, 1.3F, 0.36F, 3.6F),
                        PartPose.ZERO
                );
                sideRibbonTip.addOrReplaceChild(
                        "cloth",
                        CubeListBuilder.create()
                                .texOffs(12, 0)
                                .addBox(-0.65F, -0.18F, 0.0F, 1.3F, 0.36F, 2.8F),
                        PartPose.ZERO
                );
            }
            // This panel sets no texOffs, so it maps from the texture's origin. It sits at z
            // -2.98, set back inside the hood's front edge at -3.3, so the hood walls frame it.
            case LINING -> hood.addOrReplaceChild(
                    "face",
                    CubeListBuilder.create().addBox(-2.65F, -5.25F, -2.98F, 5.3F, 4.2F, 0.2F),
                    PartPose.ZERO
            );
            case PATCHES -> {
                // The first box covers the front face of the right hood wall. The second starts at
                // x 3.71, just outside that wall's outer face at 3.7, so the patch wraps around
                // the corner.
                hood.addOrReplaceChild(
                        "patch",
                        CubeListBuilder.create()
                                .texOffs(12, 8)
                                .addBox(2.61F, -5.35F, -3.34F, 1.1F, 2.2F, 0.06F)
                                .addBox(3.71F, -5.35F, -3.28F, 0.06F, 2.8F, 2.1F),
                        PartPose.ZERO
                );
                backRibbon.addOrReplaceChild(
                        "cloth",
                        CubeListBuilder.create()
                                .texOffs(12, 0)
                                .addBox(-0.75F, -0.2F, 0.0F, 1.5F, 0.4F, 4.1F),
                        PartPose.ZERO
                );
                backRibbonTip.addOrReplaceChild(
                        "cloth",
                        CubeListBuilder.create()
                                .texOffs(12, 0)
                                .addBox(-0.75F, -0.2F, 0.0F, 1.5F, 0.4F, 3.5F),
                        PartPose.ZERO
                );
                front.addOrReplaceChild(
                        "patch",
                        CubeListBuilder.create()
                                .texOffs(12, 8)
                                .addBox(0.65F, 2.8F, -0.35F, 0.9F, 1.4F, 0.06F),
                        PartPose.ZERO
                );
                left.addOrReplaceChild(
                        "patch",
                        CubeListBuilder.create()
                                .texOffs(12, 8)
                                .addBox(-1.25F, 4.45F, -2.45F, 1.3F, 0.6F, 0.06F),
                        PartPose.ZERO
                );
            }
            case STITCHES -> {
                // Three short dashes, 0.9 apart in y, at z -3.36. That places them in front of
                // both the hood face at -3.3 and the patch at -3.34.
                hood.addOrReplaceChild(
                        "stitches",
                        CubeListBuilder.create()
                                .addBox(2.25F, -5.2F, -3.36F, 0.55F, 0.22F, 0.08F)
                                .addBox(2.25F, -4.3F, -3.36F, 0.55F, 0.22F, 0.08F)
                                .addBox(2.25F, -3.4F, -3.36F, 0.55F, 0.22F, 0.08F),
                        PartPose.ZERO
                );
                front.addOrReplaceChild(
                        "stitches",
                        CubeListBuilder.create()
                                .addBox(-0.15F, 0.4F, -0.37F, 0.2F, 3.0F, 0.08F)
                                .addBox(-0.5F, 0.7F, -0.38F, 0.9F, 0.2F, 0.08F)
                                .addBox(-0.5F, 1.8F, -0.38F, 0.9F, 0.2F, 0.08F)
                                .addBox(-0.5F, 2.9F, -0.38F, 0.9F, 0.2F, 0.08F),
                        PartPose.ZERO
                );
            }
            // The eyes sit at z -3.12, in front of the lining's face panel at -2.98. They are
            // drawn by a separate layer, which is why they get their own Layer value.
            case EYES -> hood.addOrReplaceChild(
                    "eyes",
                    CubeListBuilder.create()
                            .addBox(-1.65F, -4.1F, -3.12F, 0.85F, 1.45F, 0.12F)
                            .addBox(0.8F, -4.1F, -3.12F, 0.85F, 1.45F, 0.12F),
                    PartPose.ZERO
            );
        }

        // The texOffs values above are pixel coordinates in this 32 by 32 texture.
        return LayerDefinition.create(mesh, 32, 32);
    }


    /**
     * Rotations are assigned as absolute values, but body.y uses +=. Its ±0.30 bob stays centred
     * on the rest offset only if y starts from that rest value on each call, so super.setupAnim
     * runs first.
     */
    @Override
    public void setupAnim(SpiritRenderState state) {
        super.setupAnim(state);
        // Each motion is a sine of age in ticks. For example, the bob at 0.075 repeats about every
        // 84 ticks, and the body roll at 0.035 about every 180.
        float time = state.ageInTicks;
        body.y += (float) Math.sin(time * 0.075F) * 0.30F;
        body.zRot = (float) Math.sin(time * 0.035F) * 0.035F;

        ModelPart hood = body.getChild("hood");
        hood.zRot = (float) Math.sin(time * 0.028F) * 0.04F;
        hood.xRot = (float) Math.sin(time * 0.040F) * 0.025F;

        // All drapes share the 0.065 frequency but have phase offsets of 0, 0.7 and 1.2, so they
        // don't swing in step. The right drape mirrors the left's 0.18 lean with -0.18, and its
        // sine is subtracted.
        body.getChild("front").xRot = -0.025F + (float) Math.sin(time * 0.065F) * 0.025F;
        body.getChild("left_drape").zRot = 0.18F + (float) Math.sin(time * 0.065F) * 0.045F;
        body.getChild("right_drape").zRot = -0.18F - (float) Math.sin(time * 0.065F + 0.7F) * 0.045F;
        body.getChild("back_drape").xRot = 0.10F + (float) Math.sin(time * 0.065F + 1.2F) * 0.045F;

        // The base yRot of 0.70 turns the ribbon out to the side. The tip's xRot uses the same
        // 0.080 frequency shifted by -0.8, so the wave reaches the tip after the root segment.
        ModelPart backRibbon = hood.getChild("ribbon");
        backRibbon.xRot = 0.18F + (float) Math.sin(time * 0.080F) * 0.13F;
        backRibbon.yRot = 0.70F + (float) Math.sin(time * 0.045F) * 0.09F;
        backRibbon.getChild("tip").xRot = 0.05F + (float) Math.sin(time * 0.080F - 0.8F) * 0.20F;

        ModelPart sideRibbon = hood.getChild("short_ribbon");
        sideRibbon.xRot = 0.02F + (float) Math.sin(time * 0.080F + 0.9F) * 0.12F;
        sideRibbon.yRot = 0.50F + (float) Math.sin(time * 0.045F + 0.6F) * 0.08F;
        sideRibbon.getChild("tip").xRot = 0.10F + (float) Math.sin(time * 0.080F) * 0.18F;

        // Only the EYES instance has this child, so the other layers skip the blink.
        if (hood.hasChild("eyes")) {
            // A blink fills the first 4 ticks of every 137. The height scale goes 1.0 at 0, down
            // to 0.12 at 2 and back to 1.0 at 4.
            float blinkPhase = time % 137.0F;
            ModelPart eyes = hood.getChild("eyes");
            eyes.yScale = blinkPhase < 4.0F ? 0.12F + Math.abs(blinkPhase - 2.0F) * 0.44F : 1.0F;
            // Scaling acts about the hood pivot, which would pull the eyes toward it. The eye
            // boxes span y -4.1 to -2.65, with their centre at -3.375. A scaled centre of -3.375·s
            // plus this offset of -3.375·(1−s) comes back to -3.375. At s = 0.12 the offset is
            // -2.97.
            eyes.y = -3.375F * (1.0F - eyes.yScale);
        }
    }
}
