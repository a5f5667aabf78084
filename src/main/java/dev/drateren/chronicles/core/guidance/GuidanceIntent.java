/*
 * Immutable compass choice for one owner in one world, with a non-negative revision. The
 * constructor lets only PIN_PLACE carry a place id.
 */
package dev.drateren.chronicles.core.guidance;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;

import java.util.Objects;
import java.util.UUID;

/** A player's compass guidance selection in one world. */
public record GuidanceIntent(
    UUID worldId,
    UUID ownerId,
    Mode mode,
    String placeId,
    long revision) {
  public enum Mode {
    FOLLOW_EXPEDITION,
    PIN_PLACE,
    DISABLED
  }

  public GuidanceIntent {
    Objects.requireNonNull(worldId);
    Objects.requireNonNull(ownerId);
    Objects.requireNonNull(mode);
    Objects.requireNonNull(placeId);
    // FOLLOW_EXPEDITION and DISABLED require an empty placeId.
    if (revision < 0L || (mode != Mode.PIN_PLACE && !placeId.isEmpty())) {
      throw new IllegalArgumentException("Guidance intent bounds");
    }
    if (mode == Mode.PIN_PLACE) {
      // The key is built only for its constructor's checks and then discarded.
      new DiscoveryKey(DiscoveryKind.PLACE, placeId);
    }
  }

  /**
   * Starting state: following the expedition at revision 0.
   */
  public static GuidanceIntent initial(UUID world, UUID owner) {
    return new GuidanceIntent(world, owner, Mode.FOLLOW_EXPEDITION, "", 0L);
  }

  public boolean enabled() {
    return mode != Mode.DISABLED;
  }
}
