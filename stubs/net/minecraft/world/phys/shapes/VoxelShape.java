// Stand-in for the host API (Minecraft's VoxelShape): a block shape as a list of boxes in block space (0..1).
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private final List<AABB> boxes;

    protected VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A box in 1/16 block units, like the game's Block.box. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16)));
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** True for exactly the full unit cube. */
    public boolean isFullBlock() {
        return this == BLOCK || boxes.size() == 1 && boxes.getFirst().equals(BLOCK.boxes.getFirst());
    }

    /**
     * Returns the stored unmodifiable list, so adding to it throws; the game's version builds a
     * new list on each call.
     */
    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.getFirst();
        for (AABB box : boxes) out = out.minmax(box);
        return out;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    /** The first entry point of the segment into this shape placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        double best = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) {
            double t = box.move(pos).entryParameter(from, to);
            if (t >= 0 && t < best) best = t;
        }
        return best == Double.POSITIVE_INFINITY ? null : new BlockHitResult(from.lerp(to, best), pos);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
