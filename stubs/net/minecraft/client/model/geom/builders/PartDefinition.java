// Stand-in for the host API (Minecraft's PartDefinition): a named part definition with boxes, pose and children.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final List<ModelPart.Cube> cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(List<ModelPart.Cube> cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    /** Adds a child (replacing one of the same name) and returns it. */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.cubes(), pose);
        children.put(name, child);
        return child;
    }

    public PartDefinition getChild(String name) {
        return children.get(name);
    }

    /** Builds the ModelPart tree with every part at its pose. */
    public ModelPart bake(int textureWidth, int textureHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(textureWidth, textureHeight)));
        // Cubes go in unbaked; Minecraft bakes each cube's UVs against the texture size.
        ModelPart part = new ModelPart(cubes, baked);
        part.setInitialPose(pose);
        return part;
    }
}
