// Stand-in for the host API (Minecraft's BlockPos): an immutable integer block position.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public class BlockPos implements Comparable<BlockPos> {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block containing the point (coordinates floored). */
    public static BlockPos containing(Vec3 point) {
        return containing(point.x, point.y, point.z);
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** Packs into a long: 26 bits x, 12 bits y, 26 bits z. */
    public long asLong() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos offset(BlockPos other) {
        return offset(other.x, other.y, other.z);
    }

    public BlockPos above() {
        return above(1);
    }

    public BlockPos above(int n) {
        return offset(0, n, 0);
    }

    public BlockPos below() {
        return below(1);
    }

    public BlockPos below(int n) {
        return offset(0, -n, 0);
    }

    public BlockPos north() {
        return offset(0, 0, -1);
    }

    public BlockPos south() {
        return offset(0, 0, 1);
    }

    public BlockPos west() {
        return offset(-1, 0, 0);
    }

    public BlockPos east() {
        return offset(1, 0, 0);
    }

    public BlockPos atY(int newY) {
        return new BlockPos(x, newY, z);
    }

    public BlockPos immutable() {
        return this;
    }

    public double distSqr(BlockPos other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(BlockPos other, double distance) {
        return distSqr(other) < distance * distance;
    }

    public int distManhattan(BlockPos other) {
        return Math.abs(x - other.x) + Math.abs(y - other.y) + Math.abs(z - other.z);
    }

    public Vec3 getCenter() {
        return Vec3.atCenterOf(this);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(BlockPos o) {
        if (y != o.y) return Integer.compare(y, o.y);
        if (z != o.z) return Integer.compare(z, o.z);
        return Integer.compare(x, o.x);
    }

    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
