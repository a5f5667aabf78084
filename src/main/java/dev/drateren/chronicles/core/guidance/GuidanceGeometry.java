/*
 * Pure helpers that turn player and target coordinates on the x/z plane into compass readings, and
 * that pick survey points. navigation gives the distance, an absolute bearing and the turn
 * relative to the player's facing. survey either accepts the player's spot or derives a point
 * separated from the source and at most one existing mark. Both methods pass their coordinates
 * through finite before any arithmetic. normalize and wrap keep every angle in degrees.
 */
package dev.drateren.chronicles.core.guidance;

import dev.drateren.chronicles.core.discovery.DiscoveryPosition;
import dev.drateren.chronicles.core.field.FirstLightState;

import java.util.List;

/** World-space guidance geometry for compass directions and survey points. */
public final class GuidanceGeometry {
  private GuidanceGeometry() {
  }

  /**
   * Horizontal distance, absolute bearing in [0, 360) and signed turn in [-180, 180).
   */
  public record Vector(double horizontalDistance, double bearingDegrees, double relativeDegrees) {
  }

  public record Point(double x, double z) {
  }

  /**
   * Returns the horizontal distance and bearing to a target and its turn relative to the player's
   * yaw. Non-finite coordinates are rejected.
   */
  public static Vector navigation(
      double playerX, double playerZ, double yaw, double targetX, double targetZ) {
    finite(playerX, playerZ, yaw, targetX, targetZ);
    double dx = targetX - playerX;
    double dz = targetZ - playerZ;
    double distance = Math.hypot(dx, dz);
    // Heading is the yaw shifted by 180 into the bearing frame, where atan2(dx, -dz) puts -z at 0
    // and +x at 90. Yaw 0 gives heading 180, so a target at (0, 10) seen from (0, 0) has bearing
    // 180 and turn 0. Within 0.001 of the target the bearing falls back to the heading, so the
    // turn is 0.
    double heading = normalize(yaw + 180.0D);
    double bearing = distance < 0.001D ? heading : normalize(Math.toDegrees(Math.atan2(dx, -dz)));
    return new Vector(distance, bearing, wrap(bearing - heading));
  }

  /**
   * Returns the player's own position when it is inside the area and far enough from the source and
   * any existing mark; otherwise selects a deterministic point separated from both.
   */
  public static Point survey(
      FirstLightState.Area area,
      DiscoveryPosition source,
      List<DiscoveryPosition> marks,
      double playerX,
      double playerZ) {
    finite(playerX, playerZ);
    // Only zero or one mark is accepted, and the area and source must share a dimension.
    if (marks.size() > 1 || !area.dimension().equals(source.dimension())) {
      throw new IllegalArgumentException("Survey guidance scope");
    }
    if (inside(area, playerX, playerZ)
        && distanceSq(playerX, playerZ, source.x(), source.z()) >= 32.0D * 32.0D
        && marks.stream()
            .allMatch(mark -> distanceSq(playerX, playerZ, mark.x(), mark.z()) >= 48.0D * 48.0D)) {
      return new Point(playerX, playerZ);
    }
    // With no mark, the player's position is clamped to 12 inside each edge of the area.
    if (marks.isEmpty()) {
      return new Point(
          clamp(playerX, area.minX() + 12, area.maxX() - 12),
          clamp(playerZ, area.minZ() + 12, area.maxZ() - 12));
    }
    DiscoveryPosition first = marks.get(0);
    if (!area.contains(first)) {
      throw new IllegalArgumentException("Foreign field mark");
    }
    double cx = (area.minX() + (double) area.maxX()) / 2.0D;
    double cz = (area.minZ() + (double) area.maxZ()) / 2.0D;
    Point best = null;
    double score = Double.POSITIVE_INFINITY;
    // Try eight points around the first mark and keep the one closest to the area centre.
    for (int i = 0; i < 8; ++i) {
      double angle = i * Math.PI / 4.0D;
      double x = clamp(first.x() + Math.cos(angle) * 64.0D, area.minX() + 12, area.maxX() - 12);
      double z = clamp(first.z() + Math.sin(angle) * 64.0D, area.minZ() + 12, area.maxZ() - 12);
      // Clamping can pull a candidate nearer to the mark or the source, so separation is checked
      // after clamping. The strict < in the score test keeps the lowest index on ties, starting
      // with i = 0 at (mark.x + 64, mark.z).
      if (distanceSq(x, z, first.x(), first.z()) < 48.0D * 48.0D
          || distanceSq(x, z, source.x(), source.z()) < 32.0D * 32.0D) {
        continue;
      }
      double candidate = distanceSq(x, z, cx, cz);
      if (candidate < score) {
        score = candidate;
        best = new Point(x, z);
      }
    }
    if (best == null) {
      throw new IllegalArgumentException("No separated survey point within the authored area");
    }
    return best;
  }

  private static boolean inside(FirstLightState.Area area, double x, double z) {
    return x >= area.minX() && x <= area.maxX() && z >= area.minZ() && z <= area.maxZ();
  }

  private static double distanceSq(double x, double z, double bx, double bz) {
    double dx = x - bx, dz = z - bz;
    return dx * dx + dz * dz;
  }

  private static double clamp(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  private static double normalize(double angle) {
    // Java's % keeps the sign of its left operand, so adding 360 first turns -90 into 270.
    return ((angle % 360.0D) + 360.0D) % 360.0D;
  }

  private static double wrap(double angle) {
    // Maps a difference in (-360, 360) into [-180, 180): 270 becomes -90, and 180 becomes -180.
    return ((angle + 540.0D) % 360.0D) - 180.0D;
  }

  private static void finite(double... values) {
    for (double value : values) {
      if (!Double.isFinite(value)) {
        throw new IllegalArgumentException("Non-finite navigation geometry");
      }
    }
  }
}
