// Stand-in for the host API (Minecraft's Vec3): an immutable double vector.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atCenterOf(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    public static Vec3 atBottomCenterOf(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    public static Vec3 atLowerCornerOf(BlockPos pos) {
        return new Vec3(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Unit view vector for a pitch (xRot) and yaw (yRot) in degrees; yaw 0 looks toward +z. */
    public static Vec3 directionFromRotation(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        double horizontal = Math.cos(pitch);
        // Uses exact double sine and cosine, whereas Minecraft evaluates the same formula with
        // float table-based Mth functions, so its components can differ slightly in the low
        // digits.
        return new Vec3(-Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public Vec3 add(Vec3 o) {
        return add(o.x, o.y, o.z);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 subtract(Vec3 o) {
        return add(-o.x, -o.y, -o.z);
    }

    public Vec3 subtract(double dx, double dy, double dz) {
        return add(-dx, -dy, -dz);
    }

    public Vec3 vectorTo(Vec3 o) {
        return o.subtract(this);
    }

    public Vec3 scale(double f) {
        return new Vec3(x * f, y * f, z * f);
    }

    public Vec3 multiply(double fx, double fy, double fz) {
        return new Vec3(x * fx, y * fy, z * fz);
    }

    public Vec3 reverse() {
        return scale(-1);
    }

    /** Unit vector in the same direction; ZERO for a (near) zero vector. */
    public Vec3 normalize() {
        double length = length();
        return length < 1.0E-5 ? ZERO : new Vec3(x / length, y / length, z / length);
    }

    public double dot(Vec3 o) {
        return x * o.x + y * o.y + z * o.z;
    }

    public Vec3 cross(Vec3 o) {
        return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }

    public double length() {
        return Math.sqrt(lengthSqr());
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double horizontalDistance() {
        return Math.sqrt(horizontalDistanceSqr());
    }

    public double horizontalDistanceSqr() {
        return x * x + z * z;
    }

    public double distanceTo(Vec3 o) {
        return Math.sqrt(distanceToSqr(o));
    }

    public double distanceToSqr(Vec3 o) {
        return distanceToSqr(o.x, o.y, o.z);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vec3 lerp(Vec3 to, double t) {
        return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0
                && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        // Folds all three coordinates into one long before reducing it to an int, so hash values
        // differ from Minecraft's Vec3, which reduces each coordinate to an int first.
        long h = Double.doubleToLongBits(x);
        h = 31 * h + Double.doubleToLongBits(y);
        h = 31 * h + Double.doubleToLongBits(z);
        return (int) (h ^ h >>> 32);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
