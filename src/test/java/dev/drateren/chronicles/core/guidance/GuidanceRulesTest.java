/*
 * Checks guidance. Navigation turns a position, yaw and target into a compass bearing and a signed
 * turn. Survey picks a point inside the area that keeps away from existing marks. The intent
 * transitions require the matching world and owner, return the same instance when nothing changes,
 * and otherwise raise the revision.
 */
package dev.drateren.chronicles.core.guidance;

import dev.drateren.chronicles.core.discovery.*;
import dev.drateren.chronicles.core.field.FirstLightState.Area;
import dev.drateren.chronicles.core.guidance.GuidanceGeometry.Point;
import dev.drateren.chronicles.core.guidance.GuidanceIntent.Mode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.util.*;

import static dev.drateren.chronicles.core.guidance.GuidanceGeometry.survey;
import static dev.drateren.chronicles.core.guidance.GuidanceTransitions.*;
import static org.junit.jupiter.api.Assertions.*;

class GuidanceRulesTest {
  static final UUID W = new UUID(0, 1), O = new UUID(0, 2), X = new UUID(0, 3);
  static final String DIM = "m:d";

  /**
   * The player always stands at the origin, and both angles are compared within 1e-9.
   */
  static void nav(double yaw, double tx, double tz, double bearing, double relative) {
    var v = GuidanceGeometry.navigation(0, 0, yaw, tx, tz);
    assertEquals(bearing, v.bearingDegrees(), 1e-9);
    assertEquals(relative, v.relativeDegrees(), 1e-9);
  }

  static void bad(Executable e) {
    assertThrows(IllegalArgumentException.class, e);
  }

  @Test
  void navigationBearingAndTurn() {
    // The bearing is measured clockwise from -z, so +x is 90 and -x is 270. The turn is the target
    // bearing minus the facing bearing (yaw + 180), kept in [-180, 180). For example, yaw 170
    // faces 350, and 90 - 350 = -260 becomes 100.
    nav(0, 10, 0, 90, -90);
    nav(0, -10, 0, 270, 90);
    nav(0, 0, -10, 0, -180);
    nav(-450, 10, 0, 90, 0);
    nav(170, 10, 0, 90, 100);
    // A target 0.0005 blocks away is reported straight ahead at the facing bearing, 30 + 180 =
    // 210, with no turn.
    nav(30, 0.0005, 0, 210, 0);
    bad(() -> GuidanceGeometry.navigation(0, 0, Double.NaN, 1, 1));
  }

  @Test
  void surveyPicksSeparatedPoint() {
    var area = new Area(DIM, 32, -96, 224, 96);
    var src = new DiscoveryPosition(DIM, 0, 0, 0);
    var mark = List.of(new DiscoveryPosition(DIM, 100, 0, 0));
    // A request already inside the area with no marks is returned unchanged. (0, 500) comes back
    // as (44, 84), pulled 12 blocks inside the nearest edges.
    assertEquals(new Point(100, 50), survey(area, src, List.of(), 100, 50));
    assertEquals(new Point(44, 84), survey(area, src, List.of(), 0, 500));
    assertEquals(new Point(100, 60), survey(area, src, mark, 100, 60));
    // With a mark at (100, 0), a request 60 blocks away is kept, but one only 10 blocks away is
    // moved to (164, 0), 64 blocks from the mark.
    assertEquals(new Point(164, 0), survey(area, src, mark, 100, 10));
    // Duplicate marks, a source in another dimension, and a mark at the source position all throw.
    bad(() -> survey(area, src, List.of(src, src), 0, 0));
    bad(() -> survey(area, new DiscoveryPosition("m:n", 0, 0, 0), List.of(), 100, 50));
    bad(() -> survey(area, src, List.of(src), 0, 0));
  }

  @Test
  void transitionsNeedOwnerAndConfirmedPlace() {
    var intent = GuidanceIntent.initial(W, O);
    bad(() -> follow(intent, X, W));
    bad(() -> clear(intent, O, X));
    // Following when already following returns the same intent. Clearing disables guidance and
    // raises the revision to 1.
    assertSame(intent, follow(intent, O, W));
    var off = clear(intent, O, W);
    assertEquals(new GuidanceIntent(W, O, Mode.DISABLED, "", 1), off);
    var disc = DiscoveryTransitions.observe(DiscoveryTransitions.empty(W, O), O, new Observation(
        new DiscoveryKey(DiscoveryKind.PLACE, "m:ruin"), "Ruin", "s", new DiscoveryPosition(DIM, 0, 0, 0), 0), null)
        .snapshot();
    // Pinning needs a place known in the snapshot, in the given dimension, from a snapshot for the
    // same world. Each of the three cases here breaks one of these.
    bad(() -> pin(off, O, W, disc, "m:n", "m:ruin"));
    bad(() -> pin(off, O, W, disc, DIM, "m:cave"));
    bad(() -> pin(off, O, W, DiscoveryTransitions.empty(X, O), DIM, "m:ruin"));
    var pinned = pin(off, O, W, disc, DIM, "m:ruin");
    assertEquals(new GuidanceIntent(W, O, Mode.PIN_PLACE, "m:ruin", 2), pinned);
    // Pinning the same place again is a no-op, and switching back to follow raises the revision to
    // 3.
    assertSame(pinned, pin(pinned, O, W, disc, DIM, "m:ruin"));
    assertEquals(new GuidanceIntent(W, O, Mode.FOLLOW_EXPEDITION, "", 3), follow(pinned, O, W));
  }
}
