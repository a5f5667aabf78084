// Stand-in for the host API (Minecraft's AABB): an immutable axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    /** Corners in any order. */
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    /** The unit box of a block. */
    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public static AABB ofSize(Vec3 center, double sizeX, double sizeY, double sizeZ) {
        return new AABB(center.x - sizeX / 2, center.y - sizeY / 2, center.z - sizeZ / 2,
                center.x + sizeX / 2, center.y + sizeY / 2, center.z + sizeZ / 2);
    }

    public static AABB unitCubeFromLowerCorner(Vec3 corner) {
        return new AABB(corner.x, corner.y, corner.z, corner.x + 1, corner.y + 1, corner.z + 1);
    }

    public AABB inflate(double d) {
        return inflate(d, d, d);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB deflate(double d) {
        return inflate(-d);
    }

    public AABB move(Vec3 by) {
        return move(by.x, by.y, by.z);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(BlockPos by) {
        return move(by.getX(), by.getY(), by.getZ());
    }

    /** Grows the box toward the given offset (one side per axis). */
    public AABB expandTowards(double dx, double dy, double dz) {
        return new AABB(dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
                dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }

    public AABB expandTowards(Vec3 by) {
        return expandTowards(by.x, by.y, by.z);
    }

    public AABB minmax(AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    /** Open-interval overlap: boxes that only touch do not intersect. */
    public boolean intersects(AABB o) {
        return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ);
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    /** Half-open containment: min inclusive, max exclusive. */
    public boolean contains(Vec3 point) {
        return contains(point.x, point.y, point.z);
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    public double getSize() {
        return (getXsize() + getYsize() + getZsize()) / 3.0;
    }

    public Vec3 getCenter() {
        return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2);
    }

    public Vec3 getBottomCenter() {
        return new Vec3((minX + maxX) / 2, minY, (minZ + maxZ) / 2);
    }

    public Vec3 getMinPosition() {
        return new Vec3(minX, minY, minZ);
    }

    public Vec3 getMaxPosition() {
        return new Vec3(maxX, maxY, maxZ);
    }

    /**
     * Where the segment from..to first enters the box, or empty when it misses the box or starts
     * inside it.
     */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double t = entryParameter(from, to);
        return t < 0 ? Optional.empty() : Optional.of(from.lerp(to, t));
    }

    /** Host side: the segment parameter (0..1) where it enters the box, or -1. */
    public double entryParameter(Vec3 from, Vec3 to) {
        double[] o = {from.x, from.y, from.z};
        double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1.0E-12) {
                if (o[axis] < lo[axis] || o[axis] > hi[axis]) return -1;
                continue;
            }
            double t1 = (lo[axis] - o[axis]) / d[axis];
            double t2 = (hi[axis] - o[axis]) / d[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (enter == Double.NEGATIVE_INFINITY || enter < 0 || enter > 1 || enter > exit) return -1;
        return enter;
    }

    @Override
    public boolean equals(Object o) {
        // Compares bounds with ==, so a bound of -0.0 equals 0.0 and a NaN bound never matches,
        // whereas Minecraft's AABB compares each bound with Double.compare.
        return this == o || o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ
                && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
