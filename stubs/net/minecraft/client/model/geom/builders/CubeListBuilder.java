// Stand-in for the host API (Minecraft's CubeListBuilder): collects the boxes of one model part.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int u;
    private int v;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth) {
        cubes.add(new ModelPart.Cube(u, v, x, y, z, width, height, depth));
        return this;
    }

    public List<ModelPart.Cube> cubes() {
        return List.copyOf(cubes);
    }
}
