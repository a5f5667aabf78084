// Stand-in for the host API (Minecraft's Model): a root part tree posed from a render state.
package net.minecraft.client.model;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public abstract class Model<S> {
    public final ModelPart root;
    private final List<ModelPart> allParts;

    protected Model(ModelPart root) {
        this.root = root;
        this.allParts = root.getAllParts();
    }

    public ModelPart root() {
        return root;
    }

    /** Poses the parts for a state; this base resets every part to its baked pose. */
    public void setupAnim(S state) {
        for (ModelPart part : allParts) part.resetPose();
    }
}
