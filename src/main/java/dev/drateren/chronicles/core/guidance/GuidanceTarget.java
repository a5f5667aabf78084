/*
 * Validated, immutable destination for the compass. The constructor rejects blank or oversized ids
 * and labels, non-finite or out-of-range coordinates, and any target not marked directionOnly.
 */
package dev.drateren.chronicles.core.guidance;

import dev.drateren.chronicles.core.discovery.DiscoveryPosition;

import java.util.Objects;

/** Immutable resolved guidance target. */
public record GuidanceTarget(
    String id,
    String dimension,
    double x,
    double y,
    double z,
    String label,
    String canonicalLabel,
    Kind kind,
    boolean otherDimension,
    boolean directionOnly) {
  public enum Kind {
    PLACE,
    SURVEY,
    ENCOUNTER
  }

  public GuidanceTarget {
    Objects.requireNonNull(kind);
    // Horizontal coordinates are capped at 30,000,000 in magnitude and y at 2,048. The id may be
    // at most 256 UTF-16 units long.
    if (id == null
        || id.isBlank()
        || id.length() > 256
        || !text(label, 160)
        || !text(canonicalLabel, 160)
        || !Double.isFinite(x)
        || !Double.isFinite(y)
        || !Double.isFinite(z)
        || Math.abs(x) > 30_000_000.0D
        || Math.abs(z) > 30_000_000.0D
        || Math.abs(y) > 2_048.0D
        || !directionOnly) {
      throw new IllegalArgumentException("Guidance target bounds");
    }
    new DiscoveryPosition(dimension, 0, 0, 0); // Validates the dimension identifier.
    if (dimension.length() > 128) {
      throw new IllegalArgumentException("Guidance dimension bounds");
    }
  }

  private static boolean text(String value, int limit) {
    // Accepts only non-null, non-blank text of at most limit chars that contains no ISO control
    // code points, such as a newline.
    return value != null
        && !value.isBlank()
        && value.length() <= limit
        && value.codePoints().noneMatch(Character::isISOControl);
  }
}
