/*
 * Non-mutating transitions for GuidanceIntent. follow, clear and pin each first check that the
 * actor owns the intent in the expected world, then go through change. pin also requires the place
 * to appear in the actor's own discovery snapshot.
 */
package dev.drateren.chronicles.core.guidance;

import dev.drateren.chronicles.core.discovery.DiscoveryKey;
import dev.drateren.chronicles.core.discovery.DiscoveryKind;
import dev.drateren.chronicles.core.discovery.DiscoverySnapshot;

import java.util.UUID;

/** Pure guidance transitions over confirmed personal discoveries. */
public final class GuidanceTransitions {
  private GuidanceTransitions() {}

  public static GuidanceIntent follow(GuidanceIntent old, UUID actor, UUID expectedWorld) {
    requireOwner(old, actor, expectedWorld);
    return change(old, GuidanceIntent.Mode.FOLLOW_EXPEDITION, "");
  }

  public static GuidanceIntent clear(GuidanceIntent old, UUID actor, UUID expectedWorld) {
    requireOwner(old, actor, expectedWorld);
    return change(old, GuidanceIntent.Mode.DISABLED, "");
  }

  public static GuidanceIntent pin(
      GuidanceIntent old,
      UUID actor,
      UUID expectedWorld,
      DiscoverySnapshot discoveries,
      String dimension,
      String placeId) {
    requireOwner(old, actor, expectedWorld);
    // The snapshot must be for the same world and owned by the actor.
    if (!discoveries.worldId().equals(old.worldId()) || !discoveries.ownerId().equals(actor)) {
      throw new IllegalArgumentException("Foreign discovery projection");
    }
    DiscoveryKey key = new DiscoveryKey(DiscoveryKind.PLACE, placeId);
    // A match needs both the PLACE key and a recorded position in the requested dimension.
    if (discoveries.entries().stream().noneMatch(entry -> entry.key().equals(key)
        && entry.position().dimension().equals(dimension))) {
      throw new IllegalArgumentException(
          "Only a personally confirmed place in the current dimension can be pinned");
    }
    return change(old, GuidanceIntent.Mode.PIN_PLACE, placeId);
  }

  private static GuidanceIntent change(GuidanceIntent old, GuidanceIntent.Mode mode, String place) {
    // An unchanged selection returns the same instance, so the revision stays put. Otherwise
    // incrementExact throws ArithmeticException instead of wrapping at Long.MAX_VALUE.
    if (old.mode() == mode && old.placeId().equals(place)) {
      return old;
    }
    return new GuidanceIntent(
        old.worldId(), old.ownerId(), mode, place, Math.incrementExact(old.revision()));
  }

  private static void requireOwner(GuidanceIntent old, UUID actor, UUID expectedWorld) {
    if (!old.ownerId().equals(actor) || !old.worldId().equals(expectedWorld)) {
      throw new IllegalArgumentException("Guidance world/owner mismatch");
    }
  }
}
