// Stand-in for the host API (Minecraft's ModelPart): a baked tree of named parts with a mutable pose.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A tree of named parts whose pose fields reset from a stored initial pose; getAllParts walks it
 * depth first, and getChild throws when a name is absent.
 */
public class ModelPart {
    /** One box: texture offset, corner and size. */
    public record Cube(int u, int v, float x, float y, float z, float width, float height, float depth) {
    }

    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = List.copyOf(cubes);
        this.children = Collections.unmodifiableMap(new LinkedHashMap<>(children));
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public Map<String, ModelPart> children() {
        return children;
    }

    public List<Cube> cubes() {
        return cubes;
    }

    public void setInitialPose(PartPose pose) {
        initialPose = pose;
        resetPose();
    }

    public PartPose getInitialPose() {
        return initialPose;
    }

    /** Back to the baked pose, scale 1. */
    public void resetPose() {
        x = initialPose.x();
        y = initialPose.y();
        z = initialPose.z();
        xRot = initialPose.xRot();
        yRot = initialPose.yRot();
        zRot = initialPose.zRot();
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    /** This part and every descendant, depth first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> all = new ArrayList<>();
        all.add(this);
        for (ModelPart child : children.values()) all.addAll(child.getAllParts());
        return all;
    }
}
