// Stand-in for the host API (Minecraft's WorldBorder): a square centred on (centerX, centerZ).
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/**
 * Only a fixed square: Minecraft's WorldBorder can also resize gradually over time and has damage
 * and warning settings, which this stub lacks.
 */
public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;

    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0, pos.getZ() + 1.0);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ, box.maxX, box.maxZ);
    }

    public boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return maxX > getMinX() && minX < getMaxX() && maxZ > getMinZ() && minZ < getMaxZ();
    }

    public double getMinX() {
        return centerX - size / 2;
    }

    public double getMaxX() {
        return centerX + size / 2;
    }

    public double getMinZ() {
        return centerZ - size / 2;
    }

    public double getMaxZ() {
        return centerZ + size / 2;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        return size;
    }

    /** Host side. */
    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    /** Host side. */
    public void setSize(double size) {
        this.size = Math.max(1, Math.min(MAX_SIZE, size));
    }
}
